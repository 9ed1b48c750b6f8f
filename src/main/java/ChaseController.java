/**
 * Keeps a moving sprite from passing through a rectangular area given by bounds, with special
 * handling for the game's puck. For the puck, collidesWith sweeps the last step and runs
 * findBestSide to find which edge it crossed and where. handleStep then either calls follow or
 * pushes the sprite back out with moveTarget. follow repeats the bounce until the remaining step
 * no longer reaches another edge, so one step can bounce off two edges at a corner. offset,
 * exitSide and lastSide carry the crossing point and edge between these calls, and game.limits is
 * shared scratch space with the Game.
 */
public final class ChaseController
  extends AnimatedSprite
{
	/**
	 * Crossing point found by findBestSide: only indexes 0 (x) and 1 (y) are written.
	 */
	public int[] offset = new int[3];
	/**
	 * Edge crossed on the last search: 0 left, 1 top, 2 right, 3 bottom, or -1 when none was
	 * found.
	 */
	public int exitSide;
	/**
	 * Edge excluded from the next search, so a bounce is not detected again on the edge it just
	 * left; it is reset to -1 once follow ends or a search finds nothing.
	 */
	public int lastSide;
	/**
	 * Chooses which horizontal edge stays open to an object with flag 32768: top when set, bottom
	 * when clear.
	 */
	public boolean flipped;

	public ChaseController(int sprite)
	{
		super(sprite,-1,-1);
		// Clears flag bits 8, 64 and 512 and sets 1024; -585 is the complement of 584 = 512 + 64 +
		// 8.
		flags &= -585;
		flags |= 1024;
		type = 3;
		lastSide = -1;
	}

	// Finds the edge of the bounds crossed by the object's last step that lies closest to its previous position
	public final int findBestSide(MovableSprite object)
	{
		Game game = (Game)layer;
		exitSide = -1;
		int bestSide = -1;

		int startX = object.posX;
		int startY = object.posY;

		// Only objects with flag 2 are tested, so for others exitSide stays -1 and the method
		// returns -1.
		if ((object.flags & 2) != 0)
		{
			int objectX = startX;
			int objectY = startY;
			// backX/backY undo the step, so objectX + backX is the previous position and objectX -
			// backX lies one step further along the same line.
			int backX = -object.stepX;
			int backY = -object.stepY;
			int bestDist = Integer.MAX_VALUE;
			for (int side = 0; side < 4; side++)
				if (side != lastSide)
				{
					int x1 = objectX;
					int y1 = objectY;
					int x2 = objectX - backX;
					int y2 = objectY - backY;
					int ex = 0;
					int ey = 0;
					int sx = 0;
					int sy = 0;
					// Each side is a segment of the bounds rectangle: 0 and 2 are vertical at x =
					// bounds[0] or bounds[2], and 1 and 3 are horizontal at y = bounds[1] or
					// bounds[3].
					if (side == 0)
						sx = ex = bounds[0];
					else if (side == 2)
						sx = ex = bounds[2];
					else if (side == 1)
					{
						// With flag 32768 on the object, only one horizontal edge is tested: the
						// top when flipped, the bottom otherwise.
						if ((flipped) || ((object.flags & 32768) == 0))
							sy = ey = bounds[1];
						else
							continue;
					}
					else if (side == 3)
					{
					    if ((flipped) && ((object.flags & 32768) != 0)) continue;
						sy = ey = bounds[3];
					}
					// Gives the segment its full length along the other axis, so (sx, sy) to (ex,
					// ey) runs corner to corner.
					if ((side == 0) || (side == 2))
					{
						sy = bounds[1];
						ey = bounds[3];
					}
					else
					{
						sx = bounds[0];
						ex = bounds[2];
					}

					// line through the step and line through the edge, intersected
					int lineA = y2 - y1;
					int lineB = x1 - x2;
					int lineC = AppNHL2007.fixedMultiply(x2, y1) - AppNHL2007.fixedMultiply(x1, y2);
					int edgeA = ey - sy;
					int edgeB = sx - ex;
					int edgeC = AppNHL2007.fixedMultiply(ex, sy) - AppNHL2007.fixedMultiply(sx, ey);
					// Both lines are in the form A·x + B·y + C = 0 and are solved by Cramer's
					// rule; a zero determinant means they are parallel, as with a purely vertical
					// step against a vertical edge, so that side is skipped.
					int det = AppNHL2007.fixedMultiply(lineA, edgeB) - AppNHL2007.fixedMultiply(edgeA, lineB);
					if (det != 0)
					{
						int x = AppNHL2007.fixedDivide(AppNHL2007.fixedMultiply(lineB, edgeC) - AppNHL2007.fixedMultiply(edgeB, lineC), det);
						int y = AppNHL2007.fixedDivide(AppNHL2007.fixedMultiply(edgeA, lineC) - AppNHL2007.fixedMultiply(lineA, edgeC), det);

						// The intersection must lie on the edge segment, but the step line is
						// unbounded. Example in plain units: bounds 0..100, object at (50,110)
						// after a step of (0,20). The top edge meets at (50,0), 90 from the
						// previous point (50,90), and the bottom edge at (50,100), only 10 away,
						// so side 3 wins.
						if ((sx <= x) && (ex >= x) && (sy <= y) && (ey >= y))
						{
							// Squared distance from the previous position; squaring avoids a
							// square root and keeps the order of the comparison.
							int distX = x - (objectX + backX);
							int distY = y - (objectY + backY);
							int dist = AppNHL2007.fixedMultiply(distX, distX) + AppNHL2007.fixedMultiply(distY, distY);
							if (dist < bestDist)
							{
								bestDist = dist;
								bestSide = side;
								offset[0] = x;
								offset[1] = y;
								exitSide = bestSide;
							}
						}
					}
				}
		}
		// After a hit, when the puck has flag 32768, the crossing point is moved 24576 inward from
		// the chosen edge; this applies even when the object tested is not the puck.
		if (bestSide == -1)
			lastSide = -1;
		else if ((game.puck.flags & 32768) != 0)
			if (bestSide == 0)
				offset[0] += 24576;
			else if (bestSide == 2)
				offset[0] -= 24576;
			else if (bestSide == 1)
				offset[1] += 24576;
			else
				offset[1] -= 24576;
		return bestSide;
	}

	public final void follow()
	{
		Game game = (Game)layer;
		MovableSprite puck = game.puck;
		int tx;
		int ty;
		boolean onSide = false;

		// tx/ty measure from the crossing point to the puck; the loop runs while the step along
		// the crossed edge's axis is longer than that distance, that is while the crossing still
		// lies inside the step.
		findBestSide(puck);
		tx = puck.posX - offset[0];
		ty = puck.posY - offset[1];
		// When exitSide is -1, both conditions are false and the loop stops.
		while(((exitSide == 0) || (exitSide == 2)) && (AppNHL2007.absValue(puck.stepX) > AppNHL2007.absValue(tx)) || ((((exitSide == 1) || (exitSide == 3)) && (AppNHL2007.absValue(puck.stepY) > AppNHL2007.absValue(ty)))))
		{
			onSide = true;
			moveTarget(puck);
			// The step is replaced by the part left after the crossing, so the next search only
			// looks along the rest of the movement.
			puck.stepX = puck.posX - offset[0];
			puck.stepY = puck.posY - offset[1];
			lastSide = exitSide;
			findBestSide(puck);
			tx = puck.posX - offset[0];
			ty = puck.posY - offset[1];
		}
		// After any bounce, game.limits becomes the bounds shrunk by 24576 on each side,
		// overwriting the swept box collidesWith stored there.
		if (onSide)
		{
			game.limits[1] = bounds[1] + 24576;
			game.limits[0] = bounds[0] + 24576;
			game.limits[3] = bounds[3] - 24576;
			game.limits[2] = bounds[2] - 24576;
			// puck ended up outside the inner area: clamp it back inside
			if ((AppNHL2007.maxInt(game.limits[1],puck.posY) > AppNHL2007.minInt(game.limits[3],puck.posY)) || (AppNHL2007.maxInt(game.limits[0],puck.posX) > AppNHL2007.minInt(game.limits[2],puck.posX)))
			{
				// The puck is put back at the crossing point, clamped inside the bounds by
				// multiples of its radius, and it stops. Only one vertical limit applies, chosen
				// by flipped.
				tx = offset[0];
				ty = offset[1];
				if (flipped)
					ty = AppNHL2007.maxInt(bounds[1] + (puck.radius << 2), ty);
				else
					ty = AppNHL2007.minInt(bounds[3] - (puck.radius << 1), ty);
				tx = AppNHL2007.maxInt(bounds[0] + (puck.radius << 1), tx);
				tx = AppNHL2007.minInt(bounds[2] - (puck.radius << 1), tx);
				puck.setPosition(tx,ty,puck.depth);
				puck.velY = 0;
				puck.velX = 0;
			}
		}
		// Resets the excluded edge so the next step searches all four sides.
		lastSide = -1;
	}

	public final void moveTarget(MovableSprite object)
	{
		Game game = (Game)layer;
		int posX = object.posX;
		int posY = object.posY;
		// The puck branch bounces off exitSide and offset from the last findBestSide; any other
		// object is pushed back out along the axis it entered on.
		if ((object == game.puck) && ((object.flags & 2) != 0))
		{
			int side = exitSide;
			// Gap kept from the edge: the radius plus 4096, with its sign chosen so the push goes
			// away from the crossed edge.
			int distance = object.radius + 4096;
			int dx = 0;
			int dy = 0;
			if ((side == 0) || (side == 2))
			{
				// Damps and reverses the velocity component across the edge; the other component
				// is kept except under flag 32768, where both are damped further.
				object.velX = AppNHL2007.fixedMultiply(object.velX,614);
				object.velX = -object.velX;
				if (side == 0)
					distance = -distance;
				if ((object.flags & 32768) != 0)
					distance = -distance;

				// Moves along the crossing axis by a multiple of the distance to the crossing
				// point; without flag 32768 the extra margin is added.
				int delta = offset[0] - posX;
				if ((object.flags & 32768) != 0)
				{
					dx = AppNHL2007.fixedMultiply(614,delta);
					object.velX = AppNHL2007.fixedMultiply(object.velX,409);
					object.velY = AppNHL2007.fixedMultiply(object.velY,409);
				}
				else
				{
					dx = AppNHL2007.fixedMultiply(4710,delta);
					dx += distance;
				}
				// The other axis moves in proportion along the step direction, dx·stepY/stepX, but
				// only when |stepX| exceeds 100; smaller steps get no slide, which also avoids
				// dividing by a value near zero.
				if (AppNHL2007.absValue(object.stepX) > 100)
					dy = AppNHL2007.fixedDivide(AppNHL2007.fixedMultiply(dx,object.stepY),object.stepX);
				else
					dy = 0;
			}
			else if (side != -1)
			{
				object.velY = AppNHL2007.fixedMultiply(object.velY,614);
				object.velY = -object.velY;
				if (side == 1)
					distance = -distance;
				if ((object.flags & 32768) != 0)
                    distance = -distance;

				int delta = offset[1] - posY;
				if ((object.flags & 32768) != 0)
				{
					dy = AppNHL2007.fixedMultiply(614,delta);
					object.velX = AppNHL2007.fixedMultiply(object.velX,409);
					object.velY = AppNHL2007.fixedMultiply(object.velY,409);
				}
				else
				{
					dy = AppNHL2007.fixedMultiply(4710,delta);
					dy += distance;
				}
				if (AppNHL2007.absValue(object.stepY) > 100)
					dx = AppNHL2007.fixedDivide(AppNHL2007.fixedMultiply(dy,object.stepX),object.stepY);
				else
					dx = 0;
			}
			// With exitSide -1, dx and dy stay 0, so the puck keeps its place, but the flag and
			// playState updates below still run.
			object.setPosition(posX + dx,posY + dy,object.depth);
			if ((object.flags & 4096) != 0)
				object.flags &= -4097;
			// playState switches to 4 only while an event is active and the state is not already
			// 3.
			if ((game.activeEvent == null) || (game.playState == 3))
				return;
			game.playState = 4;
			return;
		}

		// dL/dT/dR/dB give the offsets that place the object one margin outside the left, top,
		// right or bottom edge.
		int margin = object.radius + 4096;
		int dL = posX + margin - bounds[0];
		int dT = posY + margin - bounds[1];
		int dR = posX - margin - bounds[2];
		int dB = posY - margin - bounds[3];
		int newX = posX;
		int newY = posY;
		if (object.stepX != 0)
		{
			// When the previous position along this axis did not overlap the bounds, the object
			// entered through this axis, so it goes just outside the near edge: bounds[0] - margin
			// when moving right, bounds[2] + margin when moving left.
			newX = posX - object.stepX;
			if (AppNHL2007.maxInt(bounds[0],newX - object.radius) > AppNHL2007.minInt(bounds[2],newX + object.radius))
				newX = posX - (object.stepX > 0 ? dL : dR);
			else
				newX = posX;
		}
		if (object.stepY != 0)
		{
			newY = posY - object.stepY;
			if (AppNHL2007.maxInt(bounds[1],newY - object.radius) > AppNHL2007.minInt(bounds[3],newY + object.radius))
				newY = posY - (object.stepY > 0 ? dT : dB);
			else
				newY = posY;
		}
		object.setPosition(newX,newY,object.depth);
	}
    
	public final boolean handleEvent(GameObject source, int eventId, Object sender, int param)
	{
		boolean handled = false;
		// The superclass gets the event only when this object is the source; a false result from
		// it lets event 101 pass the sender to handleStep.
		if ((source == this) && (!(handled = super.handleEvent(source,eventId,sender,param))))
			switch (eventId)
			{
				case 101:
					handleStep((MovableSprite)sender);
					handled = true;
					break;
			}
		return handled;
	}

	public final boolean collidesWith(GameObject object)
	{
		boolean collides = true;
		if (object == ((Game)layer).puck)
		{
			MovableSprite ms = (MovableSprite)object;
			int[] limits = ((Game)layer).limits;
			int posX = ms.posX;
			int posY = ms.posY;
			// Box covering the puck's previous and current positions, grown by its radius, so a
			// fast puck that jumped past the bounds in one step is still caught.
			limits[0] = AppNHL2007.minInt(posX,posX - ms.stepX) - ms.radius;
			limits[1] = AppNHL2007.minInt(posY,posY - ms.stepY) - ms.radius;
			limits[2] = AppNHL2007.maxInt(posX,posX - ms.stepX) + ms.radius;
			limits[3] = AppNHL2007.maxInt(posY,posY - ms.stepY) + ms.radius;
			// Two ranges overlap when the larger lower end is no greater than the smaller upper
			// end; this is done on both axes.
			collides = (AppNHL2007.maxInt(bounds[1],limits[1]) <= AppNHL2007.minInt(bounds[3],limits[3])) && (AppNHL2007.maxInt(bounds[0],limits[0]) <= AppNHL2007.minInt(bounds[2],limits[2]));
			if (collides)
			{
				// A box overlap alone is not enough: the puck collides only if its step line
				// crosses an edge, and this call also leaves offset and exitSide ready for
				// handleStep.
				findBestSide(((Game)layer).puck);
				collides = exitSide != -1;
			}
		}
		else
			collides = (AppNHL2007.maxInt(bounds[1],object.posY - ((MovableSprite)object).radius) <= AppNHL2007.minInt(bounds[3],object.posY + ((MovableSprite)object).radius)) && (AppNHL2007.maxInt(bounds[0],object.posX - ((MovableSprite)object).radius) <= AppNHL2007.minInt(bounds[2],object.posX + ((MovableSprite)object).radius));
		return collides;
	}

	public final void handleStep(MovableSprite object)
	{
		Game game = (Game)layer;
		if (object == game.puck)
		{
			if ((object.flags & 32768) != 0)
			{
				follow();
				return;
			}
			// Special case for a puck moving in the direction set by flipped that crossed the
			// matching horizontal edge (bottom when flipped, top otherwise), using exitSide and
			// offset from the last findBestSide.
			if (((flipped) && (object.velY < 0) || ((!flipped) && (object.velY > 0))) && ((flipped) && (exitSide == 3) || (!flipped) && (exitSide == 1)))
			{
				// The crossing must lie more than 24576 plus the radius inside both vertical
				// edges; nearer the corners the normal bounce applies.
				if ((offset[0] - object.radius > bounds[0] + 24576) && (offset[0] + object.radius < bounds[2] - 24576))
				{
					// In phases 65536 and 32, the coach passed is chosen from flipped and the home
					// coach's flag 64. Setting flag 32768 makes later steps go straight to follow.
					if ((game.phase == 65536) || (game.phase == 32))
					{
						Coach coach = game.homeCoach;
						if (flipped)
						{
							if ((coach.flags & 64) != 0)
								game.onPeriodChange(coach);
							else
								game.onPeriodChange(coach.opponent);
						}
						else if ((coach.flags & 64) != 0)
							game.onPeriodChange(coach.opponent);
						else
							game.onPeriodChange(coach);
						object.flags |= 32768;
					}
					follow();
					if ((object.flags & 4096) != 0)
						object.flags &= -4097;
					return;
				}
			}
		}
		// All other cases, including non-puck objects, use the plain push-out or bounce.
		moveTarget(object);
	}
}
