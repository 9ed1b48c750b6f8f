/*
 * Keeps moving sprites inside a rectangular playing area and also loads and draws a tile map.
 * collidesWith is the entry point for a sprite: sensors get the first chance, then corner points
 * (attractToPoints via checkPoints), and only when no point handled the sprite does constrain
 * clamp it to boardBounds. start parses the map resource once per shared instance through the
 * app's attribute registry, and handleEvent releases it again when the last reference goes. draw
 * relies on tileShift, which start sets only for square cells of 8 to 128 pixels; otherwise
 * nothing is drawn.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileBarrier extends GameObject {

	/**
	 * Edges as left, top, right, bottom, compared in constrain against sprite.bounds in the same
	 * order.
	 */
	public int[] boardBounds = new int[4];
	public ChaseController[] sensors = new ChaseController[2];
	public int sensorCount;
	public int pointCount;
	/**
	 * Per point an x,y centre; only the first pointCount entries are read.
	 */
	public int[][] points = new int[4][2];	
	/**
	 * Per point, each axis value is compared against 425984 (x) or 851968 (y) to choose which side
	 * of the point counts as outside.
	 */
	public int[][] pointLimits = new int[4][2];
	public int sheetWidth;
	public int sheetHeight;
	public int cellWidth;
	public int cellHeight;
	public int tileLimit;
	public int layerCount;
	public int paletteSize;
	public int columns;
	public int rows;
	public byte[] tileIndices;
	public byte[] tileAttributes;
	public byte[] tileShades;
	public byte[] tileOverlays;
	public byte[] tileExtras;
	public int imageId;
	public int paletteId;
	public Image image;
	public int backgroundColor;
	/**
	 * Log2 of the square cell size; 0 makes draw skip the map.
	 */
	public int tileShift;

	public TileBarrier(int resourceId, int imageId, int paletteId)
	{
		type = 5;
		flags |= 10;

		backgroundColor = -1;
		this.imageId = imageId;
		index = resourceId;
		this.paletteId = paletteId;
	}

	/**
	 * For the puck, bounces off the crossed edge and pushes the puck back; any other sprite is
	 * shifted so a circle of its radius around its centre fits inside the bounds. Returns true
	 * whenever it moved the sprite.
	 */
	public final boolean constrain(GameObject obj)
	{
		Game game = (Game)layer;
		MovableSprite sprite = (MovableSprite)obj;

		int x = sprite.posX;
		int y = sprite.posY;
		int left = sprite.bounds[0],
		top = sprite.bounds[1],
		right = sprite.bounds[2],
		bottom = sprite.bounds[3];

		// Returns false when the sprite's box lies wholly inside boardBounds; only an overlap with an
		// edge is handled.
		if (boardBounds[0] <= left && right <= boardBounds[2] && boardBounds[1] <= top && bottom <= boardBounds[3])
			return false;

		if (sprite == game.puck)
		{
			int pushX = 0;
			int pushY = 0;

			if (boardBounds[0] > left || right > boardBounds[2])
			{
				// The velocity along the crossed axis is damped by fixedMultiply with 640 and then
				// reversed.
				sprite.velX = AppNHL2007.fixedMultiply(sprite.velX, 640);
				sprite.velX = -sprite.velX;

				int overlap;
				int margin;
				if (boardBounds[0] > left)
				{
					overlap = left - boardBounds[0];
					margin = -4096;
				}
				else
				{
					overlap = right - boardBounds[2];
					margin = 4096;
				}

				// overlap is negative at the left edge and positive at the right, and margin has
				// the same sign, so x - pushX always moves the puck back inward.
				pushX = AppNHL2007.fixedMultiply(4736, overlap) + margin;

				// For a fast horizontal step the vertical push keeps the stepX:stepY ratio, moving
				// the puck back along its path instead of only sideways.
				if (AppNHL2007.absValue(sprite.stepX) > 409600) {
					pushY = AppNHL2007.fixedMultiply(pushX, sprite.stepY);
					pushY = AppNHL2007.fixedDivide(pushY, sprite.stepX);
				} else {
					pushY = 0;
				}
			}

			if (boardBounds[1] > top || bottom > boardBounds[3])
			{
				sprite.velY = AppNHL2007.fixedMultiply(sprite.velY, 640);
				sprite.velY = -sprite.velY;

				int overlap;
				int margin;
				if (boardBounds[1] > top)
				{
					// The top and bottom use the centre minus or plus half the height instead of
					// bounds[1] and bounds[3].
					overlap = y - boardBounds[1];
					overlap -= sprite.height >> 1;
					margin = -4096;
				}
				else
				{
					overlap = y - boardBounds[3];
					overlap += sprite.height >> 1;
					margin = 4096;
				}

				pushY = AppNHL2007.fixedMultiply(4736, overlap) + margin;

				if (pushX != 0) {
					// A puck over a side edge too keeps the push computed for it above.
				} else if (AppNHL2007.absValue(sprite.stepY) > 409600) {
					pushX = AppNHL2007.fixedMultiply(pushY, sprite.stepX);
					pushX = AppNHL2007.fixedDivide(pushX, sprite.stepY);
				} else {
					pushX = 0;
				}
			}

			sprite.setPosition(x - pushX, y - pushY, sprite.depth);

			if ((sprite.flags & 0x1000) != 0)
				sprite.flags &= 0xffffefff;

			if (game.activeEvent != null && game.playState != 3)
				game.playState = 4;

			return true;
		}

		int offsetX = 0;
		int offsetY = 0;

		// Example: boundary 0, x 10, radius 16 gives offsetX 0 - (10 - 16) = 6, so x becomes 16
		// and the circle just touches the edge.
		if (boardBounds[0] > x - sprite.radius)
			offsetX = boardBounds[0] - (x - sprite.radius);
		else if (boardBounds[2] < x + sprite.radius)
			offsetX = boardBounds[2] - (x + sprite.radius);

		if (boardBounds[1] > y - sprite.radius)
			offsetY = boardBounds[1] - (y - sprite.radius);
		else if (boardBounds[3] < y + sprite.radius)
			offsetY = boardBounds[3] - (y + sprite.radius);

		sprite.setPosition(x + offsetX, y + offsetY, sprite.depth);

		return true;
	}

	public final boolean attractToPoints(GameObject obj)
	{
		for (int i = 0; i < pointCount; i++)
			if (isInPointRange(i, obj))
				return pullTowardPoint(i, (MovableSprite)obj);

		return false;
	}

	/**
	 * True only when the object lies past the point on both axes, on the side chosen by
	 * pointLimits, and its squared distance from the point exceeds 5308416, the squared radius
	 * also used by pullTowardPoint.
	 */
	public final boolean isInPointRange(int i, GameObject obj)
	{
		boolean flag = false;

		if (pointLimits[i][0] < 425984)
			flag = obj.posX < points[i][0];
		else
			flag = obj.posX > points[i][0];

		if (flag)
		{
			if (pointLimits[i][1] < 851968)
				flag = obj.posY < points[i][1];
			else
				flag = obj.posY > points[i][1];

			if (flag)
			{
				int dx = obj.posX - points[i][0];
				int dy = obj.posY - points[i][1];

				if (AppNHL2007.fixedMultiply(dx, dx) + AppNHL2007.fixedMultiply(dy, dy) - 5308416 <= 0)
					flag = false;
			}
		}

		return flag;
	}

	/**
	 * Moves the sprite back to where its last step crossed the circle of squared radius 5308416
	 * around point i, then bounces the puck or pushes a player. Returns false when the step is
	 * zero or misses the circle.
	 */
	public final boolean pullTowardPoint(int i, MovableSprite sprite)
	{
		int stepX = sprite.stepX;
		int stepY = sprite.stepY;
		int stepLengthSq = AppNHL2007.fixedMultiply(stepX, stepX) + AppNHL2007.fixedMultiply(stepY, stepY);

		if (stepLengthSq == 0)
		{
			// A short non-zero step can square to 0 in fixed point; scaling by 25 makes the length
			// measurable before giving up.
			if (stepX != 0 || stepY != 0)
			{
				stepX *= 25;
				stepY *= 25;
				stepLengthSq = AppNHL2007.fixedMultiply(stepX, stepX) + AppNHL2007.fixedMultiply(stepY, stepY);
			}

			if (stepLengthSq == 0)
				return false;
		}

		int startX = sprite.posX - stepX,
			startY = sprite.posY - stepY,
			relX = startX - points[i][0],
			relY = startY - points[i][1];

		// intersect the last step with the circle around the point
		int linear = AppNHL2007.fixedMultiply(stepX, relX) + AppNHL2007.fixedMultiply(stepY, relY) << 1;
		int constant = AppNHL2007.fixedMultiply(relX, relX) + AppNHL2007.fixedMultiply(relY, relY) - 5308416;
		int discriminant = AppNHL2007.fixedMultiply(linear, linear) - (AppNHL2007.fixedMultiply(stepLengthSq, constant) << 2);

		if (discriminant >= 0)
		{
			// Takes the larger root, where the step's line leaves the circle.
			int t = AppNHL2007.fixedDivide(-linear + AppNHL2007.integerSqrt(discriminant), stepLengthSq << 1);
			int hitX = AppNHL2007.fixedMultiply(t, stepX) + startX;
			int hitY = AppNHL2007.fixedMultiply(t, stepY) + startY;

			// Nudges the hit position one unit of 4096 on each axis toward 425984, 851968.
			if (hitX < 425984)
				hitX += 4096;
			else
				hitX -= 4096;

			if (hitY < 851968)
				hitY += 4096;
			else
				hitY -= 4096;

			sprite.setPosition(hitX, hitY, sprite.depth);

			if (sprite == ((Game)layer).puck)
			{
				int dx = points[i][0] - hitX;
				int dy = points[i][1] - hitY;

				// reflect the velocity on the line towards the point
				int cosTerm = AppNHL2007.fixedMultiply(dy, dy) - AppNHL2007.fixedMultiply(dx, dx);
				int negCosTerm = -cosTerm;
				int sinTerm = -(AppNHL2007.fixedMultiply(dx, dy) << 1);
				int distanceSq = AppNHL2007.fixedMultiply(dx, dx) + AppNHL2007.fixedMultiply(dy, dy);

				int reflectX = AppNHL2007.fixedMultiply(sprite.velX, cosTerm) + AppNHL2007.fixedMultiply(sprite.velY, sinTerm);
				int reflectY = AppNHL2007.fixedMultiply(sprite.velX, sinTerm) + AppNHL2007.fixedMultiply(sprite.velY, negCosTerm);
				reflectX = AppNHL2007.fixedDivide(reflectX, distanceSq);
				reflectY = AppNHL2007.fixedDivide(reflectY, distanceSq);

				int distance = AppNHL2007.integerSqrt(AppNHL2007.fixedPow(dx, 2) + AppNHL2007.fixedPow(dy, 2));
				int dirX = AppNHL2007.fixedDivide(dx, distance);
				int dirY = AppNHL2007.fixedDivide(dy, distance);

				int speed = AppNHL2007.integerSqrt(AppNHL2007.fixedPow(sprite.velX, 2) + AppNHL2007.fixedPow(sprite.velY, 2));
				// The extra push is proportional to the puck's speed and, being subtracted along
				// dirX, dirY, moves the velocity away from the point.
				int push = AppNHL2007.fixedMultiply(speed, 3456);

				sprite.velX = reflectX - AppNHL2007.fixedMultiply(dirX, push);
				sprite.velY = reflectY - AppNHL2007.fixedMultiply(dirY, push);

				if ((sprite.flags & 0x1000) != 0)
					sprite.flags &= 0xffffefff;
			}
			else
			{
				Player2 player = (Player2)sprite;

				int dx = points[i][0] - hitX;
				int dy = points[i][1] - hitY;

				// A hit farther than 147456 on either axis returns false, although the position
				// was already set above.
				if (AppNHL2007.absValue(dx) > 147456 || AppNHL2007.absValue(dy) > 147456)
					return false;

				// Scales the offset so that 147456 maps to 4096, before it is multiplied by the
				// player's formation acceleration.
				dx = AppNHL2007.fixedDivide(dx, 147456);
				dy = AppNHL2007.fixedDivide(dy, 147456);

				int strength = player.team.formation.acceleration[player.slotIndex];

				int pushX = AppNHL2007.fixedMultiply(strength, dx);
				int pushY = AppNHL2007.fixedMultiply(strength, dy);

				player.velX = 0;
				player.velY = 0;
				player.pushX += pushX;
				player.pushY += pushY;
			}

			return true;
		}

		return false;
	}

	/**
	 * Only the first colliding sensor handles the object.
	 */
	public final boolean handleSensors(GameObject obj)
	{
		for (int i = 0; i < sensorCount; i++)
			if (sensors[i].collidesWith(obj))
			{
				sensors[i].handleStep((MovableSprite)obj);
				return true;
			}

		return false;
	}

	public final boolean checkPoints(GameObject obj)
	{
		Game game = (Game)layer;

		if (attractToPoints(obj))
		{
			if (game.activeEvent != null && game.playState != 3)
				game.playState = 4;

			return true;
		}

		return false;
	}

	/**
	 * Objects other than the puck carrier are ignored unless flags 0x100 and 2 are both set.
	 * Returns constrain's result when no point handled the object, and false when a point did.
	 */
	public final boolean collidesWith(GameObject obj)
	{
		Game game = (Game)layer;
		MovableSprite sprite = (MovableSprite)obj;
		boolean flag = false;

		if (obj != game.puckCarrier && ((obj.flags & 0x100) == 0 || (obj.flags & 2) == 0))
			return false;

		if (handleSensors(obj))
			return true;

		if (obj.type == 4)
		{
			int shift = 0;
			int speedSq = AppNHL2007.fixedPow(sprite.stepX, 2);
			speedSq += AppNHL2007.fixedPow(sprite.stepY, 2);

			// faster objects are checked in more sub-steps
			if (speedSq < 262144)
			{
				shift = 0;
			}
			else if (speedSq < 1048576)
			{
				shift = 1;
			}
			else if (speedSq < 4194304)
			{
				shift = 2;
			}
			else
			{
				shift = 3;
			}

			int stepX = sprite.stepX,
				stepY = sprite.stepY;
			int partX = stepX >> shift,
				partY = stepY >> shift;

			if (shift == 0)
				flag = checkPoints(sprite);

			// Rewinds the full step, then replays it in equal parts so a fast object cannot skip
			// past a point's circle.
			sprite.setPosition(sprite.posX - stepX, sprite.posY - stepY, 0);

			int steps = 0;
			steps = 1;
			steps <<= shift;

			for (; steps > 0; steps--)
			{
				sprite.setPosition(sprite.posX + partX, sprite.posY + partY, 0);
				sprite.stepX = partX;
				sprite.stepY = partY;

				// After a point hit, update advances the sprite again and the remaining parts use
				// the new step, starting from the position one new step back.
				if (checkPoints(obj))
				{
					flag = true;
					sprite.update(game.frameTime * 1000 >> 12);
					stepX = sprite.stepX;
					stepY = sprite.stepY;
					partX = stepX >> shift;
					partY = stepY >> shift;
					sprite.setPosition(sprite.posX - sprite.stepX, sprite.posY - sprite.stepY, 0);
				}
			}

			if (!flag)
			{
				int restX = 0;
				int restY = 0;
				// Adds the low bits lost by >> shift.
				restX = stepX & (1 << shift) - 1;
				restY = stepY & (1 << shift) - 1;

				if (restX != 0 || restY != 0)
				{
					sprite.setPosition(sprite.posX + restX, sprite.posY + restY, 0);
					checkPoints(obj);
				}
			}
		}
		else
		{
			flag = checkPoints(obj);
		}

		if (!flag)
			return constrain(obj);

		return false;
	}

	/**
	 * The tile arrays and image are assigned, so the copy shares them with the source;
	 * boardBounds, points and sensors are not copied here.
	 */
	public final void copyFrom(GameObject obj)
	{
		TileBarrier source = (TileBarrier)obj;
		super.copyFrom(obj);
		tileShift = source.tileShift;
		sheetWidth = source.sheetWidth;
		sheetHeight = source.sheetHeight;
		cellWidth = source.cellWidth;
		cellHeight = source.cellHeight;
		tileLimit = source.tileLimit;
		layerCount = source.layerCount;
		paletteSize = source.paletteSize;
		columns = source.columns;
		rows = source.rows;
		tileIndices = source.tileIndices;
		tileAttributes = source.tileAttributes;
		tileShades = source.tileShades;
		tileOverlays = source.tileOverlays;
		tileExtras = source.tileExtras;
		image = source.image;
	}

	/**
	 * When mergeAttribute returns false, the resource is parsed and the instance is registered
	 * with addAttribute, even after a read error.
	 */
	public final int start(int i)
	{
		AppNHL2007 app = AppNHL2007.instance;

		// The file is parsed only when mergeAttribute returns false; otherwise the shared instance
		// is reused.
		if (!app.mergeAttribute(this))
		{
			InputStream is = AppNHL2007.openResource(index);

			try
			{
				int size = 0;
				// The size is a little-endian int that counts its own four bytes, hence the -4.
				size = is.read() & 0xff;
				size |= (is.read() & 0xff) << 8;
				size |= (is.read() & 0xff) << 16;
				size |= (is.read() & 0xff) << 24;
				size -= 4;
				byte[] buffer = new byte[size];
				new DataInputStream(is).readFully(buffer, 0, size);
				is.close();

				int value = 0;
				value = (buffer[0] & 0xff) + ((buffer[1] & 0xff) << 8);
				sheetWidth = value;

				value = (0xff & buffer[2]) + ((0xff & buffer[3]) << 8);
				sheetHeight = value;

				// The cell sizes are read as signed bytes.
				cellWidth = buffer[4];
				cellHeight = buffer[5];

				value = (0xff & buffer[8]) + ((0xff & buffer[9]) << 8);
				tileLimit = value;

				value = (0xff & buffer[10]) + ((0xff & buffer[11]) << 8);
				layerCount = value;

				// skip the zero-terminated name, padded to four bytes
				int nameLength = 0;

				while (buffer[20 + nameLength++] != 0) ;

				// For the name "AB" the loop leaves nameLength 3 including the terminator; with
				// this increment it is 4, so (4 + 3) & -4 gives offset 24, then 26 after the skip.
				nameLength++;

				int offset = 20 + (nameLength + 3 & -4);
				offset += 2;

				value = (0xff & buffer[offset]) + ((0xff & buffer[offset + 1]) << 8);
				offset += 2;
				paletteSize = value;

				value = (0xff & buffer[offset]) + ((0xff & buffer[offset + 1]) << 8);
				offset += 2;
				columns = value;

				value = (0xff & buffer[offset]) + ((0xff & buffer[offset + 1]) << 8);
				offset += 2;
				rows = value;

				offset += 12;

				int count = 0;
				count = columns * rows;
				tileIndices = new byte[count];
				System.arraycopy(buffer, offset, tileIndices, 0, count);
				offset += count;

				// Rounds offset up to a multiple of four, e.g. 50 becomes 52.
				offset += (offset + 3 & -4) - offset;

				count = columns * rows;
				tileAttributes = new byte[count];
				System.arraycopy(buffer, offset, tileAttributes, 0, count);
				offset += count;

				offset += (offset + 3 & -4) - offset;

				count = columns * rows;
				tileShades = new byte[count];
				System.arraycopy(buffer, offset, tileShades, 0, count);

				setPosition(0, 0, 0);
				// Pixel sizes shifted by 12 into the same units as posX and posY.
				setSize(columns * cellWidth << 12, rows * cellHeight << 12, 0);

				if (cellWidth == cellHeight)
					switch (cellWidth)
					{
					case 8:
						tileShift = 3;
						break;

					case 16:
						tileShift = 4;
						break;

					case 32:
						tileShift = 5;
						break;

					case 64:
						tileShift = 6;
						break;

					case 128:
						tileShift = 7;
						break;

					default:
						break;
					}

				if (imageId != -1)
					image = app.loadImage(imageId, paletteId);
			}
			catch (Exception exception)
			{
				exception.printStackTrace();
			}

			app.addAttribute(this);
		}

		return super.start(i);
	}

	/**
	 * Draws only the cells inside the clip rectangle; r0 and r1 bound columns, c0 and c1 bound
	 * rows.
	 */
	public final void draw(Graphics g)
	{
		int cx = g.getClipX(),
			cy = g.getClipY(),
			cw = g.getClipWidth(),
			ch = g.getClipHeight();

		if (tileShift != 0)
		{
			// Screen pixel position of the map's top-left corner, from its own and its layer's
			// position.
			int px = posX + super.layer.posX >> 12;
			int py = posY + super.layer.posY >> 12;
			int r0 = -px + cx >> tileShift;
			// Two extra cells cover partly visible tiles at both ends.
			int r1 = r0 + (cw >> tileShift) + 2;
			int c0 = -py + cy >> tileShift;
			int c1 = c0 + (ch >> tileShift) + 2;
			int mx = -px - (r0 << tileShift),
				my = -py - (c0 << tileShift);

			if (backgroundColor != -1)
			{
				g.setColor(backgroundColor);
				g.fillRect(cx, cy, cw, ch);
			}

			py = -my;

			if (c0 < 0)
			{
				py -= c0 << tileShift;
				c0 = 0;
			}

			if (r0 < 0)
			{
				mx += r0 << tileShift;
				r0 = 0;
			}

			if (c1 > rows)
				c1 = rows;

			if (r1 > columns)
				r1 = columns;

			for (int row = c0; row < c1; row++)
			{
				int rowStart = row * columns;

				for (int col = r0; col < r1; col++)
				{
					int width = 0;
					int drawX = 0;
					width = cellWidth;
					drawX = (col - r0 << tileShift) - mx;
					int tile = 0;
					// The low seven bits select the tile: 0 is empty, and tile n is the (n-1)th
					// cell-wide column of the image strip.
					tile = tileIndices[rowStart + col] & 0xff;

					if ((tile & 0x80) != 0)
						tile &= 0xffffff7f;

					if (tile != 0 && tile <= tileLimit)
					{
						tile--;
						int tx = tile << tileShift;

						// widen the drawn area over the following matching tiles
						for (int i = tile; col + 1 < r1; i--)
						{
							if (i != (tileIndices[rowStart + col + 1] & 0x7f) - 2)
								break;

							width += cellWidth;
							col++;
							i = tileIndices[rowStart + col];

							if ((i & 0x80) != 0)
								i &= 0xffffff7f;
						}

						// clipRect intersects with the current clip, so the full clip is restored
						// after every draw.
						g.clipRect(drawX, py, width, cellHeight);
						g.drawImage(image, drawX - tx, py, 0);
						g.setClip(cx, cy, cw, ch);
					}
				}

				py += cellHeight;
			}
		}

		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * For event 98765432, an object that owns itself and has one reference leaves the shared
	 * registry and releases its image before the event is passed to the superclass; other events
	 * are ignored and false is always returned.
	 */
	public final boolean handleEvent(GameObject sender, int i, Object obj, int j)
	{
		AppNHL2007 app = AppNHL2007.instance;

		switch (i)
		{
			case 98765432:
				if ((super.owner == this) && (refCount == 1))
				{
					app.removeAttribute(this);

					if (image != null)
					{
						app.releaseImage(image);
						image = null;
						System.gc();
					}
				}

				super.handleEvent(sender, i, obj, j);
				break;

			default:
				break;
		}

		return false;
	}

}
