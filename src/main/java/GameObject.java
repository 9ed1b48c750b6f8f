/*
 * A base scene object holding a position, an axis-aligned box, bit flags and a reference-counted
 * owner link, with empty update, draw and collision hooks for subclasses. setPosition and setSize
 * keep bounds as left, top, right, bottom. start makes an object its own owner with one reference.
 * copyFrom points a copy at its source and increments the source's count, and the detach event in
 * handleEvent decrements it.
 */
import javax.microedition.lcdui.Graphics;

public class GameObject {
	public int index = -1;
	public int lastIndex = -1;
	public int refCount;
	/**
	 * Left, top, right, bottom: the position minus the offsets, plus the size.
	 */
	public int[] bounds = new int[4];
	public int flags;
	public int offsetLeft, offsetTop;
	public int posX, posY, depth;
	public int width, height;
	public int type;
	public GameObject owner; 
	public int anchorX, anchorY;
	public WidgetPanel layer;

	static {
		new Integer(1);
	}
	
	public boolean handleEvent(GameObject source, int eventID, Object data, int param) {
		// detach from the owner and drop its reference when no longer used
		if(eventID == 98765432 && owner != null) {
			owner.refCount--;
			
			if(owner.refCount == 0) {
				owner = null;
			}
		}
		
		return false;
	}

	public void update(int time) {}
	
	public int start(int step) {
		if(owner == null) {
			owner = this;
			refCount = 1;
		}
	
		return 100;
	}
	
	public void draw(Graphics g) {}
	
	public boolean collidesWith(GameObject other) {
		return false;
	}	
	
	public static final boolean rectsOverlap(int[] rectSource, int[] rectDest) {
		// The comparisons are strict, so boxes that only touch, with a right edge of 10 against a
		// left edge of 10, do not overlap.
		if(AppNHL2007.maxInt(rectSource[0], rectDest[0]) < AppNHL2007.minInt(rectSource[2], rectDest[2]) && AppNHL2007.maxInt(rectSource[1], rectDest[1]) < AppNHL2007.minInt(rectSource[3], rectDest[3])) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * True if any bit of code is set.
	 */
	final public boolean hasFlag(int code) {
		if((flags & code) != 0) {
			return true;
		}	
		
		return false;
	}
	
	final public void clearFlag(int code) {
		flags &= ~code;
	}
	
	final public void setFlag(int code) {
		flags |= code;
	}
	
	final public void setPosition(int x, int y, int z) {
		this.posX = x;
		this.posY = y;
		depth = z;
		
		bounds[0] = posX - offsetLeft;
		bounds[2] = bounds[0] + width;
		bounds[1] = posY - offsetTop;
		bounds[3] = bounds[1] + height;
	}
	
	/**
	 * Keeps the left and top edges and moves only the right and bottom edges.
	 */
	final public void setSize(int width, int height, int flags) {
		this.width = width;
		this.height = height;
		
		bounds[2] = bounds[0] + this.width;
		bounds[3] = bounds[1] + this.height;		
	} 	
	
	/**
	 * The source becomes the owner. Flags and refCount are not copied.
	 */
	public void copyFrom(GameObject object) {
		type = object.type;
		owner = object;
		offsetLeft = object.offsetLeft;
		offsetTop = object.offsetTop;
		posX = object.posX;
		posY = object.posY;
		depth = object.depth;
		width = object.width;
		height = object.height;
		
		int length = bounds.length;
		
		for(int i = 0; i < length; i++ ) {
			bounds[i] = object.bounds[i];
		}
		
		owner.refCount++;
	}	
}
