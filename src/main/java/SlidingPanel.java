/*
 * Shows a four-round playoff bracket as team-name slots inside a frame that scrolls sideways.
 * Level objects are registered through event 301 by their anchorX tag; each bracket slot is
 * placed, spread out by column, and its unscrolled x recorded. Event 0 must come after those
 * registrations, since it reads the frame and the first final-round slot to set the scroll limits.
 * Events 4, 5 and 7 start and stop scrolling, update moves and clamps scrollOffset, and
 * renderSlots draws every slot shifted by it, clipped to the frame.
 */
import javax.microedition.lcdui.Graphics;

public final class SlidingPanel extends Level
{

	private GameObject frame;

	private GameObject leftArrow, rightArrow;

	/**
	 * Fixed point with 12 fractional bits; kept between -scrollRange and maxScroll.
	 */
	private int scrollOffset;

	/**
	 * Holds the largest slot centre x during registration, which event 0 then turns into the left
	 * scroll limit.
	 */
	private int scrollRange;

	private int maxScroll;

	private int dragX = -1;

	private int dragY = -1;

	private TextArea dragItem;

	/**
	 * Indexed by round (0..3), matchup within the round (0..7) and side (0 or 1), mirroring
	 * league.bracket.
	 */
	private TextArea[][][] slots = new TextArea[4][8][2];

	/**
	 * Each slot's x after spreading and before scrolling.
	 */
	private int[][][] slotX = new int[4][8][2];

	public SlidingPanel()
	{
		super( 2728014 );
	}

	public final boolean handleEvent( GameObject sender, int event_id, Object event_param, int event_arg )
	{
		AppNHL2007 game = AppNHL2007.instance;

		switch( event_id )
		{
			// Clearing both bits first means at most one scroll direction is ever set.
			case 4:
				// 0x8000 scrolls one way, 0x4000 the other
				flags &= ~0xc000;
				if( event_arg == 16448 )
					flags |= 0x8000;
				else if( event_arg == 8208 )
					flags |= 0x4000;
				break;

			case 5:
			case 7:
				flags &= ~0xc000;
				break;

			case 0:
				// maxScroll is half the width left beside the frame: a 240-pixel screen and a
				// 200-pixel frame give 20 pixels. scrollRange becomes widest centre - frame width
				// + 3 × that margin.
				maxScroll = ( game.getScreenWidthFixed() - frame.width ) >> 1;
				scrollRange = scrollRange - frame.width + maxScroll * 3;
				// The drag item (the object tagged 110) is drawn centred over the end of the first
				// final-round slot, as the slots stand once spread, and at the tagged object's own y.
				dragX = slots[ 3 ][ 0 ][ 0 ].posX + slots[ 3 ][ 0 ][ 0 ].width;
				if( dragItem != null )
				{
					// Bit 2 is cleared so the level does not draw the item itself; renderSlots
					// sets it only while drawing.
					dragItem.flags &= ~2;

					if( game.league.pendingTeam != -1 )
						dragItem.setText( game.league.teams[ game.league.pendingTeam ].nameBytes, false );
				}
				// Starts at the left limit, where update hides the left arrow.
				scrollOffset = maxScroll;
				break;

			case 301:
				int id;
				GameObject obj = ( GameObject ) event_param;

				// Tags 11 to 88 are slots: the tens digit is column + 1, the units digit is row +
				// 1, and side is the tag's parity. For example, 35 gives column 2, row 4 and side
				// 1, so round 2, matchup 2; 62 gives column 5, so round 2 in the right half,
				// matchup 4.
				if( ( id = obj.anchorX ) >= 11 && id <= 88 )
				{
					TextArea slot;
					boolean dimmed = false;

					int column = ( id / 10 ) - 1;
					int row = ( ( id % 10 ) - 1 );
					int side = id & 1;

					int rightHalf, matchup, round;

					// columns past the middle mirror the first half of the bracket
					if( column > 3 )
					{
						// Column 7 maps back to round 0 and column 4 to round 3, with rightHalf recording
						// which half the column belongs to.
						round = 7 - column;
						rightHalf = 1;
					}
					else
					{
						round = column;
						rightHalf = 0;
					}

					// Earlier rounds put two rows in each matchup and number the right half's
					// matchups from 4; in the final, the half picks the side.
					if( round < 3 )
					{
						row /= 2;
						matchup = ( rightHalf << 2 ) + row;
					}
					else
					{
						row /= 2;
						matchup = row;
						side = rightHalf;
					}

					slot = ( TextArea ) obj;
					// Moves the slot right by column × (its width + 3 pixels).
					slot.setPosition( slot.posX + AppNHL2007.fixedMultiply( ( slot.width + ( 3 << 12 ) ), ( column << 12 ) ), slot.posY, slot.depth );
					scrollRange = AppNHL2007.maxInt( scrollRange, slot.posX + ( slot.width >> 1 ) );

					if( ( id = game.league.bracket[ round ][ matchup ][ side ] ) != -1 )
					{
						int opponent;
						if( ( opponent = game.league.bracket[ round ][ matchup ][ ( side ^ 1 ) ] ) != -1 )
						{
							if( round < 3 )
							{
								// A team is dimmed once its opponent appears anywhere in the next
								// round; in the final, once a pending team other than it is set.
								for( int i = 0; i < 8; i++ )
									dimmed |= ( game.league.bracket[ round + 1 ][ i ][ 0 ] == opponent || game.league.bracket[ round + 1 ][ i ][ 1 ] == opponent );
							}
							else
							{
								dimmed = game.league.pendingTeam != -1 && game.league.pendingTeam != id;
							}
						}

						slot.backgroundColor = ( dimmed ? 0xa0 : 0xff );
						slot.setText( game.league.teams[ id ].nameBytes, false );
						slot.alignment = 1;
					}
					else
					{
						// Empty places get this color and keep whatever text they had.
						slot.backgroundColor = 0xc00000;
					}

					slotX[ round ][ matchup ][ side ] = slot.posX;
					slots[ round ][ matchup ][ side ] = slot;
					slot.flags &= ~2;
				}
				else if( id == 110 )
				{
					dragX = obj.posX;
					dragY = obj.posY;

					dragItem = ( TextArea ) event_param;
					dragItem.flags &= ~2;

					dragItem.setFont( game.getActiveIndicator() );
				}
				else if( id == 120 )
					frame = ( GameObject ) event_param;
				else if( id == 130 )
					leftArrow = ( GameObject ) event_param;
				else if( id == 131 )
					rightArrow = ( GameObject ) event_param;
				else if( id == 1000 && game.settings[ 28 ] > 1 )
				{
					TextArea text = (TextArea)event_param;
					if( !text.hasLineWidths() && text.lineWidth > game.screenWidth )
					{
						text.letterSpacing = -1;
						text.layoutLines();
					}
				}

				break;
		}

		return super.handleEvent( sender, event_id, event_param, event_arg );
	}

	public final void update( int time )
	{
		boolean showLeft = true, showRight = true;

		// 50 pixels per second in fixed point: a time of 40 gives (2000 << 12) / 1000 = 8192,
		// which is 2 pixels.
		int step = ( ( time * 50 ) << 12 ) / 1000;

		if( ( flags & 0x8000 ) != 0 )
			scrollOffset -= step;
		else if( ( flags & 0x4000 ) != 0 )
			scrollOffset += step;

		// At either limit the offset is clamped and the arrow pointing that way is hidden by
		// clearing its bit 2.
		if( scrollOffset <= -scrollRange )
		{
			scrollOffset = -scrollRange;
			showRight = false;
		}

		if( scrollOffset >= maxScroll )
		{
			scrollOffset = maxScroll;
			showLeft = false;
		}

		if( leftArrow != null )
		{
			if( showLeft )
				leftArrow.flags |= 2;
			else
				leftArrow.flags &= ~2;
		}

		if( rightArrow != null )
		{
			if( showRight )
				rightArrow.flags |= 2;
			else
				rightArrow.flags &= ~2;
		}

		super.update( time );
	}

	public final void draw( Graphics g )
	{
		super.draw( g );

		// The view offset applies only around the slots and is undone afterwards.
		if( useViewOffset )
			g.translate( GameCanvas.viewOffsetX, 0 );

		renderSlots( g, scrollOffset );

		if( useViewOffset )
			g.translate( -GameCanvas.viewOffsetX, 0 );
	}

	/**
	 * The scrollOffset parameter places the slots, while the drag item uses the field; draw passes
	 * the field, so the two agree. The caller's clip is restored before the frame outline is
	 * drawn, so the outline is not clipped to the frame.
	 */
	public final void renderSlots( Graphics g, int scrollOffset )
	{
		TextArea slot = null;

		int clip_x, clip_y, clip_w, clip_h;

		int[] rect = frame.bounds;

		clip_x = g.getClipX();
		clip_y = g.getClipY();
		clip_w = g.getClipWidth();
		clip_h = g.getClipHeight();

		g.setClip( rect[ 0 ] >> 12, rect[ 1 ] >> 12, ( rect[ 2 ] - rect[ 0 ] ) >> 12, ( rect[ 3 ] - rect[ 1 ] ) >> 12 );

		// slots stay hidden and are only made visible while drawn here
		for( int i = 0; i < 4; i++ )
		{
			for( int j = 0; j < 8; j++ )
			{
				for( int k = 0; k < 2; k++ )
				{
					if( ( slot = slots[ i ][ j ][ k ] ) != null )
					{
						slot.setPosition( slotX[ i ][ j ][ k ] + scrollOffset, slot.posY, slot.depth );
						slot.flags |= 2;
						slot.draw( g );
						slot.flags &= ~2;
					}
				}
			}
		}
		if( dragItem != null && dragItem.textLength > 0 )
		{
			// Centred on dragX: its left edge is dragX + scroll - half its width.
			dragItem.setPosition( dragX + this.scrollOffset - ( dragItem.width >> 1 ), dragY, 0 );
			dragItem.flags |= 2;
			dragItem.draw( g );
			dragItem.flags &= ~2;
		}

		g.setClip( clip_x, clip_y, clip_w, clip_h );

		g.setColor( 0x0000FF );
		g.drawRect( rect[ 0 ] >> 12, rect[ 1 ] >> 12, ( rect[ 2 ] - rect[ 0 ] ) >> 12, ( ( rect[ 3 ] - rect[ 1 ] ) >> 12 ) );
	}
}
