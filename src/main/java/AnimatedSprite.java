/*
 * Loads a sprite animation from a PNG-style resource and plays it as a sequence of pieces, each
 * with its own image, size and offset. start reads the whole resource and walks its chunks. It
 * hands the animation chunk to loadFromBytes to build the frame tables, and turns each image-data
 * chunk into an Image through buildFrameImage, which wraps the chunk in a small PNG. setFrame,
 * setSubFrame, update and event 201 each turn the current frame and sub-frame into a piece index,
 * and from that piece set offsetLeft, offsetTop, width, height and bounds, which draw and
 * collidesWith then read. Copies made with copyFrom share the tables and images.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends GameObject
{
	/**
	 * Tables built by loadFromBytes: one piece-count byte per frame, one delay byte per frame, a
	 * two-byte big-endian first-piece index per frame, then for each piece a two-byte image index,
	 * width and height; the offset fields below mark where each table starts.
	 */
	public byte[] data;

	public short[] frameIndices;

	/**
	 * One slot per piece, indexed by a piece's image index rather than its piece number, so pieces
	 * with the same image index share one Image.
	 */
	public Image[] frames;

	public boolean looping;

	/**
	 * Replacement palette bytes from the lastIndex resource; start sets this back to null after
	 * each use.
	 */
	public byte[] extraData;

	public int animOffset, frameTableOffset, frameDelayOffset,
			imageIndexOffset, xOffsetTable, yOffsetTable, extraOffset,
			endOffset, extraSize;

	public int frameCount, layerCount;

	/**
	 * The piece shown is the current frame's first-piece entry plus subFrame.
	 */
	public int currentFrame, subFrame;

	/**
	 * frameDuration is 1000 divided by the frame's delay byte, or 0 when that byte is 0; update
	 * counts frameTimer down by the time it is given.
	 */
	public int frameTimer, frameDuration;

	public byte originX, originY;

	/**
	 * Signed per-piece pixel offsets, one row per layer; only row 0 is read for positioning.
	 */
	public byte[][] pieceX, pieceY;

	private int cellWidth, cellHeight;

	public AnimatedSprite( int index, int lastIndex, int flags )
	{
		this.index = index;
		this.lastIndex = lastIndex;

		setFlag( 66 );

		looping = true;
	}

	/**
	 * Parses the animation chunk at offset; chunkSize is not read. It must run before any
	 * image-data chunk is decoded, because it replaces frames with a fresh array of totalPieces
	 * empty slots.
	 */
	public final void loadFromBytes( byte[] p, int offset, int chunkSize )
	{
		int i, j, totalPieces = 0, layers;

		// Skips the chunk's length and type; header bytes 1 and 2 are the cell size in pixels, 3
		// the frame count, 4 the layer count, 5 and 6 the signed origin, and 0 and 7 are not read.
		offset += 8;

		cellWidth = p[ offset + 1 ] & 0xff;
		cellHeight = p[ offset + 2 ] & 0xff;
		j = p[ offset + 3 ] & 0xff;
		layers = p[ offset + 4 ] & 0xff;
		originX = p[ offset + 5 ];
		originY = p[ offset + 6 ];
		width = cellWidth << 12;
		height = cellHeight << 12;

		frameCount = j;
		layerCount = layers;

		// The piece counts are the first bytes after the 8-byte header, and their sum sizes every
		// per-piece table.
		for( i = 0; i < j; i++ )
			totalPieces += p[ i + offset + 8 ] & 0xff;

		offset += 8;

		// Counts, delays and first-piece indices take 4 bytes per frame, and the three two-byte
		// piece tables take 6 per piece. For 3 frames with 2, 1 and 1 pieces that is 12 + 24 = 36
		// bytes: delays at 3, frame table at 6, image indices at 12, widths at 20, heights at 28,
		// end at 36.
		data = new byte[ ( j << 2 ) + ( totalPieces * 3 << 1 ) ];

		System.arraycopy( p, offset, data, 0, data.length );

		animOffset = 0;

		frameDelayOffset = frameCount;

		frameTableOffset = frameDelayOffset + j;

		imageIndexOffset = frameTableOffset + ( j << 1 );

		xOffsetTable = imageIndexOffset + ( totalPieces << 1 );

		yOffsetTable = xOffsetTable + ( totalPieces << 1 );

		endOffset = yOffsetTable + ( totalPieces << 1 );

		offset += endOffset;

		// After the tables, each layer holds all pieces' x bytes followed by all their y bytes.
		if( layers != 0 )
		{
			pieceX = new byte[ layers ][ totalPieces ];
			pieceY = new byte[ layers ][ totalPieces ];

			for( i = 0; i < layers; i++ )
			{
				for( j = 0; j < totalPieces; j++ )
				{
					pieceX[ i ][ j ] = p[ offset + j ];
					pieceY[ i ][ j ] = p[ offset + j + totalPieces ];
				}
				offset += ( totalPieces << 1 );
			}
		}

		frames = new Image[ totalPieces ];

		setFrame( 0 );
	}

	/**
	 * Builds a PNG in m_buf from the prefix already there (signature plus the header chunks start
	 * has copied before m_offset), then the given image-data chunk and a closing IEND, and decodes
	 * it. i is the piece whose size goes into the header. Every call writes at the same m_offset,
	 * so all pieces reuse one prefix.
	 */
	public final Image buildFrameImage( byte[] m_buf, int m_offset, byte[] f_buf, int f_offset, int f_length, int i )
	{
		System.arraycopy( f_buf, f_offset, m_buf, m_offset, f_length );

		if( data != null )
		{
			// patch width and height of the IHDR chunk at the start of the buffer and refresh its CRC
			m_buf[ 0x10 ] = 0;
			// Header width and height are 32-bit big-endian, so the upper two bytes are zeroed and
			// the lower two come from piece i's width and height entries.
			m_buf[ 0x11 ] = 0;
			m_buf[ 0x12 ] = data[ xOffsetTable + ( i << 1 ) ];
			m_buf[ 0x13 ] = data[ xOffsetTable + ( i << 1 ) + 1 ];
			m_buf[ 0x14 ] = 0;
			m_buf[ 0x15 ] = 0;
			m_buf[ 0x16 ] = data[ yOffsetTable + ( i << 1 ) ];
			m_buf[ 0x17 ] = data[ yOffsetTable + ( i << 1 ) + 1 ];

			// The CRC covers the 4-byte chunk type at 12 and the 13 data bytes after it, 17 bytes
			// in all, and is stored big-endian right after them.
			i = AppNHL2007.computeCrc32( m_buf, 12, 17 );

			m_buf[ 0x1d ] = ( byte ) ( i >> 24 );
			m_buf[ 0x1e ] = ( byte ) ( i >> 16 );
			m_buf[ 0x1f ] = ( byte ) ( i >> 8 );
			m_buf[ 0x20 ] = ( byte ) ( i >> 0 );
		}

		// append an IEND chunk
		m_buf[ m_offset + f_length + 0 ] = 0;
		m_buf[ m_offset + f_length + 1 ] = 0;
		m_buf[ m_offset + f_length + 2 ] = 0;
		m_buf[ m_offset + f_length + 3 ] = 0;
		m_buf[ m_offset + f_length + 4 ] = 'I';
		m_buf[ m_offset + f_length + 5 ] = 'E';
		m_buf[ m_offset + f_length + 6 ] = 'N';
		m_buf[ m_offset + f_length + 7 ] = 'D';
		// These four bytes are the fixed CRC of an empty IEND chunk.
		m_buf[ m_offset + f_length + 8 ] = ( byte ) 174;
		m_buf[ m_offset + f_length + 9 ] = ( byte ) 66;
		m_buf[ m_offset + f_length + 10 ] = ( byte ) 96;
		m_buf[ m_offset + f_length + 11 ] = ( byte ) 130;

		// The buffer must hold the prefix, the chunk and 12 more bytes; in start it holds at most
		// 4096, and an overrun there lands in start's handler, which ends loading.
		return Image.createImage( m_buf, 0, m_offset + f_length + 12 );
	}

	/**
	 * Ignores any i not below frameCount. The delay byte is a rate: 10 gives 1000 / 10 = 100,
	 * while 0 gives 0, which makes update advance on every call. The duration is recomputed only
	 * when the rate differs from the current frame's or the duration is 0, since an equal rate
	 * gives the same value.
	 */
	public final void setFrame( int i )
	{
		int j;

		if( i < frameCount )
		{
			if( data[ frameDelayOffset + i ] == 0 )
				frameDuration = 0;
			else if( data[ frameDelayOffset + i ] != data[ frameDelayOffset + currentFrame ] || frameDuration == 0 )
				frameDuration = 1000 / data[ frameDelayOffset + i ];

			frameTimer = frameDuration;

			currentFrame = i;
			subFrame = 0;

			// The frame's first piece is a two-byte big-endian number; subFrame is 0 at this
			// point.
			i = ( ( data[ frameTableOffset + ( currentFrame << 1 ) ] & 0xff ) << 8 ) + ( data[ frameTableOffset + ( currentFrame << 1 ) + 1 ] & 0xff ) + subFrame;

			try
			{
				if( pieceX != null )
				{
					offsetLeft = pieceX[ 0 ][ i ] << 12;
					offsetTop = pieceY[ 0 ][ i ] << 12;
				}
				else
				{
					offsetLeft = 0;
					offsetTop = 0;
				}
			}
			catch( Exception e )
			{}

			j = ( ( data[ xOffsetTable + ( i << 1 ) ] & 0xff ) << 8 ) | ( data[ xOffsetTable + ( i << 1 ) + 1 ] & 0xff );
			this.width = j << 12;

			j = ( ( data[ yOffsetTable + ( i << 1 ) ] & 0xff ) << 8 ) | ( data[ yOffsetTable + ( i << 1 ) + 1 ] & 0xff );
			this.height = j << 12;

			// bounds holds left, top, right and bottom in fixed point, with the piece offset
			// moving the box up and left from posX and posY.
			bounds[ 0 ] = posX - offsetLeft;
			bounds[ 2 ] = bounds[ 0 ] + width;

			bounds[ 1 ] = posY - offsetTop;
			bounds[ 3 ] = bounds[ 1 ] + height;

			// 0x40 keeps the animation running; a single-frame animation stops it
			setFlag( 64 );

			if( looping )
			{
				if( data[ animOffset + currentFrame ] == 1 )
					flags &= ~0x40;
			}
		}
	}

	/**
	 * Shows piece i of the current frame without touching timers or flags; i is not checked
	 * against the frame's piece count.
	 */
	public final void setSubFrame( int i )
	{
		int j;

		subFrame = i;

		i = ( ( ( data[ frameTableOffset + ( currentFrame << 1 ) ] & 0xff ) << 8 ) | ( data[ frameTableOffset + ( currentFrame << 1 ) + 1 ] & 0xff ) ) + subFrame;

		if( pieceX != null )
		{
			offsetLeft = pieceX[ 0 ][ i ] << 12;
			offsetTop = pieceY[ 0 ][ i ] << 12;
		}
		else
		{
			offsetLeft = 0;
			offsetTop = 0;
		}

		j = ( ( data[ xOffsetTable + ( i << 1 ) ] & 0xff ) << 8 ) | ( data[ xOffsetTable + ( i << 1 ) + 1 ] & 0xff );
		this.width = j << 12;

		j = ( ( data[ yOffsetTable + ( i << 1 ) ] & 0xff ) << 8 ) | ( data[ yOffsetTable + ( i << 1 ) + 1 ] & 0xff );
		this.height = j << 12;

		bounds[ 0 ] = posX - offsetLeft;
		bounds[ 2 ] = bounds[ 0 ] + width;

		bounds[ 1 ] = posY - offsetTop;
		bounds[ 3 ] = bounds[ 1 ] + height;
	}

	/**
	 * update wraps subFrame when it reaches this count.
	 */
	public final int getSubFrameCount()
	{
		return data[ animOffset + currentFrame ];
	}

	/**
	 * Returns the whole-pixel value that setFrame shifts into width, for piece frame-start +
	 * offset; getYOffset does the same with the height table.
	 */
	public final int getXOffset( int frame, int offset )
	{
		int i = ( ( data[ frameTableOffset + ( frame << 1 ) ] & 0xff ) << 8 ) + ( data[ frameTableOffset + ( frame << 1 ) + 1 ] & 0xff ) + offset;

		return ( ( data[ xOffsetTable + ( i << 1 ) ] & 0xff ) << 8 ) | ( data[ xOffsetTable + ( i << 1 ) + 1 ] & 0xff );
	}

	public final int getYOffset( int frame, int offset )
	{
		int i = ( ( data[ frameTableOffset + ( frame << 1 ) ] & 0xff ) << 8 ) + ( data[ frameTableOffset + ( frame << 1 ) + 1 ] & 0xff ) + offset;

		return ( ( data[ yOffsetTable + ( i << 1 ) ] & 0xff ) << 8 ) | ( data[ yOffsetTable + ( i << 1 ) + 1 ] & 0xff );
	}

	/**
	 * o must be an AnimatedSprite or the cast throws. The tables and frames array are shared with
	 * o rather than copied, and pieceX and pieceY get new outer arrays whose rows are still o's.
	 */
	public final void copyFrom( GameObject o )
	{
		int i;

		AnimatedSprite to = ( AnimatedSprite ) o;

		super.copyFrom( o );

		data = to.data;
		frameIndices = to.frameIndices;
		currentFrame = to.currentFrame;
		subFrame = to.subFrame;
		frameTimer = to.frameTimer;
		frameDuration = to.frameDuration;

		frameCount = to.frameCount;

		cellWidth = to.cellWidth;
		cellHeight = to.cellHeight;

		frames = to.frames;

		animOffset = to.animOffset;
		frameTableOffset = to.frameTableOffset;
		frameDelayOffset = to.frameDelayOffset;
		imageIndexOffset = to.imageIndexOffset;
		xOffsetTable = to.xOffsetTable;
		yOffsetTable = to.yOffsetTable;
		extraOffset = to.extraOffset;
		endOffset = to.endOffset;
		extraSize = to.extraSize;

		layerCount = to.layerCount;

		if( to.pieceX != null )
		{
			pieceX = new byte[ to.pieceX.length ][];
			pieceY = new byte[ to.pieceY.length ][];

			for( i = 0; i < to.pieceX.length; i++ )
			{
				pieceX[ i ] = to.pieceX[ i ];
				pieceY[ i ] = to.pieceY[ i ];
			}
		}
	}

	/**
	 * Handles only events 201 and 98765432 and always returns false.
	 */
	public boolean handleEvent( GameObject sender, int event_id, Object event_param, int event_arg )
	{
		int piece;
		AppNHL2007 app;

		switch( event_id )
		{
			case 201:
				// When update sends this at the last piece, subtracting count - 1 returns subFrame
				// to 0; with 3 pieces, 2 - 2 = 0. The animation loops within the frame rather than
				// moving to the next one.
				subFrame -= data[ animOffset + currentFrame ] - 1;

				piece = ( ( data[ frameTableOffset + ( currentFrame << 1 ) ] & 0xff ) << 8 ) + ( data[ frameTableOffset + ( currentFrame << 1 ) + 1 ] & 0xff ) + subFrame;

				if( pieceX != null )
				{
					offsetLeft = pieceX[ 0 ][ piece ] << 12;
					offsetTop = pieceY[ 0 ][ piece ] << 12;
				}
				else
				{
					offsetLeft = 0;
					offsetTop = 0;
				}

				width = ( ( ( data[ xOffsetTable + ( piece << 1 ) ] & 0xff ) << 8 ) | ( data[ xOffsetTable + ( piece << 1 ) + 1 ] & 0xff ) ) << 12;
				height = ( ( ( data[ yOffsetTable + ( piece << 1 ) ] & 0xff ) << 8 ) | ( data[ yOffsetTable + ( piece << 1 ) + 1 ] & 0xff ) ) << 12;

				bounds[ 0 ] = posX - offsetLeft;
				bounds[ 2 ] = bounds[ 0 ] + width;

				bounds[ 1 ] = posY - offsetTop;
				bounds[ 3 ] = bounds[ 1 ] + height;

				break;

			case 98765432:

				// copyFrom shares the images, so they are released only when this sprite is its
				// own owner and refCount is 1.
				if( owner == this && refCount == 1 )
				{
					app = AppNHL2007.instance;

					app.removeAttribute( this );

					if( frames != null )
					{
						for( int a = 0; a < frames.length; a++ )
						{
							if( frames[ a ] != null )
							{
								app.releaseImage( frames[ a ] );
								frames[ a ] = null;
							}
						}
					}
				}

				super.handleEvent( sender, event_id, event_param, event_arg );
				break;

			default:
				break;
		}

		return false;
	}

	/**
	 * Runs only while flag 0x40 is set and index is not negative. The timer is reset to the full
	 * duration, so overshoot is dropped: with a duration of 100 and steps of 30, it reads 70, 40,
	 * 10, then -20, and the piece advances on the fourth call.
	 */
	public void update( int time )
	{
		int piece;

		if( ( flags & 0x40 ) != 0 && index >= 0 )
		{
			frameTimer -= time;
			if( frameTimer <= 0 )
			{
				frameTimer = frameDuration;

				if( subFrame + 1 >= data[ animOffset + currentFrame ] )
					handleEvent( this, 201, null, currentFrame );
				else
				{
					subFrame++;

					piece = ( ( data[ frameTableOffset + ( currentFrame << 1 ) ] & 0xff ) << 8 ) + ( data[ frameTableOffset + ( currentFrame << 1 ) + 1 ] & 0xff ) + subFrame;

					if( pieceX != null )
					{
						offsetLeft = pieceX[ 0 ][ piece ] << 12;
						offsetTop = pieceY[ 0 ][ piece ] << 12;
					}
					else
					{
						offsetLeft = 0;
						offsetTop = 0;
					}

					width = ( ( ( data[ xOffsetTable + ( piece << 1 ) ] & 0xff ) << 8 ) | ( data[ xOffsetTable + ( piece << 1 ) + 1 ] & 0xff ) ) << 12;
					height = ( ( ( data[ yOffsetTable + ( piece << 1 ) ] & 0xff ) << 8 ) | ( data[ yOffsetTable + ( piece << 1 ) + 1 ] & 0xff ) ) << 12;

					bounds[ 0 ] = posX - offsetLeft;
					bounds[ 2 ] = bounds[ 0 ] + width;

					bounds[ 1 ] = posY - offsetTop;
					bounds[ 3 ] = bounds[ 1 ] + height;
				}
			}
		}
	}

	/**
	 * Loads the resource only when index is not -1 and mergeAttribute returns false. Any exception
	 * while reading or decoding is swallowed, the attribute is still added, and the sprite keeps
	 * whatever it built so far.
	 */
	public int start( int arg )
	{
		try
		{
			if( index != -1 )
			{
				AppNHL2007 game = AppNHL2007.instance;
				if( !game.mergeAttribute( this ) )
				{
					InputStream in;

					int writePos, m, f, readPos, nextChunk, h;

					// Bits 12 and up of index give the resource's byte count; the image buffer is
					// that count capped at 4096.
					int total = index & 0xfffff000;
					total >>= 12;

					int chunkSize = 4096;

					if( total < chunkSize )
						chunkSize = total;

					byte[] dataBlock = new byte[ total ];
					byte[] imgBlock = new byte[ chunkSize ];

					// writePos is the write position in imgBlock, past the 8-byte signature; readPos is the
					// read position past the file's own signature.
					writePos = 8;
					m = 0;
					f = 0;
					readPos = 8;
					nextChunk = 0;
					h = 0;

					try
					{
						// PNG signature
						imgBlock[ 0 ] = ( byte ) 0x89;
						imgBlock[ 1 ] = 0x50;
						imgBlock[ 2 ] = 0x4E;
						imgBlock[ 3 ] = 0x47;
						imgBlock[ 4 ] = 0x0D;
						imgBlock[ 5 ] = 0x0A;
						imgBlock[ 6 ] = 0x1A;
						imgBlock[ 7 ] = 0x0A;

						if( ( in = AppNHL2007.openResource( index ) ) != null )
						{
							// A single read may return less than asked, so reads go on until the
							// data is whole or the stream ends.
							for( m = 0; m < total && ( f = in.read( dataBlock, m, total - m ) ) > 0; m += f );
							total = m;
							in.close();

							System.gc();

							// Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte
							// CRC, hence length + 12.
							while( readPos != total )
							{
								chunkSize = ( ( dataBlock[ readPos ] & 0xff ) << 24 ) | ( ( dataBlock[ readPos + 1 ] & 0xff ) << 16 ) | ( ( dataBlock[ readPos + 2 ] & 0xff ) << 8 ) | ( dataBlock[ readPos + 3 ] & 0xff );

								chunkSize += 12;

								nextChunk = readPos + chunkSize;

								switch( ( ( ( dataBlock[ readPos + 4 ] & 0xff ) << 24 ) | ( ( dataBlock[ readPos + 5 ] & 0xff ) << 16 ) | ( ( dataBlock[ readPos + 6 ] & 0xff ) << 8 ) | ( dataBlock[ readPos + 7 ] & 0xff ) ) )
								{
									// An image-data (IDAT) chunk. With several slots, it becomes
									// the image of the first piece whose slot is empty and whose
									// width is not 0, sized to that piece; with one slot, the
									// whole resource is decoded as is.
									case 0x49444154:

										if( frames == null )
											frames = new Image[ 1 ];

										if( frames.length > 1 )
										{
											for( h = 0, m = 0; h < frames.length; h++ )
											{
												m = ( ( data[ imageIndexOffset + ( h << 1 ) ] & 0xff ) << 8 ) | ( data[ imageIndexOffset + ( h << 1 ) + 1 ] & 0xff );

												f = ( ( data[ xOffsetTable + ( h << 1 ) ] & 0xff ) << 8 ) | ( data[ xOffsetTable + ( h << 1 ) + 1 ] & 0xff );

												if( frames[ m ] == null && f != 0 )
													break;
											}

											// writePos is not advanced, so the next image-data
											// chunk overwrites this one and reuses the same
											// prefix.
											frames[ m ] = buildFrameImage( imgBlock, writePos, dataBlock, readPos, chunkSize, h );
										}
										else
										{
											if( index != 1888289 )
												frames[ 0 ] = Image.createImage( dataBlock, 0, total );
										}

										System.gc();

										break;

									// The 60 companion bytes are copied from readPos over the
									// chunk's length and type fields as well as its data, while
									// chunkSize keeps the original chunk's size.
									case 0x504c5445:

										// the palette may be replaced from the companion resource
										if( lastIndex != -1 && extraData == null )
										{
											if( ( in = AppNHL2007.openResource( lastIndex ) ) != null )
											{
												extraData = new byte[ 60 ];

												try
												{
													for( m = 0; m < 60 && ( f = in.read( extraData, m, 60 - m ) ) > 0; m += f );
													in.close();
												}
												catch( Exception ex )
												{}
											}
										}

										if( extraData != null )
											System.arraycopy( extraData, 0, dataBlock, readPos, extraData.length );

										// Cleared so that a later palette chunk reads the
										// companion resource again.
										extraData = null;

										System.gc();

										// falls through to copy the chunk

									default:

										// Every other chunk, the palette included, is added to the
										// prefix that each frame image is built on.
										System.arraycopy( dataBlock, readPos, imgBlock, writePos, chunkSize );

										writePos += chunkSize;

										break;

									case 0x6d414e4d:

										// The animation chunk is parsed but not copied into the
										// prefix.
										loadFromBytes( dataBlock, readPos, chunkSize );

										break;
								}

								readPos = nextChunk;

							}
						}
					}
					catch( Exception e )
					{}

					game.addAttribute( this );

					System.gc();
				}
			}
			return super.start( arg );
		}
		finally
		{}
	}

	/**
	 * Draws the current piece's image at the top-left of bounds in pixels, moved by the parent
	 * layer's position, over the backdrop drawn first; an anchor of 0 means top-left.
	 */
	public void draw( Graphics g )
	{
		int piece, x, y, m, f, imageIndex;

		Image image;

		if( index < 0 )
			return;

		if( data == null )
			return;

		GameObject parent = layer;

		piece = ( ( data[ frameTableOffset + ( currentFrame << 1 ) ] & 0xff ) << 8 ) + ( data[ frameTableOffset + ( currentFrame << 1 ) + 1 ] & 0xff ) + subFrame;

		m = 0;
		f = 0;

		x = bounds[ 0 ] >> 12;
		y = bounds[ 1 ] >> 12;

		if( parent != null )
		{
			x += parent.posX >> 12;
			y += parent.posY >> 12;
		}

		imageIndex = imageIndexOffset + ( piece << 1 );

		imageIndex = ( ( data[ imageIndex ] & 0xff ) << 8 ) + ( data[ imageIndex + 1 ] & 0xff );

		image = frames[ imageIndex ];

		drawBackdrop( g );

		if( image != null && index != 1888289 )
			g.drawImage( image, x, y, 0 );
	}

	/**
	 * For two indices, paints a full-width striped band from y = 1. The x translation is undone
	 * first so the band starts at screen x 0, then put back.
	 */
	public final void drawBackdrop( Graphics g )
	{
		AppNHL2007 a;

		int sa, sb, oldTranslateX;

		if( index == 1888289 )
		{
			a = AppNHL2007.instance;

			sa = a.screenWidth;
			sb = a.screenHeight;

			oldTranslateX = g.getTranslateX();

			g.translate( -oldTranslateX, 0 );

			g.setClip( 0, 1, sa, sb );

			g.setColor( 0 );
			g.fillRect( 0, 1, sa, 32 );

			g.setColor( 0xFFFFFF );
			g.fillRect( 0, 1, sa, 3 );
			g.fillRect( 0, 28, sa, 3 );

			g.setColor( 0x074260 );
			g.fillRect( 0, 6, sa, 22 );

			g.setColor( 0x4C778C );
			g.fillRect( 0, 5, sa, 1 );

			g.setColor( 0x052C40 );
			g.fillRect( 0, 26, sa, 1 );

			g.setColor( 0xBFBFBF );
			g.fillRect( 0, 30, sa, 1 );

			g.translate( oldTranslateX, 0 );
		}

		if( index == 9433119 )
		{
			a = AppNHL2007.instance;

			sa = a.screenWidth;
			sb = a.screenHeight;

			oldTranslateX = g.getTranslateX();

			g.translate( -oldTranslateX, 0 );

			g.setClip( 0, 1, sa, sb );

			g.setColor( 0 );
			g.fillRect( 0, 1, sa, 41 );

			g.setColor( 0x7B8A94 );
			g.fillRect( 0, 1, sa, 1 );
			g.fillRect( 0, 40, sa, 1 );

			g.setColor( 0x08597B );
			g.fillRect( 0, 2, sa, 35 );

			g.setColor( 0x07425F );
			g.fillRect( 0, 37, sa, 1 );

			g.setColor( 0xFFFFFF );
			g.fillRect( 0, 39, sa, 1 );

			g.translate( oldTranslateX, 0 );
		}
	}

	/**
	 * Touching edges count as a hit: tops 0 and 10 with bottoms 10 and 20 give a max of 10, not
	 * above the min of 10, so the boxes collide if their x ranges also meet.
	 */
	public boolean collidesWith( GameObject o )
	{
		int[] otherBounds = o.bounds;

		if( AppNHL2007.maxInt( bounds[ 1 ], otherBounds[ 1 ] ) > AppNHL2007.minInt( bounds[ 3 ], otherBounds[ 3 ] ) || AppNHL2007.maxInt( bounds[ 0 ], otherBounds[ 0 ] ) > AppNHL2007.minInt( bounds[ 2 ], otherBounds[ 2 ] ) )
			return false;

		return true;
	}
}
