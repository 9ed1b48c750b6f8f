/**
 * Up to 16 players, each with a number, position, name and eight ratings from the roster data.
 */
public final class Skeleton extends GameObject {

	/**
	 * Read from the first byte of the record. The arrays hold 16, so the count must not exceed 16.
	 */
	public int partCount;
	
	public byte[][] teamCode = new byte[16][4];
	
	public int[] jerseyNumber = new int[16];
	public int[] position = new int[16];
	public int[] partDepth = new int[16];
	
	/**
	 * Ratings are stored as 20.12 fractions.
	 */
	public int[] partScaleX = new int[16];
	public int[] partScaleY = new int[16];
	
	public int[] partAngleX = new int[16];
	public int[] partAngleY = new int[16];
	public int[] partAngleZ = new int[16];
	
	public int[] partPivotX = new int[16];
	public int[] partPivotY = new int[16];
	public int[] partPivotZ = new int[16];

	/**
	 * Derived from the ratings by advance.
	 */
	public int[] skateSpeed = new int[16];
	public int[] carrySpeed = new int[16];
	public int[] boostSpeed = new int[16];
	public int[] acceleration = new int[16];

	public byte[][] playerName;
		
	public Skeleton() {
		index = -1;
	}
	
	public Skeleton(int index) {
		this.index = index;	
	}
	
	final public int start(int time) {
		AppNHL2007 game = AppNHL2007.instance;
		game.loadRosterResource();
		
		int start = game.resourceIndex[3][index];
		int length;
		
		// The record runs to the next entry, or to the end of the resource for the last one.
		if(index + 1 >= game.resourceCounts[3]) {
			length = game.resourceSizes[3] - start;
		} else {
			length = game.resourceIndex[3][index + 1] - start;
		}
		
		load(game.rosterResourceData, start, length);		
		
		flags |= 0x20;
		
		return 100;
	}
	
	final public void load(byte[] resourceData, int offset, int length) {
		byte[] positionCounts = null;
		int i = 0, j = 0, k = 0, nibbles = 0;
		// The byte at offset is the count, and records follow it.
		int pos = offset + 1;
		
		// counts the players per position
		positionCounts = new byte[32];
		partCount = resourceData[offset];

		// With flag 0x40 playerName is not created here, so part lists are copied only into an
		// existing array.
		if(!(hasFlag(0x40))) {
			// Names are cut to 16 bytes, but pos still skips the full stored length.
			playerName = new byte[16][16];
		}				
		
		// each part: 2 skipped bytes, number, position, 1 skipped byte, four bytes of packed
		// nibbles, 1 skipped byte, then a length-prefixed list of bytes
		for (j = 0; j < partCount; j++) {
			pos += 2;
			
			jerseyNumber[i] = resourceData[pos++];
			position[i] = resourceData[pos++];
			pos++;
			
			// Bytes are signed. Masking after the shift keeps each nibble at 0-15, and adding 1
			// gives 1-16. The eight nibbles fill pivotY, scaleX, scaleY, angleX, angleZ, angleY,
			// pivotX and pivotZ in that order.
			nibbles = resourceData[pos++]; 
			partPivotY[i] = ((nibbles >> 4) & 0xf) + 1;
			partScaleX[i] = (nibbles & 0xf) + 1;
			
			nibbles = resourceData[pos++]; 
			partScaleY[i] = ((nibbles >> 4) & 0xf) + 1;
			partAngleX[i] = (nibbles & 0xf) + 1;
			
			nibbles = resourceData[pos++]; 
			partAngleZ[i] = ((nibbles >> 4) & 0xf) + 1;
			partAngleY[i] = (nibbles & 0xf) + 1;
			
			nibbles = resourceData[pos++]; 
			partPivotX[i] = ((nibbles >> 4) & 0xf) + 1;
			partPivotZ[i] = (nibbles & 0xf) + 1;

			// scale the nibble values onto roughly 40-100 percent in 20.12 fixed point
			partPivotY[i] = (((partPivotY[i] * 60) >> 4) + 40) << 12;
			partPivotY[i] = partPivotY[i] / 100;
			partScaleX[i] = (((partScaleX[i] * 60) >> 4) + 40) << 12;
			partScaleX[i] = partScaleX[i] / 100;
			partScaleY[i] = (((partScaleY[i] * 60) >> 4) + 40) << 12;
			partScaleY[i] = partScaleY[i] / 100;
			partAngleX[i] = (((partAngleX[i] * 60) >> 4) + 40) << 12;
			partAngleX[i] = partAngleX[i] / 100;
			partAngleY[i] = (((partAngleY[i] * 60) >> 4) + 40) << 12;
			partAngleY[i] = partAngleY[i] / 100;
			partAngleZ[i] = (((partAngleZ[i] * 60) >> 4) + 40) << 12;
			partAngleZ[i] = partAngleZ[i] / 100;
			partPivotX[i] = (((partPivotX[i] * 60) >> 4) + 40) << 12;
			partPivotX[i] = partPivotX[i] / 100;
			partPivotZ[i] = (((partPivotZ[i] * 60) >> 4) + 40) << 12;
			partPivotZ[i] = partPivotZ[i] / 100;
						
			pos++;
			
			// position must be 0-31 to stay within the histogram.
			positionCounts[position[i]]++;
    	
        	if(playerName != null) {
        		for (k = 0; k < resourceData[pos] && k < 16; k++) {
        			playerName[i][k] = resourceData[pos + k + 1];
        		}
        	}
        	
        	i++;
    		pos += resourceData[pos] + 1;
    	}
		
		// Speeds are derived with no offset.
		advance(0);		
	}
	
	final public void advance(int animSpeed) {
		AppNHL2007 game = AppNHL2007.instance;
		
		int i = 0;
		int offset = 0;
		int carryFactor = 0;
		int fixedZoom = 0;
		
		// 1.0 divided by zoomScale.
		fixedZoom = AppNHL2007.fixedDivide(1 << 12, game.zoomScale);
		
		// animSpeed is a percentage: 10 gives (10 << 12) / 100 = 409. The offset is added again on
		// every call, so it builds up.
		offset = ((animSpeed << 12) / 100);

		for(i = partCount - 1; i >= 0; i--) {
			partScaleX[i] = partScaleX[i] + offset;
			partAngleX[i] = partAngleX[i] + offset;
			partAngleY[i] = partAngleY[i] + offset;
			partAngleZ[i] = partAngleZ[i] + offset;
			partPivotX[i] = partPivotX[i] + offset;
			partPivotY[i] = partPivotY[i] + offset;
			partPivotZ[i] = partPivotZ[i] + offset;
			skateSpeed[i] = AppNHL2007.fixedMultiply(partPivotY[i], game.cameraScale);
			
			// 9/10, used to scale skateSpeed into carrySpeed.
			carryFactor = AppNHL2007.fixedDivide((9 << 12), (10 << 12));
			
			carrySpeed[i] = AppNHL2007.fixedMultiply(skateSpeed[i], carryFactor);
			// 3 << 11 is 6144, which is 1.5 in 20.12.
			boostSpeed[i] = AppNHL2007.fixedMultiply(skateSpeed[i], 3 << 11);
			acceleration[i] = AppNHL2007.fixedMultiply(skateSpeed[i], fixedZoom);
		}
	}
	
}
