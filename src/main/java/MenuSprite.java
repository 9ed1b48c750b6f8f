/*
 * Drives an up/down menu whose meaning depends on levelId: language choice, main menu, or a
 * sub-menu. Key events move the selection and the cursor sprite; a confirm key calls runAction
 * with the selected item's anchorY, which sets the language or builds the next screen and pushes
 * it on the app's entity stack. A held up or down key sets flag bit 0x8000 or 0x4000 and update
 * repeats the step, first after 800 ms and then every 400 ms, until a release or another event
 * clears both bits. Dialogs opened here report back through event 1401 to this handleEvent.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Menu screen that moves a cursor sprite onto the selected item and runs the
 * selected item's action according to the menu id (540768, 663633 or 737283).
 */
public class MenuSprite extends Level {

    /**
     * Cursor sprite, taken from the child sent with event 301 whose anchorX is 100.
     */
    public AnimatedSprite target;

    /**
     * Countdown in ms until a held up/down key moves the selection again.
     */
    public int timer;

    public MenuSprite(int entId) {
        super(entId);
        AppNHL2007 app = AppNHL2007.instance;
        // Initial position from the app.
        this.setFocusX(app.getBackLabel());
        this.setFocusY(app.getSelectLabel());
        // Bit 0x800 of flags starts cleared for every menu built here.
        this.flags &= ~0x800;
    }

    /**
     * Moves the cursor sprite to the center of the selected item. With no
     * selected item, flag bit 2 of the cursor sprite is cleared.
     */
    public final void centerOnTarget() {
        // Example: posX 40 and width 60 give cx = 40 + 30 = 70.
        if (selected != null) {
            int cx = selected.posX + (selected.width >> 1);
            int cy = selected.posY + (selected.height >> 1);
            if (target != null) {
                target.setPosition(cx, cy, 0);
            }
        } else if (target != null) {
            target.flags &= ~2;
        }
    }

    // Runs the action code of the selected entry; the meaning depends on the menu id.
    public void runAction(int cmd) {
        AppNHL2007 app = AppNHL2007.instance;
        WidgetPanel screen = null;
        // Any action stops a held-key repeat first.
        flags &= ~0xC000;
        switch (super.levelId) {
        case 540768:
        	setLanguage(cmd);
        	break;
        case 737283:
        	screen = buildMenu(cmd);
        	break;
        case 663633:
        	screen = buildSubMenu(cmd);
        	break;
        }
        // cmd -1 pops the top entity whatever the menu id, after the dispatch above.
        if (cmd == -1) {
            app.removeTopEntity();
        }
        if (screen != null) {
            app.addEntity(screen);
        }
    }

    private final void setLanguage(int cmd) {
    	AppNHL2007 app = AppNHL2007.instance;
    	flags &= ~0xC000;
        // Only codes 1-5 are stored; any other code changes nothing.
        switch (cmd) {
    	case 1:
    	case 2:
    	case 3:
    	case 4:
    	case 5:
	    	byte previous = app.settings[28];
	        app.settings[28] = (byte)cmd;
	    	app.saveOptions();
	    	// Cached resource data is dropped only when the language value really changes.
	    	if (previous != cmd) {
	    		// Value changed: drop the cached resource data.
	    		app.resourceId = -1;
	    		app.resourceData = null;
	    	}
	    	app.setHomeIndicatorValue(-1);
	    	app.setAwayIndicatorValue(-1);
	    	// The language value from before this call is what is queued.
	    	app.queueCommandWithArg(previous);
	        break;
    	}

    }
    
    private final WidgetPanel buildMenu(int cmd) {
        AppNHL2007 app = AppNHL2007.instance;
        flags &= ~0xC000;
        switch (cmd) {
        // Case 2 marks rosters as used; with a season save a dialog 147 asks first, otherwise a
        // mode 1 carousel opens directly.
        case 2: {
        	DialogPanel dialog;
            app.hasRosters = true;
            if (app.hasSeasonSave()) {
                dialog = new DialogPanel(147, null, this);
                dialog.addItemFromResource(143, 1);
                dialog.addItemFromResource(144, 2);
                return dialog;
            }
            // Same carousel screen as case 3, told apart only by mode.
            PageCarousel carousel = new PageCarousel(1400836, 0, false);
            carousel.mode = 1;
            return carousel;
        }
        case 3: {
        	PageCarousel carousel = new PageCarousel(1400836, 0, false);
            carousel.mode = 2;
            return carousel;
        }
        case 4: {
        	OptionsScreen child;
            child = new OptionsScreen(958470);
            return child;
        }
        case 5: {
        	MenuSprite child;
            child = new MenuSprite(663633); // sub-menu
            return child;
        }
        case 8: {
        	// Remove from the entity stack.
            app.removeTopEntity();
            return null;
        }
        // Case 1 asks with dialog 146 when save slot 0 is in use; the answer comes back as event
        // 1401.
        case 1:
            app.hasRosters = false;
            if (app.checkSaveSlot(0)) {
                DialogPanel dialog = new DialogPanel(146, null, this);
                dialog.addItemFromResource(143, 1);
                dialog.addItemFromResource(144, 2);
                return dialog;
            }
            // Pick two different random teams.
            app.playerCount = (app.nextRandom() & 0x7FFFFFFF) % app.teamCount;
            do {
                // Masking the sign bit keeps the value non-negative before the modulo, so the
                // index is in 0..teamCount-1; for example -7 masks to 2147483641, and % 30 gives
                // 1. The loop repeats until the second index differs from the first.
                app.speedStep = (app.nextRandom() & 0x7FFFFFFF) % app.teamCount;
            } while (app.speedStep == app.playerCount);
            PageCarousel carousel;
            carousel = new PageCarousel(2138117, 0, true);
            carousel.mode = 0;
            carousel.flags |= 0x100000;
            carousel.flags &= ~0x40000;
            carousel.flags |= 0x80000;
            return carousel;
        default: {
            return null;
        }
        }
    }

    private final WidgetPanel buildSubMenu(int cmd) {
        AppNHL2007 app = AppNHL2007.instance;
        Level child = null;
        flags &= ~0xC000;
        switch (cmd) {
        case 1: {

            child = new Level(1179730);
            child.flags |= 0x2000;
            break;
        }
        case 2: child = new ScrollIndicator(314, 188); break;
        case 3: child = new ScrollIndicator(315, 149); break;
        case 4: child = new ScrollIndicator(153, 151); break;
        case 5: child = new ScrollIndicator(154, 155); break;
        // Case 6 pops this menu and returns null, so runAction pushes nothing.
        case 6: {
            app.removeTopEntity();
            break;
        }
        }
        return child;
    }

    public void update(int dt) {
        // Repeat runs only while a held-key bit is set.
        if ((this.flags & 0xC000) != 0) {
            this.timer -= dt;
            if (this.timer <= 0) {
                // After the first step, which waits 800 ms from the key press, the next steps come
                // every 400 ms; the up bit wins if both are set.
                this.timer = 400;
                if ((this.flags & 0x8000) != 0) {
                    this.previousSelectable();
                } else if ((this.flags & 0x4000) != 0) {
                    this.nextSelectable();
                }
                this.centerOnTarget();
            }
        }
        super.update(dt);
    }

    public boolean handleEvent(GameObject sourceObj, int messageId,
            Object param, int eventId) {
    	AppNHL2007 app = AppNHL2007.instance;
    	switch (messageId) {
    
    	// Main menu, and language menu before any language is saved, put focus X at 135; every
    	// menu clears the repeat bits here.
    	case 0: {
    		if (super.levelId == 737283) {
    			this.setFocusX(135);
    			this.flags &= ~0xC000;
    		} else if (super.levelId == 540768 && app.settings[28] == 0) {
    			this.setFocusX(135);
    			this.flags &= ~0xC000;
    		} else {
    			this.flags &= ~0xC000;
    		}
    		break;
    	}
    
		case 5:
    		// Key released: stop the repeat of that direction.
    		switch (eventId){
    		case 32772: {
    			this.flags &= ~0x8000;
    			break;
    		}
    		case 65792: {
    			this.flags &= ~0x4000;
    			break;
    		}
    		}
    		break;
    
    	case 4:{
    		// Keys are taken only when this menu is the top entity.
    		if ((app.activeEntities.size > 0) && (app.topEntity() == this)){
        		switch(eventId) {
            	case 524288:{
            		this.flags &= ~0xC000;
            		// Both confirm keys run the action stored in the selected item's anchorY.
            		runAction(((GameObject)this.selected).anchorY);
            		break;}
            	case 4128:{
            		this.flags &= ~0xC000;
            		runAction(((GameObject)this.selected).anchorY);
            		break;}
            	// Steps once at once, then sets the repeat bit and the 800 ms first delay for
            	// update.
            	case 32772: {
            		this.previousSelectable();
            		this.centerOnTarget();
            		this.flags |= 0x8000;   // repeat while held
            		timer = 800;
            		break;}
            	case 65792:  {
            		this.nextSelectable();
            		this.centerOnTarget();
    				this.flags |= 0x4000;   // repeat while held
    				timer = 800;
    				break;}
            	}
    		}
    		break;
    	}

    	case 7: {
    		this.flags &= ~0xC000;  
    		break;
    	}
    
    	case 301: {
    		// The cursor sprite is checked before anchorX is reset below, so a child with anchorX
    		// 100 is still found.
    		if (((GameObject)param).anchorX == 100) {
    			this.target = (AnimatedSprite)param;
    		}
    		// In the main menu, children with anchorX 6 or 7 get flag bit 1 and have anchorX set
    		// to 0.
    		if ((super.levelId == 737283) && (((GameObject)param).anchorX >= 6) && (((GameObject)param).anchorX <= 7)) {
    			((GameObject)param).flags |= 0x1;
    			((GameObject)param).anchorX = 0;
    		} 
    		break;
    	}

    	case 304: {
    		this.flags &= ~0xC000;
    		break;
    	}

    	// The reply is routed by the dialog's text id and by the anchorX of the menu item selected
    	// when it opened.
    	case 1401: { // dialog result
    		DialogPanel dialog = (DialogPanel)sourceObj;
    		GameObject selectedObject = this.selected;
    		int actionCode = selectedObject.anchorX;
    		int dialogType = dialog.defaultTextId;
    		// eventId -1 is ignored for all dialogs.
    		if (eventId != -1) {
    			switch(dialogType) {
    			case 219 : {
    				switch (eventId){
    				case 0: 
    					app.currentRoster().reinit();
    					app.removeTopEntity();
    					break;
    				case 1: 
    					app.removeTopEntity();
    					break;
    				}
    				break;}
    			// Dialog 148 is the back-key confirmation built at the end of this method.
    			case 148 : {
    				switch (eventId){
    				case 0:
    					app.clearPending();
    					break;
    				case 1:
    					app.removeTopEntity();
    					break;
    				}
    				break;
    			}
    			default :{
    				// Any other dialog is handled only in the main menu; it pops the top entity,
    				// then acts on the item that opened it.
    				if (super.levelId == 737283){
    					app.matchRestart = false;
    					app.removeTopEntity();
    					switch (actionCode) {
    					case 1: {
    						if (eventId == 1) {
    							app.hasRosters = false;
    							app.matchRestart = true;
    							app.loadSavedGame();
    						} else {
    							app.hasRosters = false;
    							// Pick two different random teams.
    							app.playerCount = (app.nextRandom() & 0x7FFFFFFF) % app.teamCount;
    							do {
    								app.speedStep = (app.nextRandom() & 0x7FFFFFFF) % app.teamCount;
    							} while (app.speedStep == app.playerCount);
    							PageCarousel carousel;
    							carousel = new PageCarousel(2138117, 0, true);
    							carousel.mode = 0;
    							carousel.flags |= 0x100000;
    							carousel.flags &= ~0x40000;
    							carousel.flags |= 0x80000;
    							app.addEntity(carousel);
    						}
    						break;
    					}
    					case 2: { 
    						// When save slot 2 is not in use, a load screen is queued instead of
    						// loading.
    						if (eventId == 1) {
    							if (!(app.checkSaveSlot(2))){ app.queueLoadScreen(-1);}
    							else {
    								app.matchRestart = true;
    								app.loadSavedGame();
    							}
    						} else {
    							this.flags &= ~0xC000;
    							PageCarousel carousel;
    							carousel = new PageCarousel(1400836, 0, false);
    							carousel.mode = 1;
    							carousel.flags |= 0x100000;
    							app.addEntity(carousel);
    						}
    						break;
    					}
    					}
    				}
    			}
    			}
    		}
    		break;
    	}
   		}
    	// Back key in the main menu, or in the language menu before any language is set, asks
    	// for confirmation in dialog 148, but only when splashTimer is 0.
    	if (((super.levelId == 737283) || ((super.levelId == 540768)&&(app.settings[28]==0)))&&(messageId == 4)&&eventId == 393216){
    		// The dialog is pushed only while splashTimer is 0; returning false skips Level's
    		// handling of this back key, while other events reach Level below.
    		if (app.splashTimer == 0) {	
        		DialogPanel dc = new DialogPanel(148, null, this);
                dc.addItemFromResource(144, 1);
                dc.addItemFromResource(143, 0);
            	app.addEntity(dc);
            	return false;
        	}
        }    	
    return super.handleEvent(sourceObj, messageId, param, eventId);
    }
    public void draw(Graphics g) {
    	super.draw(g);
        // The view offset is applied for the frame and undone after it, so later drawing is not
        // shifted.
        if (((WidgetPanel)this).useViewOffset) g.translate(GameCanvas.viewOffsetX, 0);
        // Without a cursor sprite, frame the selected item instead.
        if (target == null && selected != null) {
            // Bounds and size are shifted right 12 bits (divided by 4096); the frame starts one
            // unit up and left, so bounds[0] of 81920 gives x = 20 - 1 = 19.
            int x = (this.selected.bounds[0] >> 12) - 1;
            int y = (this.selected.bounds[1] >> 12) - 1;
            int w = (this.selected.width >> 12) + 1;
            int h = (this.selected.height >> 12) + 1;

            g.setColor(0xFFFF00);
            g.drawRect(x, y, w, h);
        }
        if (((WidgetPanel)this).useViewOffset) g.translate(-GameCanvas.viewOffsetX, 0);
    }
}
