import javax.microedition.lcdui.Graphics;

public final class RosterPanel extends Level
{
	/** Byte array marking which team IDs have been encountered. */
	private byte[] seenIds = new byte[32];
	/** Number of columns per row in the data array. */
	private byte columns;

	/** Text resource IDs for the header labels and column headers. */
	private int[] offsets;
	/** Array of (short) player attribute data; one record per player. Note first two fields are always name index and team ID */
	private short[] playData;
	/** Name datas for present players; note that these entries will be indexed by the name index from data */
	private String[] playNames;
	/** Number of records in the player pool. */
	private int entryCount;
	/** Recognized number of team IDs in roster data.  Used to support "All" option. */
	private byte distinctCount;

	/** Sequential array from 0 to numEntries-1, used to sort players without needing to move names around in memory.
	    This says where the player who should be at index i is currently. */
	private int[] order;
	/** Array of ints for indirect peek into order array for filtering displayed teams. */
	private int[] filtered;
	/** Flags indicating how the columns should be sorted, bit set means the sorted order is walked backwards. */
	private int sortFlags;
	/** Flags for which columns are displayed as fixed point values. */
	private int fixedPointMask;
	/** Number of records after filtering based on user change. */
	private int filteredCount;

	/** Header labels: title, team name and the three headers of the visible data columns. */
	private TextArea[] sideSprites = new TextArea[5];

	/** Optional marker sprite toggled along with the team filter mode. */
	private TextArea markerSprite;

	/** Grid of cell sprites, indexed by column then row. */
	private TextArea[][] cellSprites = new TextArea[6][4];

	/** Column the table is currently sorted by. */
	private byte sortColumn;

	/** Index of row sprite at screen top.  Use filtered[0 + ScrollIndex] to find actual data index. */
	private int scrollRow;

	/** Index of the first data column in view. */
	private byte scrollCol;
	/** Cursor Index relative to view; index of scrollCol + colIndex is actual data column. */
	private byte cursorCol, cursorRow;

	/** Countdown until a held direction repeats. */
	private int repeatTimer;
	/** ID of team being displayed (or -1 for none). */
	private byte filterTeam;

	/** Precision passed to fixed point cells. */
	private int scale;

	/** Arrow sprites shown while the table can scroll further. */
	private AnimatedSprite pageRightArrow, pageLeftArrow, scrollUpArrow, scrollDownArrow;
	private boolean needsRedraw;
	// Reference parameters for viewport highlight to draw.  Note all are in wholes, not fixed.
	private int highlightX, highlightW, highlightH, topBarY, topBarW, topBarH;

	public final void setScale(int v){
		scale = v;
	}

	public RosterPanel(int AnimId, int[] artOff, short[] dataArr, int ncolumns, int nentries, int sflags,
	    int whichFloat, String[] names){
		super(AnimId);
		AppNHL2007 midl = AppNHL2007.instance;
		offsets = artOff;
		playData = dataArr;
		this.playNames = names;
		this.columns = (byte) ncolumns;
		this.entryCount = nentries;
		this.sortFlags = sflags;
		this.fixedPointMask = whichFloat;

		scrollCol = 2;
		filterTeam = -1;
		scale = 1;

		focusX = midl.getBackLabel();
		lastIndex = -1;
		flags |= 0x800;
	}

	/**
	 * Builds the identity order and the team-ID list before any sort or filter runs. seenIds holds
	 * 32 entries, so at most 32 distinct team IDs can be recorded. The arrays get one spare slot
	 * past entryCount.
	 */
	public final int start(int val){
		AppNHL2007 appl = AppNHL2007.instance;
		// Copy sequential template into order
		order = new int[entryCount + 1];
		filtered = new int[entryCount + 1];
		// While filling order, also collect the distinct team IDs for filtering.
		for (int z = 0; z < entryCount; z++){
			order[z] = z;
			int idx = 0;
			// See if this entry is recognized already.
			for (idx = 0; idx < distinctCount; idx++)
				if (seenIds[idx] == playData[z * columns + 1]) break;
			// Record the team ID if it is new.
			if (idx == distinctCount){
				// Team IDs are stored as bytes, so IDs above 127 would come back negative and
				// never match playData again.
				seenIds[idx] = (byte) playData[z * columns + 1];
				distinctCount++;
			}
		}
		// The user's team in a league, otherwise one of the two match teams, becomes the initial
		// filter; with neither, -1 shows all.
		if (appl.league != null) this.filterTeam = (byte) appl.league.userTeam;
		else if (appl.currentMatch != null)
		// In a match, show the team selected by the match flags.
			if ((appl.currentMatch.flags & 0x400) != 0) filterTeam=(byte)appl.currentMatch.homeCoach.index;
			else this.filterTeam = (byte) appl.currentMatch.awayCoach.index;
		// sortColumn starts at 0, and scrollCol + cursorCol starts at 2, so this call always sorts
		// by column 2 on first start.
		refreshBoard();
		needsRedraw = true;
		return super.start(val);
	}

	public final void update(int delta){
		// Bits 0xf0000 hold the held direction; while any is set, the move repeats each time
		// repeatTimer runs out.
		if ((this.flags & 0xf0000) != 0){
			repeatTimer -= delta;
			// Repeat the held direction.
			if (repeatTimer <= 0) this.moveCursor((this.flags & 0xf0000));
		}
		super.update(delta);
	}

	public final void draw(Graphics g){
		AppNHL2007 appl = AppNHL2007.instance;
		if (needsRedraw){
			refreshCells();
			needsRedraw = false;
		}
		appl.drawPanel(g, posX, posY, width, height, true);
		if (this.useViewOffset) g.translate(GameCanvas.viewOffsetX, 0);
		g.setClip(posX, posY, width, height);
		// Render visible indicators for position in the table
		g.setColor(127);
		// Bar marking the selected column
		g.fillRect((this.cellSprites[cursorCol + 3][0].posX >> 12)
		    + (appl.absValue(((cellSprites[cursorCol + 3][0].width >> 12) - topBarW) >> 1)), topBarY, topBarW, topBarH);
		// Bar marking the selected row
		int indY = cellSprites[0][cursorRow].posY >> 12;
		g.fillRect(highlightX, indY, this.highlightW, this.highlightH);
		if (this.useViewOffset) g.translate(-GameCanvas.viewOffsetX, 0);
		super.draw(g);
	}

	public final boolean handleEvent(GameObject source, int msg, Object msgObj, int msgData){
		AppNHL2007 appl = AppNHL2007.instance;
		int index = 0;
		switch (msg) {
			case 4 :
				switch (msgData) {
					case 1024 :
						// Step to the next team filter.
						// Note match mode, if engaged, only offers the two playing teams and "all".
						if ((this.flags & 0x100000) != 0){
							if (appl.currentMatch != null){
								int homeTeamId = appl.currentMatch.homeCoach.index;
								int awayTeamId = appl.currentMatch.awayCoach.index;
								do{
									filterTeam++;
									if (filterTeam >= appl.teamCount) filterTeam = -1;
								}
								while (filterTeam != homeTeamId && filterTeam != awayTeamId && filterTeam != -1);
							}
							else{
								filterTeam++;
								if (filterTeam >= distinctCount) filterTeam = -1;
							}
							// A new filter changes filteredCount, so the view returns to the top
							// to keep scrollRow in range.
							scrollRow = 0;
							cursorRow = 0;
							needsRedraw = true;
						}
					break;
					case 2048 :
						// Step to the previous team filter.
						// Note match mode, if engaged, only offers the two playing teams and "all".
						if ((this.flags & 0x100000) != 0){
							if (appl.currentMatch != null){
								int homeTeamId = appl.currentMatch.homeCoach.index;
								int awayTeamId = appl.currentMatch.awayCoach.index;
								do{
									filterTeam--;
									if (filterTeam < -1) filterTeam = (byte) (appl.teamCount - 1);
								}
								while (filterTeam != homeTeamId && filterTeam != awayTeamId && filterTeam != -1);
							}
							else{
								filterTeam--;
								if (filterTeam < -1) filterTeam = (byte) (distinctCount - 1);
							}
							scrollRow = 0;
							cursorRow = 0;
							needsRedraw = true;
						}
					break;
					// These keys re-sort by the column under the cursor.
					case 4128 :
					case 524288 :
						refreshBoard();
					break;
					case 8208 :
						this.moveCursor(0x10000);
					break;
					case 16448 :
						this.moveCursor(0x20000);
					break;
					case 32772 :
						this.moveCursor(0x40000);
					break;
					case 65792 :
						this.moveCursor(0x80000);
					break;
				}
			break;
			case 5 :
				// Clear the held direction flags.
				flags &= ~(0xf0000);
			break;
			// Releases references on close. The names array is emptied in place, so any other
			// holder of the same array sees nulls too.
			case 1 :
				if ((flags & 0x200000) != 0){
					if (appl.topEntity() != this) appl.removeTopEntity();
				}
				// Nuke the arrays the modal holds references to, so GC can find them.
				offsets = null;
				playData = null;
				// Clear the names too.
				if (playNames != null) for (index = 0; index < entryCount; index++) playNames[index] = null;
				playNames = null;
				order = null;
				filtered = null;
			break;
			case 301 :
				GameObject obj = (GameObject) msgObj;
				index = obj.anchorX;
				if (index >= 1 && index <= 5){
					sideSprites[index - 1] = (TextArea) msgObj;
					// Set the title text.
					if (index - 1 == 0) sideSprites[0].setTextResource(offsets[0]);
				}
				else if (index == 6){
					markerSprite = (TextArea) msgObj;
					markerSprite.allocateArrays();
				}
				else if (index >= 10 && index <= 45){
					// Cell anchors encode row and column as decimal digits: 23 gives row 1, column
					// 3. Columns 6 to 9 are ignored.
					int cellRow = index / 10 - 1;
					int cellCol = index % 10;
					if (cellCol < 6) cellSprites[cellCol][cellRow] = (TextArea) msgObj;
				}
				else if (index >= 50 && index <= 53){
					switch (index - 50) {
						case 0 :
							scrollUpArrow = (AnimatedSprite) msgObj;
						break;
						case 1 :
							scrollDownArrow = (AnimatedSprite) msgObj;
						break;
						case 2 :
							pageLeftArrow = (AnimatedSprite) msgObj;
						break;
						case 3 :
							pageRightArrow = (AnimatedSprite) msgObj;
						break;
					}
				}
				else if (index == 7){
					// Anchors 7, 8 and 9 only supply geometry. Their objects are flagged with bit
					// 1 once their bounds are read.
					setSize(obj.width >> 12, obj.height >> 12, 0);
					setPosition(obj.posX >> 12, obj.posY >> 12, 0);
					obj.flags |= 1;
				}
				else if (index == 8){
					highlightX = obj.posX >> 12;
					highlightW = obj.width >> 12;
					highlightH = obj.height >> 12;
					obj.flags |= 1;
				}
				else if (index == 9){
					topBarY = obj.posY >> 12;
					topBarW = obj.width >> 12;
					topBarH = obj.height >> 12;
					obj.flags |= 1;
				}
			break;
		}
		return super.handleEvent(source, msg, msgObj, msgData);
	}

	/**
	 * Two columns stay fixed on screen, so scrollCol never drops below 2. With three data columns
	 * visible, it stays at most columns - 3. Rows show four at a time.
	 */
	private final void moveCursor(int whichKey){
		int oldY = scrollRow;
		int oldX = scrollCol;
		flags &= ~(0xf0000);
		flags |= whichKey;
		// The repeat delay after each step, in the same units as update's delta.
		repeatTimer = 300;

		if ((flags & 0x10000) != 0) cursorCol--;
		if ((flags & 0x20000) != 0) cursorCol++;
		if ((flags & 0x40000) != 0) cursorRow--;
		if ((flags & 0x80000) != 0) cursorRow++;

		// Scroll columns to the left
		if (cursorCol < 0){
			cursorCol = 0;
			scrollCol--;
			if (scrollCol < 2) scrollCol = 2;
		}
		// Caps the cursor so that scrollCol + cursorCol never passes the last data column.
		if (cursorCol >= columns - 2) cursorCol = (byte) (columns - 2 - 1);
		// Scroll columns to the right
		if (cursorCol >= 3){
			cursorCol = 2;
			scrollCol++;
			if (scrollCol >= columns - 3) scrollCol = (byte) (columns - 3);
		}
		// Scroll rows up
		if (cursorRow < 0){
			cursorRow = 0;
			scrollRow--;
			if (scrollRow < 0) scrollRow = 0;
		}
		// With an empty filter the cursor stays on row 0.
		if (cursorRow >= filteredCount) cursorRow = (byte) AppNHL2007.maxInt(0, filteredCount - 1);
		// Scroll rows down
		if (cursorRow >= 4){
			cursorRow = 3;
			scrollRow++;
			// With fewer than four filtered rows this can go negative, for example to -2 with two
			// rows.
			if (scrollRow >= filteredCount - 4) scrollRow = filteredCount - 4;
		}
                // The redraw itself is deferred to draw().
		if (oldY != scrollRow || oldX != scrollCol)
                    needsRedraw = true;
	}

	/** Refresh data grid and sidelines from player data and indices, using modal's current offset and scroll values. */
	private final void refreshCells(){
		AppNHL2007 appl = AppNHL2007.instance;
		Coach k = null;
		// Fixed-point divisors with 12 fraction bits: 40960 is 10.0 and 4096000 is 1000.0.
		int divisorTen = 40960;
		int divisorThousand = 4096000;
                int fcount = 0;
		// Rebuilds filtered from the current sort order. It must run before the walk below, which
		// reads only filtered.
		for (int x = 0; x < entryCount; x++){
			int j = order[x] * columns;
			if (this.filterTeam == -1 || playData[j + 1] == this.filterTeam){
				filtered[fcount] = order[x];
				fcount++;
			}
		}
		filteredCount = fcount;
		// Mark the unused tail of filtered as empty.
		for (; fcount < entryCount; fcount++)
			filtered[fcount] = -1;
		sideSprites[1].setTextResource(offsets[1]);
		int index, rowStart, number;
		// Headers for the visible data columns; blank past the last column.
		for (index = 2; index < 5; index++){
			if ((number = index + scrollCol - 2) < columns) sideSprites[index].setTextResource(offsets[number]);
			else sideSprites[index].setTextResource(-1);
		}

		int step, i = 0, offset, terminator;
		// Walk the sorted order forward.
		if (((sortFlags >> sortColumn) & 1) == 0){
			offset = scrollRow;
			terminator = filteredCount;
			step = 1;
		}
		// Walk the sorted order backward.
		else{
			// Walking backward starts scrollRow entries from the end, for example at index 7 with
			// ten rows and scrollRow 2.
			offset = (filteredCount) - 1 - scrollRow;
			terminator = -1;
			step = -1;
		}
		for (int c = offset; c - terminator != 0; c += step){
			rowStart = filtered[c] * columns;

			if (this.filterTeam == -1 || playData[rowStart + 1] == filterTeam){
				// Loads team data only when the team changes between rows, releasing the previous
				// one outside a match.
				if (k == null || k.index != playData[rowStart + 1]){
					if (k != null){
						if (appl.currentMatch == null) k.releaseFormation();
						k = null;
					}
					if (appl.league != null){
						k = appl.league.teams[playData[rowStart + 1]];
						if (k.formation == null) k.setupTeam(true, true);
					}
					else if (appl.currentMatch != null){
						if (playData[rowStart + 1] == appl.currentMatch.homeCoach.index) k = appl.currentMatch.homeCoach;
						else if (playData[rowStart + 1] == appl.currentMatch.awayCoach.index)
							k = appl.currentMatch.awayCoach;
					}
					else{
						k = appl.createRoster(playData[rowStart + 1]);
						k.setupTeam(true, true);
					}
					if (this.filterTeam != -1) this.sideSprites[1].setText(k.nameBytes, false);
				}
				// Fill the six cells of this row.
				for (int col = 0; col < 6; col++){
					int p;
					index = col;
					if (col >= 3) index = index - 3 + scrollCol;
					// MAX_VALUE marks a text cell; any other value is drawn as a number.
					number = Integer.MAX_VALUE;
					switch (col) {
						case 0 :
							// Display the row number on screen.
							number = i + scrollRow + 1;
						break;
						// Player name and team name are text
						case 1 :
						case 2 :
						break;
						default :
							if (index < columns){
								number = playData[rowStart + index];
								break;
							}
						break;
					}
					// Numeric cell
					if (number != Integer.MAX_VALUE){
						if (col >= 3 && ((fixedPointMask >> index) & 1) != 0){
							// Low 15 bits are the value; bit 15 selects the divisor.
							p = (number & 0x7FFF) << 12;
							if ((number & 0x8000) == 0) p = AppNHL2007.fixedDivide(p, divisorTen);
							else p = AppNHL2007.fixedDivide(p, divisorThousand);
							cellSprites[col][i].setFixedPoint(p, scale);
						}
						else cellSprites[col][i].setNumber(number);
					}
					else if (col == 1){
						if (playNames == null) cellSprites[col][i].setText(k.formation.playerName[playData[rowStart + 0]],
						    false);
						else cellSprites[col][i].setText(playNames[playData[rowStart + 0]], false);
					}
					else if (col == 2) cellSprites[col][i].setText(k.nameBytes, false);
					else cellSprites[col][i].setTextResource(-1);
				}
				i++;
				// Four rows fit on screen.
				if (i >= 4 || i >= entryCount) break;
			}
		}
		// Release the last team's formation outside of a match.
		if (k != null && appl.currentMatch == null) k.releaseFormation();
		// Clear out all remaining rows in the cellSprites array
		for (; i < 4; i++)
			for (index = 0; index < 6; index++)
				cellSprites[index][i].setTextResource(-1);

		if (this.markerSprite != null){
			if ((flags & 0x100000) != 0 && (markerSprite.flags & 2) == 0)
				markerSprite.flags |= 2;
			else if ((flags & 0x100000) == 0
			    && (markerSprite.flags & 2) != 0)
				markerSprite.flags &= ~2;
		}
		index = columns;
		if (index >= 6){
			// Model displays three side columns, plus three on screen for all else. So if we have want horizontal scrolling,
			// we need to be six or more. Even with more, the field scroll index will be capped.
			if (scrollCol < columns - 3) pageRightArrow.flags |= 2;
			else pageRightArrow.flags &= ~2;
			if (scrollCol > 2) pageLeftArrow.flags |= 2;
			else pageLeftArrow.flags &= ~2;
		}

		if (filteredCount > 4){
			if (scrollRow < filteredCount - 4) scrollDownArrow.flags |= 2;
			else scrollDownArrow.flags &= ~2;
			if (scrollRow > 0) scrollUpArrow.flags |= 2;
			else scrollUpArrow.flags &= ~2;
		}
	}

	private final void refreshBoard(){
		// Re-sorts only when the cursor column changes, so repeated keys on the same column do not
		// sort again.
		if (sortColumn != (this.scrollCol + this.cursorCol)){
			sortColumn = (byte) (scrollCol + cursorCol);
			// Sort the order array by the selected column.
			AppNHL2007.heapSortShortIndexed(playData, order, entryCount, columns, sortColumn);
			needsRedraw = true;
		}
	}
}
