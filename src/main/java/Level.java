/*
 * Builds a screen from a binary level resource: an 18-byte header followed by one 18-byte record
 * per child, the count held in header byte 17. Each record becomes an animated sprite, a text area
 * or a plain object added as a child. Children with a nonzero sort key also go into objects,
 * ordered by anchorX. nextSelectable and previousSelectable cycle through that list. handleEvent
 * keeps the list and the background image in step with the rest of the game, and draw paints the
 * background before the children.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Selection moves only after the first update, which sets flag 512; until then both selection
 * methods return selected unchanged.
 */
public class Level
  extends WidgetPanel
{
	public Image background;
	public int recordOffset;
	/**
	 * Children with a nonzero sort key, ordered by anchorX; it stays null until the first such
	 * child is added.
	 */
	public Vector objects;
	public int levelId;
	public GameObject selected;

	public int bgColor;

	public Level(int id)
	{
		AppNHL2007 game = AppNHL2007.instance;
		levelId = id;
		flags = (flags | 256);
		flags &= -513;
		focusX = game.getBackLabel();
		focusY = -1;
	}

	/**
	 * Inserts before the first entry with a larger anchorX, so equal keys keep arrival order: with
	 * anchorX values 1,3,3,5, a new 3 goes between the second 3 and the 5.
	 */
	public final void addSorted(GameObject object)
	{
		if (objects == null)
			objects = new Vector();
		int count = objects.size();
		for (int i = 0; i < count; i++)
		{
			GameObject other = (GameObject)objects.elementAt(i);
			if (other.anchorX > object.anchorX)
			{
				objects.insertElementAt(object,i);
				return;
			}
		}
		objects.addElement(object);
	}

	public GameObject nextSelectable()
	{
		if ((flags & 512) == 0)
			return selected;
		// With no selectable entry (flag 2 set, flag 16 clear), the loop ends after one lap, back
		// on the entry it started from.
		if (objects == null || objects.size() <= 0)
			return null;
		int steps = objects.size();
		if (objects != null)
			do
			{
				// When selected is not in the list, indexOf gives -1, so the search starts at the
				// first entry.
				int index = objects.indexOf(selected) + 1;
				if (index == objects.size())
					index = 0;
				selected = (GameObject)objects.elementAt(index);
			}
			while ((((selected.flags & 2) == 0) || ((selected.flags & 16) != 0)) && --steps > 0);
		return selected;
	}

	public GameObject previousSelectable()
	{
		int index = 0;
		if ((flags & 512) == 0)
			return selected;
		if (objects == null || objects.size() <= 0)
			return null;
		int steps = objects.size();
		if (objects != null)
			do
			{
				// When selected is not in the list, indexOf gives -1; -2 wraps to the last entry.
				int newIndex = objects.indexOf(selected) - 1;
				if (newIndex <= -1)
					newIndex = objects.size() - 1;
				selected = (GameObject)objects.elementAt(newIndex);
			}
			while ((((selected.flags & 2) == 0) || ((selected.flags & 16) != 0)) && --steps > 0);
		return selected;
	}

	public void update(int p_deltaMs)
	{
		super.update(p_deltaMs);
		flags |= 512;
	}

	public int start(int p_prevLevelId)
	{
		AppNHL2007 mainObj = AppNHL2007.instance;
		GameObject childObject = null;
		int type = 0;
		int photoId = 0;
		int size = 0;
		int sortKey = 0;
		byte[] levelResourceData = null;
		AnimatedSprite arena = mainObj.arena;
		int arenaHeight = arena.height >> 12;
		try
		{
			byte[] headerBuf = new byte[18];
			InputStream is;
			if ((is = AppNHL2007.openResource(levelId)) == null)
				return -1;
			// read may return fewer bytes than asked, so it loops until the header is full or the
			// stream ends.
			for (int n = 0, r; n < 18 && (r = is.read(headerBuf,n,18 - n)) > 0; n += r);
			// Each child record is 18 bytes, so header byte 17 = 3 gives 54 bytes after the
			// header.
			size = (headerBuf[17] & 0xFF) * 18;
			levelResourceData = new byte[size + 18];
			System.arraycopy(headerBuf,0,levelResourceData,0,18);
			for (int n = 0, r; n < size && (r = is.read(levelResourceData,18 + n,size - n)) > 0; n += r);
			is.close();
			System.gc();
		}
		catch (Exception e) {}

		int vX = levelResourceData[10] & 0xFF;
		int vY = levelResourceData[11] & 0xFF;
		int pX = levelResourceData[7] & 0xFF;
		int pY = levelResourceData[8] & 0xFF;
		// Byte values are shifted left by 12, the scale used for sizes and positions throughout.
		width = vX << 12;
		height = vY << 12;

		// A level smaller than the screen on either axis gets bounds centred on (pX, pY): with vX
		// = 100 and pX = 60, x runs from 10 << 12 to 110 << 12.
		if (((vX << 12 < mainObj.getScreenWidthFixed()) || (vY << 12 < mainObj.getScreenHeightFixed())))
			setBounds((pX - (vX >> 1) << 12),(pY - (vY >> 1) << 12),(pX + (vX >> 1) << 12),(pY + (vY >> 1) << 12));

		// Bytes 2 to 5 form a big-endian int, so 00 00 01 2C gives 300; a positive value loads the
		// background image.
		type = levelResourceData[2] << 24 & 0xFF000000 | levelResourceData[3] << 16 & 0xFF0000 | levelResourceData[4] << 8 & 0xFF00 | levelResourceData[5] << 0 & 0xFF;
		bgColor = type;
		if (bgColor > 0)
			background = mainObj.loadImage(bgColor,0);
		recordOffset = 18;
		int objectCount = levelResourceData[17] & 0xFF;
		int curIndex = 0;
		while (curIndex < objectCount)
		{
			photoId = levelResourceData[recordOffset + 2] << 24 & 0xFF000000 | levelResourceData[recordOffset + 3] << 16 & 0xFF0000 | levelResourceData[recordOffset + 4] << 8 & 0xFF00 | levelResourceData[recordOffset + 5] << 0 & 0xFF;
			// Record layout: 0-1 anchorX, 2-5 resource id, 6 type, 7-8 position, 9 signed depth,
			// 10-11 size, 12-13 sort key, 14-16 text background colour, 17 alignment nibbles.
			type = levelResourceData[recordOffset + 6];
			childObject = null;
			if (type == 2)
			{
				childObject = new AnimatedSprite(photoId,-1,-1);
				((AnimatedSprite)childObject).start(0);
				// Sprites are placed at the record position itself, while text areas and plain
				// objects below are centred on it by subtracting half their size.
				childObject.setPosition((levelResourceData[recordOffset + 7] & 0xFF) << 12,
										(levelResourceData[recordOffset + 8] & 0xFF) << 12,
										levelResourceData[recordOffset + 9] << 12);
			}
			else if ((type == 3) || (type == 4))
			{
				int area = levelResourceData[recordOffset + 10] & 0xFF;
				vY = levelResourceData[recordOffset + 11] & 0xFF;
				childObject = new TextArea(arena,false);
				childObject.setSize(area << 12,vY << 12,0);
				childObject.setPosition((levelResourceData[recordOffset + 7] & 0xFF) - (area >> 1) << 12,
										(levelResourceData[recordOffset + 8] & 0xFF) - (vY >> 1) << 12,
										levelResourceData[recordOffset + 9] << 12);
				if (photoId > 0)
					((TextArea)childObject).setTextResource(photoId);

				// The low nibble is the horizontal alignment and the high nibble the vertical one.
				int alignment = levelResourceData[recordOffset + 17] & 0xF;
				int vAlignment = levelResourceData[recordOffset + 17] >> 4 & 0xF;
				((TextArea)childObject).alignment = (short)alignment;
				((TextArea)childObject).verticalAlign = (short)vAlignment;
				// Type 4 differs from type 3 only by flag 128.
				if (type == 4)
					childObject.flags |= 128;
				int tBkColor;
				if ((tBkColor = levelResourceData[recordOffset + 14] << 16 & 0xFF0000 | levelResourceData[recordOffset + 15] << 8 & 0xFF00 | levelResourceData[recordOffset + 16] & 0xFF) != 0)
					((TextArea)childObject).backgroundColor = tBkColor;
			}
			else if (levelResourceData[recordOffset + 6] == 5)
			{
				childObject = new GameObject();
				int area = levelResourceData[recordOffset + 10] & 0xFF;
				vY = levelResourceData[recordOffset + 11] & 0xFF;
				childObject.setSize(area << 12,vY << 12,0);
				childObject.setPosition((levelResourceData[recordOffset + 7] & 0xFF) - (area >> 1) << 12,
										(levelResourceData[recordOffset + 8] & 0xFF) - (vY >> 1) << 12,
										0);
			}

			// Any other type ends loading with -1; children added so far stay attached.
			if (childObject == null)
				return -1;
			childObject.anchorX = levelResourceData[recordOffset + 0] << 8 & 0xFF00 | levelResourceData[recordOffset + 1] & 0xFF;
            sortKey = levelResourceData[recordOffset + 12] << 8 & 0xFF00 | levelResourceData[recordOffset + 13] & 0xFF;
            childObject.anchorY = sortKey;
			// vY now holds this record's height, so the allocateArrays test compares the text
			// area's own height with twice the arena height.
			if (childObject.anchorX == 1000)
				((TextArea)childObject).setFont(mainObj.getActiveIndicator());
			else if ((levelResourceData[recordOffset + 6] == 3) || (levelResourceData[recordOffset + 6] == 4))
				if ((vY > 2 * arenaHeight) && ((flags & 8192) != 0))
				    ((TextArea)childObject).allocateArrays();
			if (sortKey != 0)
				addSorted(childObject);
			addChild(childObject);
			recordOffset += 18;
			curIndex++;
		}
		flags |= 64;
		// Sorting and removing finished children happen once all records are added and before the
		// first selectable entry is chosen.
		sortIfNeeded();
		removeFinished();
		if ((objects != null) && (objects.size() > 0))
			selected = (GameObject)objects.firstElement();
		else
			selected = null;
		return super.start(p_prevLevelId);
	}

	public boolean handleEvent(GameObject source, int eventId, Object sender, int param)
	{
		// The event 4 cases act only while flag 256 is set: param 393216 always removes the top
		// entity, and params 4128 and 524288 need flag 1024, with 524288 ignored when flag 4096 is
		// set.
		if ((eventId == 4) && (param == 393216) && ((flags & 256) != 0))
		{
			AppNHL2007 game = AppNHL2007.instance;
			game.removeTopEntity();
			game.splashTimer = 0;
		}
		else if (eventId == 302)
		{
			// Keeps a removed child out of the selection list.
			if (objects != null)
				objects.removeElement(sender);
		}
		else if (eventId == 1)
		{
			// Frees the background image; draw then falls back to the fill colour unless flag 2048
			// is set.
			AppNHL2007 game = AppNHL2007.instance;
			game.releaseImage(background);
			background = null;
			System.gc();
		}
		else if ((eventId == 4) && ((flags & 1024) != 0) && ((flags & 256) != 0) && ((param == 4128) || (param == 524288)))
			if (((flags & 4096) == 0) || (param != 524288))
				AppNHL2007.instance.removeTopEntity();
		// Every event, handled here or not, still reaches the superclass.
		return super.handleEvent(source,eventId,sender,param);
	}

	public void draw(Graphics g)
	{
		AppNHL2007 game = AppNHL2007.instance;
		if (background != null)
			g.drawImage(background,clipRect[0] >> 12,clipRect[1] >> 12,20);
		else if ((flags & 2048) == 0)
		{
			// The clip is reset so the whole screen is filled whatever clip was left before.
			g.setColor(game.fillColor);
			g.setClip(0,0,game.screenWidth,game.screenHeight);
			g.fillRect(0,0,game.screenWidth,game.screenHeight);
		}
		// Only the children are shifted by the view offset; the translation is undone afterwards
		// so later drawing is not displaced.
		if (useViewOffset)
			g.translate(GameCanvas.viewOffsetX,0);
		super.draw(g);
		if (useViewOffset)
			g.translate( -GameCanvas.viewOffsetX,0);
	}
}
