/*
 * Shows a popup that lets the user cycle the team's position mode through the values 0 to 4 and
 * shows the five lineup players for the mode in view. prepareSelection seeds the chosen mode and
 * the saved mode from the Coach. refreshLineup fills the title label and the per-slot number and
 * name labels that handleEvent collected from event 301. Confirming writes the mode back to the
 * Coach, removes the screen and sends event 1048576 with the mode to the current match. Cancelling
 * may restore the saved mode and sends -1 instead. start runs the base setup only once.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerSelectScreen extends Level {
	private Coach team;
	private int selectedMode;
	private int savedMode;
	private TextArea titleLabel;
	private TextArea[] numberLabels;
	private TextArea[] nameLabels;

	public PlayerSelectScreen(Coach team) {
		super(1548382);
		AppNHL2007 gameApp = AppNHL2007.instance;

		numberLabels = new TextArea[5];
		nameLabels = new TextArea[5];
		this.team = team;
		// Flag 32768 is cleared here so that the first start call reaches the base start.
		flags = (flags | 2048);
		flags = (flags & -32769);
		setFocusY(gameApp.getSelectLabel());
	}

	/**
	 * At transition end the saved mode equals the current one and flag 16384 is set, which lets
	 * cancel restore it. Otherwise the flag is cleared and the saved mode comes from computeMode,
	 * so cancel leaves positionMode alone.
	 */
	public final void prepareSelection(boolean atTransitionEnd) {
		selectedMode = team.positionMode;
		if (atTransitionEnd) {
			savedMode = selectedMode;
			flags = (flags | 16384);
		} else {
			flags = (flags & -16385);
			savedMode = team.computeMode();
		}
	}

	private final void refreshLineup() {
		int mode = selectedMode;
		if (titleLabel != null) {
			// A mode outside 0 to 4 leaves the resource id at -1.
			int resourceId = -1;
			switch (selectedMode) {
				case 0: {
					resourceId = 40;
					break;
				}
				case 1: {
					resourceId = 41;
					break;
				}
				case 2: {
					resourceId = 42;
					break;
				}
				case 3: {
					resourceId = 216;
					break;
				}
				case 4: {
					resourceId = 217;
					break;
				}
				default: {
				}
			}
			titleLabel.setTextResource(resourceId);
		}
		// Each slot maps through lineupSlots[mode] to a player index into the formation arrays; a
		// slot whose label never arrived through event 301 is skipped.
		int slot = 0;
		while (slot < 5) {
			int player = team.lineupSlots[mode][slot];
			if (numberLabels[slot] != null) {
				numberLabels[slot].setNumber(team.formation.jerseyNumber[player]);
			}
			if (nameLabels[slot] != null) {
				nameLabels[slot].setText(team.formation.playerName[player], false);
			}
			slot++;
		}
	}

	public final boolean handleEvent(GameObject source, int event, Object data, int keycode) {
		AppNHL2007 game = AppNHL2007.instance;

		switch (event) {
			case 0: {
				refreshLineup();
				break;
			}
			case 1: {
				if (game.currentMatch != null) {
					game.currentMatch.flags = (game.currentMatch.flags & -2097153);
				}
				break;
			}
			case 4: {
				switch (keycode) {
					case 4128:
					case 524288: {
						// The mode is stored on the Coach before the screen is removed and the
						// match is told the chosen mode.
						team.positionMode = selectedMode;
						game.tryRemove(this);
						game.currentMatch.handleEvent(null, 1048576, null, selectedMode);
						return true;
					}
					case 8208: {
						// Stepping wraps, so 0 goes to 4; the labels are refreshed before the base
						// handler sees the key.
						selectedMode = selectedMode + -1;
						if (selectedMode < 0) {
							selectedMode = 4;
						}
						refreshLineup();
						return super.handleEvent(source, event, data, keycode);
					}
					case 16448: {
						selectedMode = selectedMode + 1;
						if (selectedMode > 4) {
							selectedMode = 0;
						}
						refreshLineup();
						return super.handleEvent(source, event, data, keycode);
					}
					case 393216: {
						// The saved mode is written back only when prepareSelection set flag
						// 16384.
						if ((flags & 16384) != 0) {
							team.positionMode = savedMode;
						}
						game.currentMatch.handleEvent(null, 1048576, null, -1);
						game.tryRemove(this);
						return true;
					}
					default: {
						return super.handleEvent(source, event, data, keycode);
					}
				}
			}
			case 301: {
				// Anchors 1 to 5 are number labels for slots 0 to 4 and 11 to 15 are name labels.
				// Anchor 90 is a frame whose fixed-point size and position, shifted right by 12,
				// size this screen, and it then gets bit 1. Anchor 80 is the title.
				GameObject gob = (GameObject) data;
				int anchor = gob.anchorX;
				if ((anchor >= 1) && (anchor < 6)) {
					numberLabels[anchor - 1] = (TextArea) gob;
				} else if ((anchor >= 11) && (anchor < 16)) {
					nameLabels[anchor - 11] = (TextArea) gob;
				} else if (anchor == 90) {
					setSize(gob.width >> 12, gob.height >> 12, 0);
					setPosition(gob.posX >> 12, gob.posY >> 12, 0);
					gob.flags = (gob.flags | 1);
				} else if (anchor == 80) {
					titleLabel = (TextArea) data;
				}
				break;
			}
			default: {
			}
		}
		return super.handleEvent(source, event, data, keycode);
	}

	public final void draw(Graphics graphics) {
		AppNHL2007 gameApp = AppNHL2007.instance;

		gameApp.drawPanel(graphics, posX, posY, width, height, true);
		super.draw(graphics);
	}

	/**
	 * Once flag 32768 is set, start returns 100 without calling the base start, so repeated starts
	 * skip the base setup.
	 */
	public final int start(int step) {
		int next;
		if ((flags & 32768) != 0) {
			next = 100;
		} else {
			flags = (flags | 32768);
			next = super.start(step);
		}
		return next;
	}
}
