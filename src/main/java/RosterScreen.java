/*
 * Shows a scrolling roster for one team or, when flag 262144 (league mode) is set, for three tabs
 * of merged league totals. start is a staged loader: step 0 runs the base start, 10 builds the
 * Coach data and odd steps from 15 merge league teams one at a time. Step 75 creates the stats
 * panel, 80 sorts and fills the rows, and steps of 90 or more advance by two. The rows are a fixed
 * set of labels collected through event 301, and scrollOffset and sortedOrder map each visible row
 * to a player index. Confirm toggles the stats panel (flag 65536) for the selected player, and in
 * league mode the step keys switch tabs.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class RosterScreen extends MenuSprite {
	private int logoX;
	private int logoY;
	private Vector numberLabels = new Vector();
	private Vector nameLabels = new Vector();
	private Vector positionLabels = new Vector();
	private Vector teamLabels = new Vector();
	private Vector scoreLabels = new Vector();
	private int teamIndex;
	private int scrollOffset;
	private int tabIndex;
	/**
	 * Holds player indices permuted by rebuildOrder; its 16 entries bound partCount.
	 */
	private int[] sortedOrder = new int[16];
	private int leagueCursor;
	/**
	 * A value of 0 makes cancel open a PageCarousel; the second constructor and league mode set 1,
	 * which does not.
	 */
	private int backMode;
	private TextArea view;
	private PlayerStatsPanel statsPanel;
	private Coach currentData;
	/**
	 * Holds the league-mode totals for each tab, with slot 0 holding this team's own data.
	 */
	private Coach[] tabTeams;

	public RosterScreen(int id, int teamIndex, int tabIndex) {
		super(id);
		AppNHL2007 gameApp = AppNHL2007.instance;

		this.tabIndex = tabIndex;
		currentData = null;
		this.teamIndex = teamIndex;
		backMode = 0;
		// Any overlay image is released first, so paintOverlay falls back to a filled rectangle.
		if (gameApp.overlayImage != null) {
			gameApp.releaseImage(gameApp.overlayImage);
			gameApp.overlayImage = null;
			System.gc();
		}
		logoX = -1;
		logoY = -1;
		statsPanel = null;
	}

	/**
	 * teamIndex stays 0 and currentData null; step 10 builds data only for tab 0 or league mode,
	 * and otherwise the merges supply currentData.
	 */
	public RosterScreen(int id, int tabIndex) {
		super(id);
		this.tabIndex = tabIndex;
		backMode = 1;
		logoX = -1;
		logoY = -1;
		statsPanel = null;
	}

	/**
	 * At the last visible row, moving down scrolls by one instead of moving the selection. Past
	 * the final window, which is partCount minus the visible rows, it wraps to offset 0 and lets
	 * the base move the selection. Example: 16 players and 9 rows give offsets 0 to 7.
	 */
	public final GameObject nextSelectable() {
		int position = objects.indexOf(selected);
		if (position == objects.size() - 1) {
			scrollOffset += 1;
			if (scrollOffset > currentData.formation.partCount - objects.size()) {
				scrollOffset = 0;
				super.nextSelectable();
			}
			refreshRows();
		} else {
			super.nextSelectable();
		}
		return selected;
	}

	/**
	 * This mirrors nextSelectable: at the top row the offset drops, and below 0 it jumps to the
	 * last window before the base moves the selection.
	 */
	public final GameObject previousSelectable() {
		int position = objects.indexOf(selected);
		if (position == 0) {
			scrollOffset += -1;
			if (scrollOffset < 0) {
				scrollOffset = currentData.formation.partCount - objects.size();
				super.previousSelectable();
			}
			refreshRows();
		} else {
			super.previousSelectable();
		}
		return selected;
	}

	public final int start(int step) {
		AppNHL2007 gameApp = AppNHL2007.instance;

		int next;
		if (step >= 90) {
			next = step + 2;
		} else {
			switch (step) {
				case 0: {
					super.start(step);
					// League mode forces backMode 1 and allocates the three tab totals.
					if ((flags & 262144) != 0) {
						backMode = 1;
						tabTeams = new Coach[3];
					}
					next = 10;
					break;
				}
				case 10: {
					if (tabIndex == 0 || (flags & 262144) != 0) {
						if (currentData != null) {
							currentData = null;
						}
						currentData = new Coach(teamIndex, 483370);
						if (currentData != null) {
							currentData.start(0);
						}
						// setupTeam fills in a formation when the new Coach has none.
						if (currentData.formation == null) {
							currentData.setupTeam(true, true);
						}
						if (view != null) {
							view.setText(currentData.nameBytes, false);
						}
						if ((flags & 262144) != 0) {
							int player = 0;
							while (player < currentData.formation.partCount) {
								// In league mode, rating byte 6 of each player is copied from the
								// league record so that playerScore can score the players.
								currentData.attributeRatings[player][6] = gameApp.league.teams[teamIndex].attributeRatings[player][6];
								player++;
							}
							tabTeams[0] = currentData;
						}
					}
					// Flag 0x20000 records that this screen created the team sprite, so that event
					// 1 releases it.
					if (gameApp.spriteCache[teamIndex] == null) {
						gameApp.getOrCreateSprite(teamIndex);
						flags = flags | 0x20000;
					}
					next = 15;
					break;
				}
				case 75: {
					statsPanel = new PlayerStatsPanel();
					if (statsPanel != null) {
						statsPanel.start(0);
					}
					next = 80;
					break;
				}
				case 80: {
					rebuildOrder();
					// Key code 1000000 is handled below as a plain row refresh.
					handleEvent(this, 4, null, 1000000);
					if (gameApp.overlayImage != null) {
						gameApp.releaseImage(gameApp.overlayImage);
						gameApp.overlayImage = null;
						System.gc();
					}
					gameApp.releaseRosterResource();
					gameApp.releaseMainResource();
					next = 90;
					break;
				}
				default: {
					// Adds one league team per step to the totals of its tab.
					if (gameApp.league != null) {
						// The team's division, mapped through tierRanks, picks the tab. Outside
						// league mode only teams of the shown tab are merged into currentData.
						int tab = gameApp.league.tierRanks[gameApp.league.teams[leagueCursor].division];
						if ((flags & 262144) != 0) {
							tabTeams[tab] = gameApp.mergeLineup(tabTeams[tab], gameApp.league.teams[leagueCursor], tab);
						} else if (tab == tabIndex) {
							currentData = gameApp.mergeLineup(currentData, gameApp.league.teams[leagueCursor], tabIndex);
						}
						leagueCursor = leagueCursor + 1;
						// The loop ends when the league cursor reaches teamCount.
						if (leagueCursor >= gameApp.teamCount) {
							next = 75;
						} else {
							next = step + 2;
						}
					} else {
						// Without a league, merging is skipped and loading goes straight to step
						// 75.
						next = 75;
					}
					break;
				}
			}
		}
		return next;
	}

	public final void paintOverlay(Graphics graphics, int progress) {
		AppNHL2007 gameApp = AppNHL2007.instance;

		if (gameApp.overlayImage != null) {
			graphics.drawImage(gameApp.overlayImage, 0, 0, 0);
		} else {
			graphics.setColor(gameApp.fillColor);
			graphics.fillRect(0, 0, gameApp.screenWidth, gameApp.screenHeight);
		}
		// The progress bar is drawn on top of the overlay image or the fill.
		drawProgressBar(graphics, progress, 32767);
	}

	public final void draw(Graphics graphics) {
		AppNHL2007 gameApp = AppNHL2007.instance;

		super.draw(graphics);
		if (useViewOffset) {
			graphics.translate(GameCanvas.viewOffsetX, 0);
		}
		// The logo is drawn only for an index below teamCount. In the screen's translated
		// space, the offset is undone right after.
		if (currentData.index < gameApp.teamCount) {
			gameApp.drawSprite(graphics, logoX, logoY, currentData.index);
		}
		if (useViewOffset) {
			graphics.translate(-GameCanvas.viewOffsetX, 0);
		}
		// The stats panel covers the roster only while flag 65536 is set.
		if ((statsPanel != null) && ((flags & 65536) != 0)) {
			statsPanel.draw(graphics);
		}
	}

	public final boolean handleEvent(GameObject source, int event, Object data, int keycode) {
		AppNHL2007 gameApp = AppNHL2007.instance;
		switch (event) {
			case 1: {
				// On teardown the label lists, the order and the team data are dropped, event 1 is
				// forwarded to the stats panel, and the sprite is released if this screen created
				// it.
				numberLabels = null;
				nameLabels = null;
				positionLabels = null;
				teamLabels = null;
				sortedOrder = null;
				if (tabTeams != null) {
					currentData = null;
				}
				if (currentData != null) {
					currentData = null;
				}
				if (statsPanel != null) {
					statsPanel.handleEvent(statsPanel, event, null, 0);
				}
				if ((flags & 0x20000) != 0) {
					gameApp.releaseSprite(teamIndex);
				}
				System.gc();
				break;
			}
			case 4: {
				switch (keycode) {
					case 4128:
					case 524288: {
						// Confirm is ignored while this screen is the app's current entity.
						if (gameApp.currentEntity == this) {
							break;
						}
						if ((statsPanel != null) && ((flags & 65536) == 0)) {
							// The visible row plus scrollOffset gives the sorted position. League
							// mode reads sortedOrder forward and single-team mode reads it
							// backward. Example: partCount 16, row 2 and offset 3 give
							// sortedOrder[10].
							int row = objects.indexOf(selected);
							row += scrollOffset;
							int player;
							if ((flags & 262144) != 0) {
								player = sortedOrder[row];
							} else {
								player = sortedOrder[(currentData.formation.partCount - 1) - row];
							}
							if (statsPanel != null) {
								statsPanel.bindRoster(currentData.formation, player);
								statsPanel.handleEvent(null, 0, null, 0);
							}
							flags = flags | 65536;
						} else if (keycode != 524288) {
							flags = (flags & -65537);
							if (statsPanel != null) {
								statsPanel.handleEvent(null, 1, null, 0);
							}
						}
						// While the panel is open, focus and the away indicator go to -1;
						// otherwise both follow the select label.
						if ((flags & 65536) != 0) {
							setFocusY(-1);
							gameApp.setAwayIndicatorValue(-1);
							break;
						}
						setFocusY(gameApp.getSelectLabel());
						gameApp.setAwayIndicatorValue(focusY);
						break;
					}
					case 8208: {
						// Tabs switch only in league mode and not while the panel is open. They
						// wrap over 0 to 2, reset the scroll and re-sort before the rows refresh.
						if ((flags & 262144) != 0) {
							if ((flags & 65536) != 0) {
								return false;
							}
							tabIndex = tabIndex + -1;
							if (tabIndex < 0) {
								tabIndex = 2;
							}
							scrollOffset = 0;
							rebuildOrder();
							refreshRows();
						}
						break;
					}
					case 16448: {
						if ((flags & 262144) != 0) {
							if ((flags & 65536) != 0) {
								return false;
							}
							tabIndex = tabIndex + 1;
							if (tabIndex > 2) {
								tabIndex = 0;
							}
							scrollOffset = 0;
							rebuildOrder();
							refreshRows();
						}
						break;
					}
					case 32772:
					case 65792: {
						// With the panel open these keys return false instead of reaching the base
						// handler.
						if ((flags & 65536) != 0) {
							return false;
						}
						break;
					}
					// Cancel first closes an open panel and returns. Only with the panel closed
					// does backMode 0 release resources and push a PageCarousel in mode 2.
					case 393216: {
						setFocusY(gameApp.getSelectLabel());
						gameApp.setAwayIndicatorValue(focusY);
						if ((flags & 65536) != 0) {
							flags = (flags & -65537);
							if (statsPanel != null) {
								statsPanel.handleEvent(null, 1, null, 0);
							}
							return false;
						}
						if (backMode == 0) {
							PageCarousel carousel = new PageCarousel(1400836, 0, false);
							gameApp.releaseMainResource();
							gameApp.releaseRosterResource();
							carousel.mode = 2;
							gameApp.addEntity(carousel);
						}
						break;
					}
					case 1000000: {
						refreshRows();
						break;
					}
					default: {
					}
				}
				break;
			}
			case 301: {
				GameObject gob = (GameObject) data;
				int anchor = gob.anchorX;
				// Anchor 19 gives the logo position in the child's own units and gets bit 1.
				// Anchor 10 is the title, and levels other than 3686498 give it the active
				// indicator font.
				if (anchor == 19) {
					gob.flags = gob.flags | 1;
					logoX = gob.posX;
					logoY = gob.posY;
				} else if (anchor == 10) {
					view = (TextArea) data;
					if (levelId != 3686498) {
						view.setFont(gameApp.getActiveIndicator());
					}
					switch (tabIndex) {
						case 1: {
							view.setTextResource(336);
							break;
						}
						case 2: {
							view.setTextResource(335);
							break;
						}
						default: {
						}
					}
				} else if ((anchor >= 21) && (anchor <= 29)) {
					numberLabels.addElement(data);
				} else if ((anchor >= 31) && (anchor <= 39)) {
					nameLabels.addElement(data);
				} else if ((anchor >= 41) && (anchor <= 49)) {
					teamLabels.addElement(data);
				} else if ((anchor >= 51) && (anchor <= 59)) {
					positionLabels.addElement(data);
				} else if ((anchor >= 61) && (anchor <= 69)) {
					scoreLabels.addElement(data);
				}
				break;
			}
			default: {
			}
		}
		return super.handleEvent(source, event, data, keycode);
	}

	/**
	 * Name labels set the row count; number, position and team labels are optional, and score
	 * labels are read only in league mode. Row plus scrollOffset must stay below partCount.
	 */
	private final boolean refreshRows() {
		AppNHL2007 gameApp = AppNHL2007.instance;

		int row = 0;
		int rowCount = nameLabels.size();
		while (row < rowCount) {
			int player = row + scrollOffset;
			if ((flags & 262144) != 0) {
				player = sortedOrder[player];
			} else {
				player = sortedOrder[(currentData.formation.partCount - 1) - player];
			}
			if (numberLabels.size() > 0) {
				TextArea numberLabel = (TextArea) numberLabels.elementAt(row);
				numberLabel.setNumber(currentData.formation.jerseyNumber[player]);
			}
			TextArea label = (TextArea) nameLabels.elementAt(row);
			label.setText(currentData.formation.playerName[player], false);
			if (positionLabels.size() > 0) {
				label = (TextArea) positionLabels.elementAt(row);
				// The position resource id is the position value minus 1 plus rosterSize.
				label.setTextResource(currentData.formation.position[player] - 1 + gameApp.rosterSize);
			}
			TextArea teamLabel;
			if (teamLabels.size() > 0) {
				teamLabel = (TextArea) teamLabels.elementAt(row);
				// Tab 0 shows the team's own name, and the merged tabs show each player's team
				// code.
				if (tabIndex != 0) {
					teamLabel.setText(currentData.formation.teamCode[player], false);
				} else {
					teamLabel.setText(currentData.nameBytes, false);
				}
			}
			if ((flags & 262144) != 0) {
				TextArea scoreLabel = (TextArea) scoreLabels.elementAt(row);
				scoreLabel.setNumber(playerScore(player));
			}
			row++;
		}
		return true;
	}

	private final void rebuildOrder() {
		// In league mode currentData first switches to the tab's totals and the view is retitled.
		if ((flags & 262144) != 0) {
			currentData = tabTeams[tabIndex];
			if (view != null) {
				switch (tabIndex) {
					case 0: {
						view.setText(currentData.nameBytes, false);
						break;
					}
					case 1: {
						view.setTextResource(336);
						break;
					}
					case 2: {
						view.setTextResource(335);
						break;
					}
					default: {
					}
				}
			}
		}
		// Sizing the keys at 17 covers a partCount of at most 16, the size of sortedOrder.
		int[] keys = new int[17];
		int player = 0;
		// The keys are scores in league mode and jersey numbers otherwise; heapSortIndexed then
		// permutes sortedOrder by these keys over the partCount entries.
		while (player < currentData.formation.partCount) {
			sortedOrder[player] = player;
			if ((flags & 262144) != 0) {
				keys[player] = playerScore(player);
			} else {
				keys[player] = currentData.formation.jerseyNumber[player];
			}
			player = player + 1;
		}
		AppNHL2007.heapSortIndexed(keys, sortedOrder, currentData.formation.partCount, 1, 0);
	}

	// Player score from the rating byte and the weighted skill sum; 0 when unrated.
	private final int playerScore(int index) {
		// partPivotZ counts twice in the skill sum. Example: rating byte 10 and a sum of 4096 give
		// skills 15, so the score is 13*(1130+165)+15 = 16850.
		int rating = (currentData.attributeRatings[index][6] >> 8) & 255;
		int skills = ((((currentData.formation.partPivotZ[index] + currentData.formation.partPivotZ[index]) + currentData.skillC[index]) + currentData.skillA[index]) + currentData.skillE[index]) + currentData.skillD[index];
		skills += currentData.skillF[index];
		skills = (skills * 15) >> 12;
		if (rating != 0) {
			rating = 13 * ((rating * 113) + (skills * 11)) + skills;
		}
		return rating;
	}
}
