/*
 * Acts as the base container for screens: it holds children in an ObjectList and clips and culls
 * their drawing against a fixed-point clip rectangle. Each frame, update runs every child, gathers
 * the collidable ones, tests pairs for contact and removes children flagged as finished.
 * Coordinates carry 12 fraction bits and are shifted right by 12 before reaching Graphics.
 * addChild marks the list unsorted with flag 64 and announces the child with event 301, and
 * sortIfNeeded restores depth order. Removal sends 302 to the panel and 98765432 to the child.
 */
import javax.microedition.lcdui.Graphics;

public abstract class WidgetPanel extends GameObject {
	public int focusX;
	public int focusY;
	public ObjectList children;
	public GameObject[] collidables;
	public int collidableCapacity;
	public int collidableCount;
	public boolean useViewOffset = true;
	public int[] clipRect = new int[4];
	public int clipWidth;
	public int clipHeight;
	public int[] viewRect = new int[4];

	public WidgetPanel() {
		AppNHL2007 gameApp = AppNHL2007.instance;

		children = new ObjectList(64);
		// The clip covers the whole screen in fixed point, and viewRect starts at the position
		// plus the clip size.
		setBounds(0, 0, gameApp.screenWidth << 12, gameApp.screenHeight << 12);
		viewRect[0] = posX;
		viewRect[1] = posY;
		viewRect[2] = viewRect[0] + clipWidth;
		viewRect[3] = viewRect[1] + clipHeight;
		width = gameApp.screenWidth << 12;
		height = gameApp.screenHeight << 12;
		focusX = -1;
		focusY = -1;

		// Flag 8 enables pair collision testing in update.
		setFlag(8);
	}

	// Quicksort of the list range [from, to] by ascending depth.
	public final void sortByDepth(int from, int to, ObjectList list) {
		int left = from;
		int right = to;
		if (left >= right) {
			return;
		}
		// A range of two elements is ordered directly.
		if (left == right - 1) {
			GameObject first = (GameObject) list.elements[left];
			GameObject second = (GameObject) list.elements[right];
			if (first.depth > second.depth) {
				Object swap = list.elements[left];
				list.elements[left] = list.elements[right];
				list.elements[right] = swap;
			}
			return;
		}
		// The middle element is the pivot, parked at the right end while partitioning.
		Object pivot = list.elements[left + right >> 1];
		list.elements[left + right >> 1] = list.elements[right];
		list.elements[right] = pivot;
		// left advances over elements no deeper than the pivot and right retreats over ones no
		// shallower; out-of-place pairs swap until they meet.
		while (left < right) {
			GameObject current = (GameObject) list.elements[left];
			GameObject pivotObject = (GameObject) pivot;
			while ((current.depth <= pivotObject.depth) && (left < right)) {
				left = left + 1;
				current = (GameObject) list.elements[left];
			}
			pivotObject = (GameObject) pivot;
			GameObject last = (GameObject) list.elements[right];
			while ((pivotObject.depth <= last.depth) && (left < right)) {
				right = right - 1;
				last = (GameObject) list.elements[right];
			}
			if (left < right) {
				Object swap = list.elements[left];
				list.elements[left] = list.elements[right];
				list.elements[right] = swap;
			}
		}
		// The pivot moves from the end to the meeting point and each side is sorted recursively;
		// equal depths may end up in any order.
		list.elements[to] = list.elements[right];
		list.elements[right] = pivot;
		sortByDepth(from, left - 1, list);
		sortByDepth(right + 1, to, list);
	}

	public final void setCollidableCapacity(int capacity) {
		// The array is reallocated only when the capacity changes. The old array and its entries
		// are dropped, and a capacity of 0 or less leaves no array.
		if (capacity != collidableCapacity) {
			if (collidables != null) {
				collidables = null;
				collidableCapacity = 0;
			}
			if (capacity > 0) {
				collidables = new GameObject[capacity];
				if (collidables != null) {
					collidableCapacity = capacity;
				}
			}
		}
	}

	public final void sortIfNeeded() {
		// Clearing flag 64 makes later calls do nothing until addChild marks the list again.
		if ((children.size > 1) && ((flags & 64) != 0)) {
			sortByDepth(0, children.size - 1, children);
			flags = (flags & -65);
		}
	}

	public final void addChild(GameObject child) {
		// Duplicates are ignored. Event 301 lets subclasses collect labels by anchor.
		if (children.indexOfFrom(child, 0) == -1) {
			children.add(child);
			child.layer = this;
			flags = (flags | 64);
			handleEvent(this, 301, child, 0);
		}
	}

	public final void removeFinished() {
		AppNHL2007 gameApp = AppNHL2007.instance;

		// The list is walked backward so that removeAt does not shift indices still to be visited.
		// A finished child loses bit 1 and is unregistered from the app if it was registered.
		for (int index = children.size - 1; index >= 0; index = index + -1) {
			GameObject child = (GameObject) children.get(index);
			boolean finished = child.hasFlag(1);
			if (finished) {
				handleEvent(this, 302, child, 0);
				child.handleEvent(child, 98765432, (Object) null, 0);
				child.clearFlag(1);
				children.removeAt(index);
				if (gameApp.hasAttribute(child)) {
					gameApp.removeAttribute(child);
				}
			}
		}
	}

	public final void pruneChildren() {
		AppNHL2007 gameApp = AppNHL2007.instance;

		// All children are removed in two backward passes, unregistered ones first and registered
		// ones second, with the same notifications; clear then empties what remains.
		for (int index = children.size - 1; index >= 0; index = index + -1) {
			Object child = children.elements[index];
			boolean registered = gameApp.hasAttribute(((GameObject) child));
			if (!registered) {
				handleEvent(this, 302, child, 0);
				((GameObject) child).handleEvent(((GameObject) child), 98765432, (Object) null, 0);
				children.remove(child);
			}
		}
		for (int index = children.size - 1; index >= 0; index = index + -1) {
			Object child = children.elements[index];
			boolean registered = gameApp.hasAttribute(((GameObject) child));
			if (registered) {
				handleEvent(this, 302, child, 0);
				((GameObject) child).handleEvent(((GameObject) child), 98765432, (Object) null, 0);
				children.remove(child);
			}
		}
		children.clear();
	}

	public final void setFocusX(int value) {
		AppNHL2007 game = AppNHL2007.instance;
		// Any focus change requests a full redraw.
		game.redrawAll = true;
		focusX = value;
	}

	public final void setFocusY(int value) {
		AppNHL2007 game = AppNHL2007.instance;
		game.redrawAll = true;
		focusY = value;
	}

	/**
	 * The rects are left, top, right, bottom. Touching edges do not count, because the overlap
	 * must be positive on both axes.
	 */
	public final boolean intersects(int[] rect) {
		boolean overlaps = false;
		int low = rect[0] > viewRect[0] ? rect[0] : viewRect[0];
		int high = rect[2] < viewRect[2] ? rect[2] : viewRect[2];
		if (low < high) {
			low = rect[1] > viewRect[1] ? rect[1] : viewRect[1];
			high = rect[3] < viewRect[3] ? rect[3] : viewRect[3];
			if (low < high) {
				overlaps = true;
			}
		}
		return overlaps;
	}

	public final void setBounds(int left, int top, int right, int bottom) {
		clipRect[0] = left;
		clipRect[1] = top;
		clipRect[2] = right;
		clipRect[3] = bottom;
		clipWidth = right - left;
		clipHeight = bottom - top;
		// viewRect is recomputed from the current position.
		viewRect[0] = posX;
		viewRect[1] = posY;
		viewRect[2] = viewRect[0] + clipWidth;
		viewRect[3] = viewRect[1] + clipHeight;
	}

	public final void drawProgressBar(Graphics graphics, int value, int color) {
		AppNHL2007 gameApp = AppNHL2007.instance;

		int width = 40;
		int height = 4;
		// The fixed 40 by 4 bar is centred horizontally and sits slightly above the vertical
		// centre.
		int x = (gameApp.screenWidth - width) >> 1;
		int y = (gameApp.screenHeight - height * 3) >> 1;
		graphics.setColor(0xffffff);
		graphics.drawRect(x - 2, y - 2, width + 2, height + 2);
		graphics.setColor(0x4b4b4b);
		graphics.drawLine(x - 1, y - 1, x + width - 1, y - 1);
		graphics.drawLine(x - 1, y - 1, x - 1, y + height - 1);
		graphics.setColor(0);
		graphics.drawLine(x - 1, y + height + 1, x + width + 1, y + height + 1);
		graphics.drawLine(x + width + 1, y - 1, x + width + 1, y + height + 1);
		graphics.setColor(0x555555);
		graphics.fillRect(x, y, width, height);
		x += 1;
		y += 1;
		height -= 2;
		// value is a percent, scaled in integer steps: 100 gives 98*40/100 = 39 pixels, and 50
		// gives 49*40/100 = 19.
		int filled = 98 * value / 100 * width / 100;
		graphics.setColor(color);
		graphics.fillRect(x, y, filled, height);
	}

	public final void drawBar(Graphics graphics, int value, int width, int color, int x, int y, boolean rightAlign) {
		int barWidth = width - 4;
		x += 1;
		// The percent scaling is the same as in drawProgressBar, over width minus 4. rightAlign
		// makes the fill grow from the right, and the 4-pixel bar is centred on y.
		int filled = 98 * value / 100 * barWidth / 100;
		if (rightAlign) {
			x += barWidth - filled + 1;
		}
		y += -2;
		graphics.setColor(color);
		graphics.fillRect(x, y, filled, 4);
	}

	public boolean handleEvent(GameObject source, int event, Object data, int param) {
		return super.handleEvent(source, event, data, param);
	}

	public void update(int delta) {
		int childCount = children.size;
		// collidableCount is rebuilt each frame from children carrying bit 8. Pairs are tested
		// only when the panel has flag 8, and finished children are removed after all updates.
		collidableCount = 0;
		int index = 0;
		while (index < childCount) {
			GameObject gob = (GameObject) children.elements[index];
			gob.update(delta);
			if ((gob.flags & 8) != 0) {
				// There is no bounds check, so the collidable count must not exceed the capacity
				// set by setCollidableCapacity.
				collidables[collidableCount] = gob;
				collidableCount = collidableCount + 1;
			}
			index++;
		}
		if ((flags & 8) != 0) {
			collidesWith(((GameObject) null));
		}
		removeFinished();
	}

	public int start(int step) {
		return 100;
	}

	public void paintOverlay(Graphics graphics, int progress) {
	}

	public void draw(Graphics graphics) {
		// viewRect becomes the clip relative to the panel's position, and children are culled
		// against it.
		int left = clipRect[0] - posX;
		int top = clipRect[1] - posY;
		int right = clipRect[2] - posX;
		int bottom = clipRect[3] - posY;
		viewRect[0] = left;
		viewRect[1] = top;
		viewRect[2] = right;
		viewRect[3] = bottom;
		graphics.setClip(clipRect[0] >> 12, clipRect[1] >> 12, clipWidth >> 12, clipHeight >> 12);
		GameObject gob = null;
		Object[] elements = children.elements;
		int childCount = children.size;
		int index = 0;
		while (index < childCount) {
			gob = (GameObject) elements[index];
			int[] bounds = gob.bounds;
			// Only children with bit 2 whose bounds strictly overlap are drawn, in list order, so
			// sortByDepth decides the paint order.
			if ((gob.flags & 2) != 0) {
				if ((bounds[0] < right) && (bounds[2] > left) && (bounds[1] < bottom) && (bounds[3] > top)) {
					gob.draw(graphics);
				}
			}
			index++;
		}
	}

	// Notifies every pair of collidable children of different types that touch.
	public boolean collidesWith(GameObject other) {
		// Each unordered pair is tested once, and a hit from either side sends event 101 to both,
		// each receiving the other as data.
		int count = collidableCount;
		for (int first = 0; first < count; first = first + 1) {
			GameObject gob1 = collidables[first];
			int type = gob1.type;
			for (int second = first + 1; second < count; second++) {
				GameObject gob2 = collidables[second];
				if (type != gob2.type && (gob1.collidesWith(gob2) || gob2.collidesWith(gob1))) {
					gob1.handleEvent(gob1, 101, gob2, 0);
					gob2.handleEvent(gob2, 101, gob1, 0);
				}
			}
		}
		return true;
	}
}
