/*
 * A full-screen MIDP canvas that sizes the game to the screen, turns key events into button bits
 * held in game.pendingInput, and hands painting to the game. keyPressed sets a bit and keyReleased
 * clears it, and each passes the whole mask to game.setFlags. mapKeyToButton picks the bit; for
 * one soft key it first releases the previously stored key. hideNotify pauses the game and
 * releases the held key before calling game.onHide. The key codes and offsets are static, so the
 * soft-key swap done in the constructor applies to all later mapping.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {

	private AppNHL2007 game;

	/**
	 * Left margin that centres a 208-pixel-wide area. It is clamped to 0 in the constructor.
	 */
	public static int hudOffsetX = 0;
	
	public static int yOffset;
	
	public Image backBuffer;
	
	public Graphics backGraphics;
	
	/**
	 * The constructor swaps these left and right codes when AppNHL2007.flipped is set.
	 */
	public static int leftSoftKey = -6;
	public static int altLeftSoftKey = 6;
	public static int rightSoftKey = -7;
	public static int altRightSoftKey = 7;
	
	/**
	 * Not clamped, so on screens narrower than viewWidth it goes negative; for example, width 128
	 * gives (128 - 176) >> 1 = -24.
	 */
	public static int viewOffsetX = 0;
	
	public static int viewWidth = 176;

	public static boolean paused;
	
	/**
	 * The last pressed key, or 0 when none is held. keyReleased ignores 0.
	 */
	public static int currentKeyCode = 0;

	public GameCanvas(AppNHL2007 game) {
		long startTime = System.currentTimeMillis();
		
		this.game = game;
		
        setFullScreenMode(true);
        
		// Read after setFullScreenMode so the size reflects the full-screen area.
		game.screenHeight = getHeight();
		game.screenWidth = getWidth();
		
		// Width 240 gives (240 - 208) >> 1 = 16. Width 176 gives -16, which the check below clamps
		// to 0.
		hudOffsetX = (game.screenWidth - 208) >> 1;
		
		viewOffsetX = (game.screenWidth - viewWidth) >> 1;
        
		if(hudOffsetX < 0)
			hudOffsetX = 0;
		
		// swap the left and right soft key codes
		if(AppNHL2007.flipped) {
			int tempInt = altLeftSoftKey;
			altLeftSoftKey = altRightSoftKey;
			altRightSoftKey = tempInt;
			
			tempInt = leftSoftKey;
			leftSoftKey = rightSoftKey;
			rightSoftKey = tempInt;
		}
	}

	public final void keyPressed(int keyCode) {
		// input is ignored before phase 4; the key is still stored so a later release or hide can
		// clear it
		if (game.currentPhase < 4) {
			currentKeyCode = keyCode;
			return;
		}

		int buttonFlag = mapKeyToButton(keyCode);
		// Stored after mapping, since a soft key releases the key stored before it.
		currentKeyCode = keyCode;
		
		// -999 marks an unmapped key, which leaves pendingInput unchanged.
		if (buttonFlag != -999) {
			game.pendingInput |= buttonFlag;
			
			try { 
				// setFlags gets the whole mask, not just the new bit. Exceptions are printed and
				// swallowed so key handling goes on.
				game.setFlags(game.pendingInput);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	public final void keyReleased(int keyCode) {
		// 0 means nothing is stored. This makes the release calls from hideNotify and
		// mapKeyToButton do nothing when no key is held.
		if(keyCode == 0)
			return;
			
		// Cleared before mapping, so a soft-key release that calls keyReleased(currentKeyCode)
		// again returns at once on 0.
		currentKeyCode = 0;
		
		int buttonFlag;
		
		if ((buttonFlag = mapKeyToButton(keyCode)) != -999) {
			game.pendingInput &= ~buttonFlag;
			
			try { 
				game.setFlags(game.pendingInput);
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
		
	// Returns the button bit for a key code, or -999 if the key is not mapped.
	public final int mapKeyToButton(int keyCode) {
		int buttonFlag = -999;
		
		// With flipped set, this soft key releases the key stored before it; without flipped, the
		// right soft key does.
		if(keyCode == altLeftSoftKey || keyCode == leftSoftKey) {
			buttonFlag = 262144;
			
			if(AppNHL2007.flipped)
				keyReleased(currentKeyCode);
			
		} else if(keyCode == altRightSoftKey || keyCode == rightSoftKey) {
			buttonFlag = 524288;
			
			if(!AppNHL2007.flipped)
				keyReleased(currentKeyCode);			
		} else	{
			// Digits 0-9 map to bits 1 through 512, pound to 1024 and star to 2048.
			switch (keyCode) {
			case Canvas.KEY_NUM0:
				buttonFlag = 1;
				break;
			case Canvas.KEY_NUM1:
				buttonFlag = 2;
				break;
			case Canvas.KEY_NUM2:
				buttonFlag = 4;
				break;
			case Canvas.KEY_NUM3:
				buttonFlag = 8;
				break;
			case Canvas.KEY_NUM4:
				buttonFlag = 16;
				break;
			case Canvas.KEY_NUM5:
				buttonFlag = 32;
				break;
			case Canvas.KEY_NUM6:
				buttonFlag = 64;
				break;
			case Canvas.KEY_NUM7:
				buttonFlag = 128;
				break;
			case Canvas.KEY_NUM8:
				buttonFlag = 256;
				break;
			case Canvas.KEY_NUM9:
				buttonFlag = 512;
				break;
			case Canvas.KEY_STAR:
				buttonFlag = 2048;
				break;
			case Canvas.KEY_POUND:
				buttonFlag = 1024;
				break;
				
		 	default:
		 		int gameAction;
		 		// Other keys fall back to game actions: FIRE 4096, LEFT 8192, RIGHT 16384, UP
		 		// 32768, DOWN 65536. Any other action stays -999.
		 		if ((gameAction = getGameAction(keyCode)) != 0) {
		 			switch (gameAction) {
					case Canvas.FIRE:
						buttonFlag = 4096;
						break;
					case (Canvas.UP):
						buttonFlag = 32768;
						break;
					case (Canvas.DOWN):
						buttonFlag = 65536;
						break;
					case (Canvas.LEFT):
						buttonFlag = 8192;
						break;
					case (Canvas.RIGHT):
						buttonFlag = 16384;
						break;
						}
					}
					break;
			}
 		}
		
		return buttonFlag;
	}

	/**
	 * A held key keeps its bit until release, so repeats add nothing.
	 */
	public final void keyRepeated(int keyCode) {
	}
	
	public final void hideNotify() {
		paused = true;
	
		keyReleased(currentKeyCode);
		
		game.onHide();
	}
	
	public final void showNotify() {
		paused = false;
	}		
	
	/**
	 * backBuffer and backGraphics must be set together. The game draws into the buffer, which is
	 * then copied at the top-left corner.
	 */
	public final void paint(Graphics g) {
		if(backGraphics == null) {
			game.paintScreen(g);
			return;
		}
		
		game.paintScreen(backGraphics);
		g.drawImage(backBuffer, 0, 0, g.TOP | g.LEFT);
	}	
	
}
