/**
 * Shows a standings table for one group of the league at a time, with cursor as the group index
 * and mode as the tier being browsed. Event 301 binds a title, a footer and a grid of cells by
 * child id. moveCursor steps to a group of the current tier and fills each row with a team's name,
 * wins, losses, ties, overtimes and points in ranking order. Key events move the cursor or switch
 * tier once and set a held bit in flags, and update acts again every 400 time units while such a
 * bit stays set.
 */
public final class SelectionMenu extends Level {

	private TextArea titleItem;
	private TextArea footerItem;
	private TextArea[][] cells;
	/**
	 * Time accumulated toward the next repeat; reset on each key event and each repeat.
	 */
	private int timer;
	private int cursor;
	private int mode;

	public SelectionMenu(int startCursor) {
		super(3317840);
		this.cells = new TextArea[5][6];
		this.cursor = startCursor;
	}

	/**
	 * Modes wrap within 1..2, so 3 becomes 1 and 0 becomes 2. The footer shows resource 110 for
	 * mode 1 and 109 for mode 2.
	 */
	public final void setMode(int newMode) {
		this.mode = newMode;
		if(this.mode > 2) {
			this.mode = 1;
		}

		if(this.mode < 1) {
			this.mode = 2;
		}

		if(this.footerItem != null) {
			this.footerItem.setTextResource(109 + (2 - this.mode));
		}

		// Setting cursor to -1 makes target 0 greater than it, which forces a forward search from
		// group 0 for the first group of the new tier.
		this.cursor = -1;
		this.moveCursor(0);
	}

	public final void moveCursor(int target) {
		int i = 0;
		int teamIndex = 0;
		int row = 0;
		AppNHL2007 game;
		PlayoffBracket league = (game = AppNHL2007.instance).league;
		if(target > this.cursor) {
			this.cursor = target;
			if(this.cursor > game.divisionCount) {
				this.cursor = 0;
			}

			// Skips groups whose tier differs from the mode; this never ends if no index up to
			// game.divisionCount matches.
			while(league.tierRanks[this.cursor] != this.mode) {
				++this.cursor;
				if(this.cursor > game.divisionCount) {
					this.cursor = 0;
				}
			}
		} else if(target < this.cursor) {
			this.cursor = target;
			if(this.cursor < 0) {
				// Backward wrap goes to divisionCount - 1 while forward wrap allows divisionCount
				// itself, so the two directions do not cover the same range.
				this.cursor = game.divisionCount - 1;
			}

			while(league.tierRanks[this.cursor] != this.mode) {
				--this.cursor;
				if(this.cursor < 0) {
					this.cursor = game.divisionCount - 1;
				}
			}
		}

		if(this.titleItem != null) {
			this.titleItem.setTextResource(102 + this.cursor);
		}

		// Walks all teams in ranking order and writes those in the current group into successive
		// rows, so the five-row grid holds at most five teams per group.
		for(i = 0; i < game.teamCount; ++i) {
			teamIndex = league.rankings[i][0];
			if(league.teams[teamIndex].division == this.cursor) {
				this.cells[row][0].setText(league.teams[teamIndex].nameBytes, false);
				this.cells[row][1].setNumber(league.wins[teamIndex]);
				this.cells[row][2].setNumber(league.losses[teamIndex]);
				this.cells[row][3].setNumber(league.ties[teamIndex]);
				this.cells[row][4].setNumber(league.overtimes[teamIndex]);
				// Points are two per win plus one per tie and per overtime: 10 wins, 3 ties and 2
				// overtimes give 25.
				this.cells[row][5].setNumber((league.wins[teamIndex] << 1) + league.ties[teamIndex] + league.overtimes[teamIndex]);
				++row;
			}
		}

	}

	public final boolean handleEvent(GameObject sender, int eventType, Object data, int param) {
		AppNHL2007 game = AppNHL2007.instance;
		GameObject child = null;
		int id = 0;
		switch(eventType) {
		case 0:
			// After re-sorting, setMode moves to the first group of the current tier, and
			// moveCursor(savedCursor) then returns to the saved group, which belongs to that tier.
			int savedCursor = this.cursor;
			game.league.sortRankings();
			this.setMode(game.league.tierRanks[this.cursor]);
			this.moveCursor(savedCursor);
		case 1:
		case 2:
		case 3:
		case 6:
		default:
			break;
		case 4:
			// 245760 is the four held bits 16384, 32768, 65536 and 131072. Each key clears them,
			// sets at most one and acts once.
			this.flags &= ~245760;
			this.timer = 0;
			if(param == 32772) {
				this.flags |= 16384;
				this.moveCursor(this.cursor - 1);
			} else if(param == 65792) {
				this.flags |= 32768;
				this.moveCursor(this.cursor + 1);
			} else if(param == 8208) {
				this.flags |= 65536;
				this.setMode(this.mode + 1);
			} else if(param == 16448) {
				this.flags |= 131072;
				this.setMode(this.mode - 1);
			}
			break;
		case 5:
		case 7:
			this.flags &= ~245760;
			break;
		case 301:
			if((id = (child = (GameObject)data).anchorX) == 1) {
				this.titleItem = (TextArea)data;
				break;
			}

			if(id == 2) {
				this.footerItem = (TextArea)data;
				break;
			}

			if(id >= 10 && id < 60) {
				// The tens digit 1..5 of the child id picks row 0..4, and the units digit picks
				// the column.
				int cellRow = id / 10;
				int cellColumn = id % 10;
				this.cells[cellRow - 1][cellColumn] = (TextArea)data;
			}
		}

		return super.handleEvent(sender, eventType, data, param);
	}

	public final void update(int dt) {
		if((this.flags & 245760) != 0) {
			this.timer += dt;
			// The timer restarts at 0 on each repeat, so any time past 400 is dropped.
			if(this.timer >= 400) {
				this.timer = 0;
				if((this.flags & 16384) != 0) {
					this.moveCursor(this.cursor - 1);
				} else if((this.flags & 32768) != 0) {
					this.moveCursor(this.cursor + 1);
				} else if((this.flags & 65536) != 0) {
					this.setMode(this.mode - 1);
				} else {
					if((this.flags & 131072) == 0) {
						return;
					}

					this.setMode(this.mode + 1);
				}

			}
		}
	}
}
