public final class ScrollIndicator extends Level
{
	/** Text area whose content scrolls vertically. */
	private TextArea indicatorSprite;
	/** Text resource for the scrolling text. */
	private int textId;

	/** Text resource for the title. */
	private int titleId;
	/** Fractional part of the scroll step, in 1/4096 units. */
	private int fraction;

	/** Current scroll offset and the largest distance the text can scroll, in pixels. */
	private int scrollOffset, travelDistance;

	/** Arrow sprites shown while the text can scroll further. */
	private AnimatedSprite upButton, downButton;

	/**
	 * Creates a panel with scrolling text and a title, both given as text resource IDs.
	 */
	public ScrollIndicator(int textResource, int titleResource){
		super(442454);
		textId = textResource;
		titleId = titleResource;
		flags |= 0x2000;
		setFocusX(134);
	}

	public final boolean handleEvent(GameObject source, int msg, Object msgObj, int msgData){
		switch (msg) {
			case 5 :
				// Stop scrolling and drop the partial step.
				flags &= ~(0xc000);
				fraction = 0;
			//$FALL-THROUGH$
			case 0 :
			case 304 :
			break;
			case 4 :
				// Start scrolling in the direction of the pressed key.
				flags &= ~(0xc000);
				if (msgData == 65792) flags |= 0x4000;
				else if (msgData == 32772) flags |= 0x8000;
			break;
			case 301 : {
				GameObject obj = (GameObject) msgObj;
				if (obj.anchorX == 1){
					indicatorSprite = (TextArea) obj;
					indicatorSprite.setTextResource(textId);
					indicatorSprite.allocateArrays();
					// Height of all lines minus the visible height.
					travelDistance = indicatorSprite.lineCount * (indicatorSprite.font.height + 4096);
					travelDistance = (travelDistance - indicatorSprite.height) >> 12;
					if (travelDistance < 0) travelDistance = 0;
				}
				// Title text
				else if (obj.anchorX == 1000){
					AppNHL2007 appl = AppNHL2007.instance;
					TextArea title = (TextArea) msgObj;
					title.setTextResource(titleId);
					title.setFont(appl.getActiveIndicator());
					if (appl.settings[28] > 1){
						// Text is wider than the screen.
						if (!(title.hasLineWidths()) && title.lineWidth > appl.screenWidth){
							title.letterSpacing = -1;
							title.layoutLines();
						}
					}
				}
				else if (obj.anchorX == 5) upButton = (AnimatedSprite) obj;
				else if (obj.anchorX == 4) {
                                    downButton = (AnimatedSprite) obj;
                                    downButton.flags &= ~(2);
                                }
				if (obj.anchorX <= 5 && obj.anchorX >= 4){
					// With nothing to scroll, both arrows switch to mode 2.
					if (travelDistance == 0) ((AnimatedSprite) obj).setFrame(2);
				}
			}
			break;
			default :
				break;
		}
		return super.handleEvent(source, msg, msgObj, msgData);
	}

	public final void update(int delta){
		// Scroll at 50 pixels per second, in 1/4096 steps.
		int stepAmount = (delta * 50 << 12) / 1000 + fraction;
		if ((flags & 0x4000) != 0){
			scrollOffset -= stepAmount >> 12;
			fraction = stepAmount & 0xFFF;
			// Scrolling up stops at -travelDistance; the offset is never positive.
			if (scrollOffset <= -travelDistance){
				scrollOffset = -travelDistance;
				fraction = 0;
				flags &= ~(0xc000);
				upButton.flags &= (~2);
			}
			else downButton.flags |= 2;
			indicatorSprite.setPosition(0, scrollOffset);
		}
		else if ((flags & 0x8000) != 0){
			scrollOffset += stepAmount >> 12;
			fraction = stepAmount & 0xFFF;
			if (scrollOffset >= 0){
				scrollOffset = 0;
				fraction = 0;
				flags &= ~(0xc000);
				downButton.flags &= (~2);
			}
			else upButton.flags |= 2;
			indicatorSprite.setPosition(0, scrollOffset);
		}
	}
}
