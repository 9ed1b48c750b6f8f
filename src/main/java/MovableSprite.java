public class MovableSprite extends AnimatedSprite {

	/**
	 * Half-size of the square hitBox for types other than 3. At 0, collidesWith always reports
	 * false.
	 */
	public int radius;
	public int[] hitBox = new int[4];
	public MovableSprite partner;
	/**
	 * The acceleration for the next update. update resets it to 0, so it must be set again each
	 * frame.
	 */
	public int pushX;
	public int pushY;
	/**
	 * In update these first hold the velocity change, then the position change. collidesWith
	 * sweeps back along that change and bounce adds the separation to it.
	 */
	public int stepY, stepX;
	public int velY, velX;
	public int[] hitInfo = new int[3];
	public int lastSeq;
			
	public MovableSprite(int xPos, int yPos, int type) {
		super(xPos, yPos, type);
		radius = 1;
		// 648 sets bits 0x200, 0x80 and 0x8. handleEvent needs 0x80 on both sprites, and 0x200
		// together with bit 2 enables direction frames.
		flags |= 648;
	}
	
	public void update(int delta) {
		int direction = 0;
		AppNHL2007 game = AppNHL2007.instance;
		int deltaTime = ((Game)layer).frameTime;
		int relClipSize = game.homeClip;
		int startingFrame = 0;
		int seq = currentFrame >> 3;
		boolean xUpdated = false;
		boolean yUpdated = false;
		
		// For type 4 with a nonzero homeClip, the squared speed in 20.12 is compared with 100 <<
		// 12, a speed of 10.0. Above that, the push opposes the velocity with magnitude awayClip;
		// below it, the sprite stops dead.
		if(type == 4 && relClipSize != 0) {
			int intSpeed = (int)(((long)(velX) * (long)velX + (long)velY * (long)velY) >> 12);
			int finalSpeed = 0;
			int clippedSpeed = game.awayClip;
			int shotSpeed = 100 << 12;
			
			if(intSpeed > shotSpeed) {
				finalSpeed = AppNHL2007.integerSqrt(intSpeed);
				
				if(velX != 0) {
					direction = (int)(((long)AppNHL2007.fixedDivide(velX, finalSpeed) * (long)clippedSpeed) >> 12);
					pushX = -direction;
				}
				
				if(velY != 0) {
					direction = (int)(((long)AppNHL2007.fixedDivide(velY, finalSpeed) * (long)clippedSpeed) >> 12);
					pushY = -direction;
				}	
				
			} else {
				// startingFrame is always 0 here and serves as zero.
				velX = startingFrame;
				velY = startingFrame;
				pushX = startingFrame;
				pushY = startingFrame;
			}
		} else {
			// without a push, decelerate against the current velocity
			if(pushX == 0) {
				if(velX > 0) {
					pushX = -relClipSize;
				}
				
				if(velX < 0) {
					pushX = relClipSize;
				}
				
				xUpdated = true;
			}
			
			if(pushY == 0) {
				if(velY > 0) {
					pushY = -relClipSize;
				}
				
				if(velY < 0) {
					pushY = relClipSize;
				}
				
				yUpdated = true;
			}
		}
		
		// Per-frame change: push times frameTime in 20.12, e.g. push 4096 with delta 2048 gives
		// 2048.
		stepX = (int)(((long)pushX * (long)deltaTime) >> 12);
		stepY = (int)(((long)pushY * (long)deltaTime) >> 12);
		
		// Friction larger than the speed stops the sprite instead of reversing it. For example,
		// velX 1000 with stepX -2000 becomes 0.
		if(xUpdated && AppNHL2007.absValue(stepX) > AppNHL2007.absValue(velX)) {
			velX = 0;
		} else {
			velX += stepX;
		}
		
		if(yUpdated && AppNHL2007.absValue(stepY) > AppNHL2007.absValue(velY)) {
			velY = 0;
		} else {
			velY += stepY;
		}
		
		// stepX and stepY are reused here as the position change for this frame.
		stepX = (int)(((long)velX * (long)deltaTime) >> 12);
		stepY = (int)(((long)velY * (long)deltaTime) >> 12);
		posX += stepX;
		posY += stepY;
		
		pushY = startingFrame;
		pushX = startingFrame;
		
		setPosition(posX, posY, depth);
		
		// Type 3 uses its full bounds as the hit box. Other types use a square of side 2 * radius
		// centred on the position.
		if(type == 3) {
			hitBox[0] = bounds[0];
			hitBox[2] = bounds[2];
			hitBox[1] = bounds[1];
			hitBox[3] = bounds[3];
		} else {
			hitBox[0] = posX - radius;
			hitBox[1] = posY - radius;
			hitBox[2] = posX + radius;
			hitBox[3] = posY + radius;
		}
		
		// pick the frame within the current sequence from the movement direction
		if((flags & 2) != 0 && (flags & 0x200) != 0) {
			direction = computeDirection(velX, velY);
			
			if((seq << 3) + direction != currentFrame) {
				setFrame((seq << 3) + direction);
			}
		}
		
		super.update(delta);	
	}
	
	public boolean handleEvent(GameObject source, int eventID, Object data, int value) {
		boolean result = false;
		
		// Only events addressed to this sprite and not consumed by AnimatedSprite are handled.
		if(source == this && !(result = super.handleEvent(source, eventID, data, value))) {
			switch(eventID) {
			case 101: // collision with the sprite in data
				GameObject opponent = null;
				int otherType = (opponent = (GameObject)data).type;
				int myType = type;
				Game game = (Game)layer;
				
				// With no puck carrier, meeting another type 4 selects this sprite, meeting type 3
				// bounces, and meeting anything else selects the opponent.
				if(myType == 4 && (flags & 0x80) != 0 && (opponent.flags & 0x80) != 0) {
					if(game.puckCarrier == null) {
						if(otherType == 4) {
							game.onPlayerSelected(this);
						} else if(otherType == 3) {
							bounce((MovableSprite)opponent);
						} else {
							game.onPlayerSelected((MovableSprite)opponent);
						}
					}
				} else if((otherType == 1 || otherType == 2 || otherType == 3) && (myType == 1 || myType == 2 || myType == 3)) {
					// Among types 1-3, when one side carries the puck, the other side is passed to
					// onPlayerBumped. Otherwise the two bounce.
					if((flags & 0x80) != 0 && (opponent.flags & 0x80) != 0) {
						if(game.puckCarrier == opponent) {
							game.onPlayerBumped(this);
						} else if(game.puckCarrier == this) {
							game.onPlayerBumped((MovableSprite)opponent);
						} else {
							bounce((MovableSprite)opponent);
						}
						
						result = true;
					}
				}
				break;
			}
		}
		
		return result;
	}
	
	public boolean collidesWith(GameObject source) {
		Game game = (Game)layer;
		MovableSprite opponent = (MovableSprite)source;
		int otherType = source.type;
		int myType = type;
		
		if(radius == 0) {
			return false;
		}
		
		// Without type 4 involved, only a box overlap with types 1-3 counts.
		if(otherType != 4 && myType != 4) {
			if(otherType == 1 || otherType == 2 || otherType == 3) {
				if(GameObject.rectsOverlap(hitBox, opponent.hitBox)) {
					return true;
				}
			}
			
			return false;
		}
		
		MovableSprite puck = null;
		MovableSprite entity = null;
		
		if(otherType == 4) {
			puck = opponent;
			entity = this;
		} else {
			puck = this;
			entity = opponent;
		}
		int velIntensity = 0;
		int shift = 0;
		// The step size picks 2, 4 or 8 sub-steps. Any value at or above 0x100000 uses 8, since
		// both remaining branches give shift 3.
		if((velIntensity = AppNHL2007.fixedPow(puck.stepX, 2) + AppNHL2007.fixedPow(puck.stepY, 2)) < 262144) {
			shift = 1;
		} else if(velIntensity < 0x100000) {
			shift = 2;
		} else if(velIntensity < 0x400000) {
			shift = 3;
		} else {
			shift = 3;
		}
		
		// stepX -4103 with shift 2 gives partX -1026. Four sub-steps cover -4104, and restX below
		// is -4103 & 3 = 1.
		int partX = puck.stepX >> shift;
		int partY = puck.stepY >> shift;		
		// A buffer shared through the game and overwritten by every call.
		int hitRect[] = game.scratchRect;		
		
		// The type 4 box is moved backward from its current spot toward where it was before the
		// last move.
		if(partX != 0 || partY != 0) {
			hitRect[0] = puck.hitBox[0];			
			hitRect[1] = puck.hitBox[1];			
			hitRect[2] = puck.hitBox[2];			
			hitRect[3] = puck.hitBox[3];			
			
			// sweep the box back along the last step in sub-steps
			for(int i = 1 << shift; i > 0; --i) {
				hitRect[0] -= partX;
				hitRect[2] -= partX;
				hitRect[1] -= partY;
				hitRect[3] -= partY;
				
				if(GameObject.rectsOverlap(hitRect, entity.hitBox)) {
					return true;
				}
			}
			
			// The low bits of the step that the sub-steps drop are applied as a last offset.
			int restX = puck.stepX & (1 << shift) - 1;
			int restY = puck.stepY & (1 << shift) - 1;
			
			if(restX != 0 || restY != 0) {
				hitRect[0] -= restX;
				hitRect[2] -= restX;
				hitRect[1] -= restY;
				hitRect[3] -= restY;
				
				if(GameObject.rectsOverlap(hitRect, entity.hitBox)) {
					return true;
				}
			}			
		} else {
			// With no movement, this sprite's own hitBox is tested directly.
			if(GameObject.rectsOverlap(hitBox, opponent.hitBox)) {
				return true;
			}		
		}
		
		return false;
	}	

	/**
	 * Both sprites are treated as circles of their radius in 20.12. Positions are separated, then
	 * the normal velocity components are exchanged.
	 */
	public void bounce(MovableSprite aSprite)
	{
		int dy=0,dx=0,dist=0,posDY=0,posDX=0,totalRadius=0;
		int v1=0,v2=0,t1=0,t2=0;
		int x1n=0,y1n=0,x2n=0,y2n=0;
		int vNormal=0,vTangent=0,tNormal=0,tTangent=0;
		long distSqr=0;
		int centerDistSqr=0;


		totalRadius=radius+aSprite.radius;

		dx = posX - aSprite.posX;
		dy = posY - aSprite.posY;
		distSqr = totalRadius;
		distSqr *= totalRadius;
		distSqr >>= 12;
		centerDistSqr = (int)((((long)dx * (long)dx) + ((long)dy * (long)dy)) >> 12);
		// Radii 4096 + 4096 give a threshold of (8192 * 8192) >> 12 = 16384. At or above that
		// squared distance the circles are apart.
		if(centerDistSqr >= (int)distSqr)return;

		dist = AppNHL2007.integerSqrt(centerDistSqr);	//distance between centers

		// A distance of 0 has no normal direction and would divide by zero.
		if(dist == 0 || dist >= totalRadius)	return ;

		v1 = velX;
		v2 = velY;
		t1 = aSprite.velX;
		t2 = aSprite.velY;

		// (x1n, y1n) is the unit normal from the other sprite to this one, and (x2n, y2n) is its
		// perpendicular.
		x1n = AppNHL2007.fixedDivide(dx,dist);
		y1n = AppNHL2007.fixedDivide(dy,dist);
		x2n = -y1n;
		y2n = x1n;

		vNormal = (int)((((long)v1 * (long)x1n) + ((long)v2 * (long)y1n)) >> 12);	//normal components
		tNormal = (int)((((long)t1 * (long)x1n) + ((long)t2 * (long)y1n)) >> 12);
		vTangent = (int)((((long)v1 * (long)x2n) + ((long)v2 * (long)y2n)) >> 12);	//tangential components
		tTangent = (int)((((long)t1 * (long)x2n) + ((long)t2 * (long)y2n)) >> 12);

		// The separation is the overlap plus 4096. totalRadius 8192 at dist 6144 pushes 6144 along
		// the normal.
		posDY = (totalRadius - dist + 4096);

		posDX = (int)(((long)x1n * (long)posDY) >> 12);
		posDY = (int)(((long)y1n * (long)posDY) >> 12);

		// the faster sprite is moved to separate the two
        if((int)((((long)velX * (long)velX) + ((long)velY * (long)velY)) >> 12) > (int)((((long)aSprite.velX * (long)aSprite.velX) + ((long)aSprite.velY * (long)aSprite.velY)) >> 12))	//speed1>speed2
		{
			// Flag 0x400 pins a sprite: it is neither moved nor has its velocity changed. If the
			// faster sprite is pinned, neither is moved.
			if((flags & 0x400) == 0) { 	//move the edges apart
				posX += posDX;
				posY += posDY;
				stepX += posDX;
				stepY += posDY;
			}
		}
		else
		{
			if((aSprite.flags & 0x400) == 0) {
				aSprite.posX -= posDX;
				aSprite.posY -= posDY;		//move the edges apart
				aSprite.stepX -= posDX;
				aSprite.stepY -= posDY;
			}
		}

		// exchange the normal components of the velocities
		if((flags & 0x400) == 0) {
			// Each sprite keeps its tangential part and takes the other's normal part.
			velX = (int)((((long)tNormal * (long)x1n) + ((long)vTangent * (long)x2n)) >> 12);
			velY = (int)((((long)tNormal * (long)y1n) + ((long)vTangent * (long)y2n)) >> 12);
		}
		if((aSprite.flags & 0x400) == 0) {
			aSprite.velX = (int)((((long)vNormal * (long)x1n) + ((long)tTangent * (long)x2n)) >> 12);
			aSprite.velY = (int)((((long)vNormal * (long)y1n) + ((long)tTangent * (long)y2n)) >> 12);
		}

		return ;
	}
	
	public final int computeDirection(int dx, int dy) {	
		// 0 is up (negative dy), 2 right, 4 down and 6 left. The odd values are diagonals, going
		// clockwise from 1 (up-right).
		int facing = currentFrame & 0x07;	
		
		int v1 = (dx < 0) ? -dx : dx;
		int v2 = (dy < 0) ? -dy : dy;
			
		// too slow on both axes: keep the current direction
		if(v1 < 4096 && v2 < 4096) {
	    	return facing;
		}
			
		if(v1 < 4096) {
			if(dy < 0) return 0;
		    if(dy > 0) return 4;
		} else if(v2 < 4096) {
	    	if(dx < 0) return 6;
		    if(dx > 0) return 2;
		} else {	
			if(dx > 0 && dy < 0) return 1;
			if(dx > 0 && dy > 0) return 3;
			if(dx < 0 && dy > 0) return 5;
			if(dx < 0 && dy < 0) return 7;
		}
		
		return facing;		
	}

}
