import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class OptionsScreen extends MenuSprite
{
	private TextArea[] optionSprites = new TextArea[72];

	/** Frame bounds read from the layout; used to draw the panel when there is no background. */
	private int frameX = -1, frameY = -1, frameWidth = -1, frameHeight = -1;
	// Countdown before options 0 and 1 can be toggled again.
	private int cooldown;

	public OptionsScreen(int sid){
		super(sid);
		cooldown = 0;
		// The second test always holds when sid is 663561, so flag 0x800 is set for sids 663561
		// and 1032284 only.
		if (sid == 663561 && sid != 958470 || sid == 1032284) flags |= 0x800;
		else flags &= ~0x800;
	}

	/** Runs the action of the chosen menu item. */
	public final void runAction(int actid){
		AppNHL2007 appl = AppNHL2007.instance;
		MenuSprite panel = null;
		// Action IDs are one-based; the cases match actid - 1.
		switch (actid - 1) {
			case 55 :
				// Open an options sub-screen.
				panel = new OptionsScreen(1032199);
			break;
			case 56 :
				// Open an options sub-screen.
				panel = new OptionsScreen(1327112);
			break;
			case 71 :
				// Wipe out all of the existing savegames and files; a store that does not exist
				// (no season played yet) must not stop the others from being deleted.
				String[] stores = {"season.sav", "savegame.sav", "options.sav", "coaching.sav"};
				for (int s = 0; s < stores.length; s++) try{
					RecordStore.deleteRecordStore(stores[s]);
				}
				catch (Exception ex){
					ex.printStackTrace();
				}
			break;
			case 63 :
				// Launch the confirmation dialog.
				if (appl.currentRoster().hasFlag(4096)){
					panel = new DialogPanel(219, null, this);
					DialogPanel dialog = ((DialogPanel) panel);
					dialog.addItemFromResource(143, 0);
					dialog.addItemFromResource(144, 1);
				}
			break;
			case 58 :
				// Launch roster tables menu
				panel = new MenuSprite(540768);
			break;
			case 59 :
			case 60 :
			case 61 :
			case 62 :
				// Lineup editor for the chosen line.
				panel = new LineupScreen2(appl.currentRoster(), actid - 1 - 59, 3022939);
			break;
		}
		if (panel != null) (appl).addEntity(panel);
	}

	private final void refreshLabels(){
		int baseResource;
		for (int i = 0; i < 72; i++){
			if (optionSprites[i] == null) continue;
			switch (i) {
				// Base text resource for the option's values.
				case 0 :
					// The value's text resource is baseResource plus the option's current value.
					if (levelId == 1032282 || levelId == 1032284) baseResource = 209;
					else baseResource = 156;
				break;
				case 9 :
					baseResource = 192;
				break;
				case 8 :
					baseResource = 192;
				break;
				case 3 :
					baseResource = 158;
				break;
				case 4 :
					baseResource = 196;
				break;
				case 5 :
					baseResource = 199;
				break;
				case 6 :
					baseResource = 202;
					GameObject fifthItem = (GameObject) objects.elementAt(4);
					// Turning option 6 off also turns option 7 off and flags the fifth menu item.
					if (optionSprites[i].anchorX == 0){
						optionSprites[7].anchorX = 0;
						fifthItem.flags |= 0x10;
					}
					else fifthItem.flags &= ~0x10;
				break;
				default :
					baseResource = 156;
				break;
			}
			optionSprites[i].setTextResource(optionSprites[i].anchorX + baseResource);
		}
	}

	public final boolean handleEvent(GameObject source, int msg, Object msgObj, int msgData){
		AppNHL2007 appl = AppNHL2007.instance;
		Coach coach;
		int option;
		switch (msg) {
			case 0 :
				// The coaching screens 1032282 and 1032284 edit the current roster; other screens
				// edit the global settings.
				if (levelId == 1032282 || levelId == 1032284){
					// If we are in options mode, copy settings from current coach.
					if ((coach = appl.currentRoster()) != null){
						optionSprites[0].anchorX = coach.tactic;
						if (optionSprites[1] != null)
							optionSprites[1].anchorX = coach.awaitingReturn ? 1 : 0;
					}
					// If there is no roster being edited, set the options back to zero.
					else{
						optionSprites[0].anchorX = 0;
						if (optionSprites[1] != null) optionSprites[1].anchorX = 0;
					}
				}
				else{
					// Copy settings from current save.
					for (int i = 0; i < 72; i++){
						if (optionSprites[i] != null) (optionSprites[i]).anchorX = appl.settings[i];
					}
				}
				refreshLabels();
			break;
			case 1 :
				if (levelId == 1032282 || levelId == 1032284){
					// If we are in options mode, write the settings back to current coach.
					if ((coach = appl.currentRoster()) != null){
						coach.tactic = optionSprites[0].anchorX;
						if (optionSprites[1] != null)
							coach.awaitingReturn = optionSprites[1].anchorX != 0;
						coach.syncBallOwner();
						// Writes the changes back to the roster, then saves them.
						coach.saveGame();
					}
				}
				else{
					for (option = 0; option < 72; option++){
						if (optionSprites[option] != null) appl.settings[option] = (byte) optionSprites[option].anchorX;
					}
				}
			break;
			case 4 :
				// Only adjust the selected option while this screen is not the current entity.
				if (appl.currentEntity != this){
					option = selected.anchorX;
					option -= 1;
					if (optionSprites[option] != null && (msgData == 16448 || msgData == 8208
					    || msgData == 4128 || msgData == 524288)){
						// Number of values the option cycles through.
						int selectable = 2;
						int value = (optionSprites[option]).anchorX;
						if (levelId == 1032282 || levelId == 1032284){
							// Option 0 on this screen allows for 3 different values.
							if (option == 0) selectable = 3;
						}
						else switch (option) {
							case 0 :
								// While the cooldown runs, the value is pre-shifted so the general
								// step below leaves it unchanged.
								if (cooldown > 0){
									// Undo the step below while the cooldown runs.
									if (msgData == 8208) value++;
									else value--;
									break;
								}
								else if (value == 0 && cooldown <= 0){
									appl.settings[0] = 1;
									// Turning option 0 on blocks further toggles for 250 units of
									// delta time.
									cooldown = 250;
								}
								else{
									appl.settings[option] = 0;
									if (appl.currentMatch != null) appl.engine.stop();
								}
							break;
							case 1 :
								if (cooldown > 0){
									// Undo the step below while the cooldown runs.
									if (msgData == 8208) value++;
									else value--;
									break;
								}
								else if (appl.settings[option] == 0 && cooldown <= 0){
									// Turning option 1 on gives a sample vibration and then blocks
									// toggles for 500.
									appl.engine.vibrate(500);
									appl.settings[option] = 1;
									cooldown = 500;
								}
								else appl.settings[option] = 0;
							break;
							case 3 :
							case 4 :
							case 5 :
							case 6 :
								selectable = 3;
							break;
							case 8 :
							case 9 :
								selectable = 4;
							break;
						}
						if (selectable == 0) selectable = 2;
						// Key 8208 steps down, and any other accepted key steps up; both wrap
						// within selectable.
						if (msgData == 8208){
							value -= 1;
							// Wrap around to the last value.
							if (value < 0) value = selectable - 1;
						}
						else{
							value += 1;
							if (value >= selectable) value = 0;
						}
						(optionSprites[option]).anchorX = value;
						refreshLabels();
					}
				}
			break;
			case 301 :
				GameObject obj = (GameObject) msgObj;
				int i = obj.anchorX - 1;
				// Depending on sub-menu, hide some options.
				if (levelId == 1032282){
					// Anchor values are offset by one, so 1001 here maps to option slot 1.
					if (i == 1 || i == 1001){
						// Hide this item outside of a match, or when the match flags or state do not allow it.
						if (appl.currentMatch == null || (appl.currentMatch.flags & 0x8000) != 0
						    || appl.currentMatch.phase >= 32768
						    && appl.currentMatch.phase <= 65536){
							obj.flags |= 1;
							i = 0;
						}
					}
				}
				else if (levelId == 958470){
					if (appl.currentMatch != null){
						// Hide items 55 to 57 during a match.
						if (i >= 55 && i <= 57){
							obj.flags |= 1;
							i = 0;
						}
					}
				}
				// Anchors 1001 to 1072 register option value sprites into slots 0 to 71.
				if (i >= 1000 && i < 1000 + 72) optionSprites[i - 1000] = (TextArea) msgObj;
				// Frame bounds for the background panel.
				else if (i == 1999){
					frameX = obj.posX >> 12;
					frameY = obj.posY >> 12;
					frameWidth = obj.width >> 12;
					frameHeight = obj.height >> 12;
					obj.flags |= 1;
					i = 0;
				}
				// Fix oversize text in font adjustment entry point
				if (i == 999){
					if (appl.settings[28] > 1){
						// Text is wider than the screen.
						if (!(((TextArea)msgObj).hasLineWidths()) && ((TextArea)msgObj).lineWidth > appl.screenWidth){
							((TextArea)msgObj).letterSpacing = -1;
							((TextArea)msgObj).layoutLines();
						}
					}
				}
			break;
		}
		return super.handleEvent(source, msg, msgObj, msgData);
	}

	public final void draw(Graphics g){
		if (background == null){
			AppNHL2007.instance.drawPanel(g, frameX, frameY, frameWidth, frameHeight, true);
		}
		super.draw(g);
	}

	public final void update(int delta){
		super.update(delta);
		if (cooldown > 0){
			cooldown -= delta;
			// Clamp at zero.
			if (cooldown < 0) cooldown = 0;
		}
	}
}
