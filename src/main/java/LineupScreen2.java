/*
 * Edits one group of a team's lineup: a list of slots, each holding a formation player index or
 * -1, copied from team.lineupSlots. The slots are written back only when every slot is filled. The
 * constructor picks the slot count and label layout from lineupType. start runs as stages 0, 10
 * and 50, each returning the next, to build the formation if needed, gather eligible bench players
 * and load the current slots. Sprites arrive through event 301 keyed by anchorX, event 0 lays them
 * out and labels them, and the left and right keys swap the selected slot's player through
 * cycleBench.
 */
import javax.microedition.lcdui.Graphics;

public final class LineupScreen2 extends MenuSprite {

    private int                 lineupType;
    /**
     * slotCount slots are laid out rowSize per row. centerRow is the lineupSlots row used by types
     * other than 0 and 1. The two label bases are text resource offsets for row and column
     * headers.
     */
    private int                 slotCount;
    private int                 rowSize;
    private int                 benchCount;
    private int                 centerRow;
    private int                 rowLabelBase;
    private int                 columnLabelBase;
    
    private Coach               team;
    private TextArea            headSprite;
    /**
     * Sprite arrays are indexed by slot and filled from event 301; entries for slots at or above
     * slotCount stay null.
     */
    private TextArea[]          topSprites = new TextArea[9];
    private TextArea[]          leftSprites = new TextArea[9];
    private TextArea[]          centerSprites = new TextArea[9];
    private TextArea[]          rightSprites = new TextArea[9];
    /**
     * Formation player index per slot, or -1 for an empty slot.
     */
    private int[]               slotPlayers = new int[9];
    // each entry: [player index, assigned slot or -1]
    private int[][]             benchEntries = new int[16][2];
    
    private PlayerStatsPanel    statsPanel;

    public LineupScreen2(Coach team, int lineupType, int flags) {
        super(flags);
        this.team = team;
        this.lineupType = lineupType;

        // Type 0 takes a 3x3 block of lineupSlots (9 slots), type 1 a 3x2 block (6 slots), and any
        // other type a single row of 5.
        switch (this.lineupType) {
        case 0:
            this.slotCount = 9;
            this.rowSize = 3;
            this.rowLabelBase = 40;
            this.columnLabelBase = 76;
            this.centerRow = -1;
            break;
        case 1:
            this.slotCount = 6;
            this.rowSize = 2;
            this.rowLabelBase = 40;
            this.columnLabelBase = 79;
            this.centerRow = -1;
            break;
        default:
            this.slotCount = 5;
            this.rowSize = 5;
            this.rowLabelBase = -1;
            this.columnLabelBase = 76;
            // Type 2 reads row 3 of lineupSlots and any higher type reads row 4; a rowLabelBase of -1
            // turns off per-row header text in layoutSprites.
            this.centerRow = lineupType == 2 ? 3 : 4;
            break;
        }

        this.flags &= ~0x800;
    }

    public final int start(int state) {
        boolean inGroup;
        int count;
        switch (state) {
        case 0:
            this.statsPanel = new PlayerStatsPanel();
            if (this.statsPanel != null) {
                this.statsPanel.start(0);
            }

            // A team without a formation is built here. Flag 0x10000 records that, and the roster
            // and main resources are released right after the build.
            if (this.team.formation == null) {
                this.team.setupTeam(true, true);
                this.flags |= 0x10000;
                AppNHL2007 app = AppNHL2007.instance;
                app.releaseRosterResource();
                app.releaseMainResource();
            }

            return 10;
        case 10:
            count = 0;

            int index;
            // Both columns must start at -1, because bindSlot scans all 16 entries and cycleBench
            // treats -1 in column 1 as a free player.
            for (index = 0; index < 16; ++index) {
                this.benchEntries[index][0] = -1;
                this.benchEntries[index][1] = -1;
            }

            // Bench membership is chosen by position: up to 3 for type 0, 4 to 5 for type 1,
            // below 6 for others. More than 16 matches would overrun benchEntries.
            for (index = 0; index < this.team.formation.partCount; ++index) {
                inGroup = false;
                switch (this.lineupType) {
                case 0:
                    inGroup = this.team.formation.position[index] <= 3;
                    break;
                case 1:
                    inGroup = this.team.formation.position[index] > 3 && this.team.formation.position[index] < 6;
                    break;
                default:
                    inGroup = this.team.formation.position[index] < 6;
                }

                if (inGroup) {
                    // Only the player index is stored here; the slot column is filled later by
                    // refreshSlots through bindSlot.
                    this.benchEntries[count++][0] = index;
                }
            }

            this.benchCount = count;
            return 50;
        case 50:
            count = 0;

            for (int slot = 0; slot < 9; ++slot) {
                this.slotPlayers[slot] = -1;
            }

            // The 5x5 grid is walked row by row, then column by column, which gives the slots a
            // fixed order. saveLineup walks it the same way, so slot k maps back to the same cell;
            // in type 0, slot 4 is row 1, column 1.
            for (int row = 0; row < 5; ++row) {
                for (int col = 0; col < 5; ++col) {
                    inGroup = false;
                    switch (this.lineupType) {
                    case 0:
                        inGroup = col <= 2 && row < 3;
                        break;
                    case 1:
                        inGroup = col >= 3 && row < 3;
                        break;
                    default:
                        inGroup = row == this.centerRow;
                    }

                    if (inGroup) {
                        this.slotPlayers[count++] = this.team.lineupSlots[row][col];
                    }
                }
            }

            return 99;
        default:
            return super.start(state);
        }
    }

    public final boolean handleEvent(GameObject sender, int eventType, Object sourceSprite, int keycode) {
        AppNHL2007 app = AppNHL2007.instance;

        switch (eventType) {
        case 0:
            // Type 3 pushes the last slot's row down by half the spacing between the last two
            // rows: with rows at 80 and 100 pixels, it moves to 110. This runs before the labels
            // are set.
            if (this.lineupType == 3) {
                int lastIndex = this.slotCount - 1;
                int newY = this.topSprites[lastIndex].posY + (
                    this.topSprites[lastIndex].posY - this.topSprites[lastIndex - 1].posY >> 1);
                this.topSprites[lastIndex].setPosition(this.topSprites[lastIndex].posX, newY, 0);
                this.leftSprites[lastIndex].setPosition(this.leftSprites[lastIndex].posX, newY, 0);
                this.centerSprites[lastIndex].setPosition(this.centerSprites[lastIndex].posX, newY, 0);
                if (this.rightSprites[lastIndex] != null) {
                    this.rightSprites[lastIndex].setPosition(this.rightSprites[lastIndex].posX, newY, 0);
                }
            }

            this.layoutSprites();
            this.refreshSlots();
            break;
        case 1:
            this.saveLineup();
            break;
        // Result of the dialog opened on back: any choice closes the dialog, and choice 0 (item
        // 143) also closes this screen. Choice 1 falls through to key handling, where it matches
        // no key.
        case 1401:
            if (keycode > -1) {
                app.removeTopEntity();
                if (keycode == 0) {
                    app.removeTopEntity();
                    return false;
                }
            }
        case 4:
            // While the stats panel is shown, every key is swallowed. Only 4128 and 393216 close
            // the panel: they send it event 1 and restore the select label.
            if ((this.flags & 0x20000) != 0) {
                switch (keycode) {
                case 4128:
                case 393216:
                    this.flags &= ~0x20000;
                    this.statsPanel.handleEvent(null, 1, null, 0);
                    this.setFocusY(app.getSelectLabel());
                    app.setAwayIndicatorValue(this.focusY);
                    break;
                default:
                    break;
                }

                return true;
            }

            switch (keycode) {
            case 393216:
                // Back with an incomplete lineup opens a two-item dialog instead of leaving, but
                // only when this screen is on top and no entity is current. With a full lineup,
                // back reaches super.handleEvent.
                if (!this.isLineupFull() && app.topEntity() == this && app.currentEntity == null) {
                    DialogPanel dialog = new DialogPanel(232, null, this);
                    dialog.addItemFromResource(143,0);
                    dialog.addItemFromResource(144, 1);
                    app.addEntity(dialog);
                    app.tick(0);
                    return false;
                }
                break;
            case 8208:
                this.cycleBench(true);
                break;
            case 16448:
                this.cycleBench(false);
            default:
                break;
            }
            break;
        case 301:
            // anchorX selects the role: 1000 is the heading, 1 to 9 are name sprites, 11 to 19 row
            // headers, 21 to 29 column headers and 31 to 39 jersey numbers. The id minus its base
            // gives the slot.
            int uiId = ((GameObject) sourceSprite).anchorX;
            int lastSlot = -1;
            if (uiId == 1000) {
                this.headSprite = (TextArea) sourceSprite;
                this.headSprite.setTextResource(214 + this.lineupType);
            } else if (uiId >= 11 && uiId < 20) {
                if ((lastSlot = uiId - 11) < this.slotCount) {
                    this.topSprites[lastSlot] = (TextArea) sourceSprite;
                }

                // Header sprites narrower than 20 pixels (81920) switch the row labels from the
                // set at resource 40 to the set at 354; the first narrow one decides.
                if (this.rowLabelBase == 40 && this.topSprites[lastSlot] != null
                    && this.topSprites[lastSlot].width < 81920) {
                    this.rowLabelBase = 354;
                }
            } else if (uiId >= 1 && uiId < 10) {
                if ((lastSlot = uiId - 1) < this.slotCount) {
                    this.leftSprites[lastSlot] = (TextArea) sourceSprite;
                }
            } else if (uiId >= 21 && uiId < 30) {
                if ((lastSlot = uiId - 21) < this.slotCount) {
                    this.centerSprites[lastSlot] = (TextArea) sourceSprite;
                }
            } else if (uiId >= 31 && uiId < 40 && (lastSlot = uiId - 31) < this.slotCount) {
                this.rightSprites[lastSlot] = (TextArea) sourceSprite;
            }

            // Sprites for slots this group does not use get flag 0x1 and are not passed on.
            if (lastSlot > -1 && lastSlot >= this.slotCount) {
                ((GameObject) sourceSprite).flags |= 0x1;
                break;
            }

            // Header and number sprites are also handed to super as event 302, and false is
            // returned. Name sprites and the heading go on to super.handleEvent as event 301.
            if ((uiId >= 11 && uiId < 20)
                || (uiId >= 21 && uiId < 30)
                || (uiId >= 31 && uiId < 40)) {
                super.handleEvent(null, 302, sourceSprite, 0);
                return false;
            }
            break;
        }

        return super.handleEvent(sender, eventType, sourceSprite, keycode);
    }

    public final void draw(Graphics g) {
        if (this.background == null) {
            AppNHL2007.instance.drawPanel(g, 0, 0, this.width >> 12, this.height >> 12, true);
        }

        super.draw(g);
        if ((this.flags & 0x20000) != 0 && this.statsPanel != null) {
            this.statsPanel.draw(g);
        }
    }

    /**
     * index is 1-based, so index 1 is slot 0. Setting 0x20000 makes draw paint the panel and makes
     * handleEvent route keys to its close check.
     */
    public final void runAction(int index) {
        AppNHL2007 app = AppNHL2007.instance;
        if (this.slotPlayers[index - 1] > -1 && this.statsPanel != null) {
            this.statsPanel.bindRoster(this.team.formation, this.slotPlayers[index - 1]);
            this.flags |= 0x20000;
            this.statsPanel.handleEvent(null, 0, null, 0);
            this.setFocusY(-1);
            app.setAwayIndicatorValue(this.focusY);
        }
    }

    private final void layoutSprites() {
        int row = 0;
        int column = 0;
        int rowFill = 0;
        int slot = 0;

        // row and column advance together: every rowSize slots, row goes up by one and column
        // wraps to 0. With the default bases, type 0 slot 4 gets row label 41 and column label 77.
        while (slot < this.slotCount) {
            if (rowFill >= this.rowSize) {
                ++row;
                rowFill = 0;
            }

            if (column >= this.rowSize) {
                column = 0;
            }

            if (this.topSprites[slot] != null) {
                if (this.rowLabelBase > -1) {
                    this.topSprites[slot].setTextResource(this.rowLabelBase + row);
                } else if (this.lineupType == 3 && slot == this.slotCount - 1) {
                    this.topSprites[slot].setTextResource(361);
                }
            }

            if (this.centerSprites[slot] != null) {
                // Type 3 skips one column label from column 2 on and blanks the last one. Its five
                // slots get 76, 77, 79, 80 and no label.
                if (this.lineupType == 3 && column >= 2) {
                    if (slot == this.slotCount - 1) {
                        this.centerSprites[slot].setTextResource(-1);
                    } else {
                        this.centerSprites[slot].setTextResource(this.columnLabelBase + column + 1);
                    }
                } else {
                    this.centerSprites[slot].setTextResource(this.columnLabelBase + column);
                }
            }

            ++slot;
            ++rowFill;
            ++column;
        }

    }

    /**
     * Empty slots show nothing. Filled slots show the player's name and jersey number and record
     * their slot in benchEntries, which cycleBench reads to skip players already placed.
     */
    private final void refreshSlots() {
        for (int slot = 0; slot < this.slotCount; ++slot) {
            if (this.leftSprites[slot] != null) {
                if (this.slotPlayers[slot] == -1) {
                    this.leftSprites[slot].setTextResource(-1);
                    if (this.rightSprites[slot] != null) {
                        this.rightSprites[slot].setTextResource(-1);
                    }
                } else {
                    this.leftSprites[slot].setText(this.team.formation.playerName[this.slotPlayers[slot]], false);
                    this.bindSlot(this.slotPlayers[slot], slot);
                    if (this.rightSprites[slot] != null) {
                        this.rightSprites[slot].setNumber(this.team.formation.jerseyNumber[this.slotPlayers[slot]]);
                    }
                }
            }
        }

    }

    /**
     * Writes slotIndex, or -1 to free the player, into the first bench entry holding lineupIndex.
     * An index with no matching entry changes nothing.
     */
    private final void bindSlot(int lineupIndex, int slotIndex) {
        for (int i = 0; i < 16; ++i) {
            if (this.benchEntries[i][0] == lineupIndex) {
                this.benchEntries[i][1] = slotIndex;
                return;
            }
        }

    }

    /**
     * Replaces the selected slot's player with the next bench entry that has no slot. A filled
     * slot searches from its own player's position, toLeft going to lower positions and otherwise
     * higher. It stops at the end without wrapping, which empties the slot. An empty slot starts
     * from the far end of the chosen direction. Example with four entries, the slot holding entry
     * 1, entry 2 placed and entry 3 free: stepping up checks 1 and 2, then takes 3; pressing again
     * finds nothing and empties the slot.
     */
    private final void cycleBench(boolean toLeft) {
        int nextPlayer = -1;
        int benchPos = -1;
        boolean wrapAllowed = false;
        int currentPlayer = this.slotPlayers[this.selected.anchorY - 1];
        int step;
        if (currentPlayer != -1) {
            for (step = 0; step < this.benchCount; ++step) {
                if (this.benchEntries[step][0] == currentPlayer) {
                    benchPos = step;
                    break;
                }
            }
        } else {
            benchPos = toLeft ? this.benchCount - 1 : 0;
            wrapAllowed = true;
        }

        for (step = 0; step < this.benchCount; ++step) {
            if (this.benchEntries[benchPos][1] == -1) {
                nextPlayer = this.benchEntries[benchPos][0];
                break;
            }

            if (toLeft) {
                if (--benchPos < 0) {
                    if (!wrapAllowed) {
                        break;
                    }

                    wrapAllowed = false;
                    benchPos = this.benchCount - 1;
                }
            } else if (++benchPos >= this.benchCount) {
                if (currentPlayer != -1) {
                    break;
                }

                wrapAllowed = false;
                benchPos = 0;
            }
        }

        // The old player is freed so later cycles can pick it again; a nextPlayer of -1 leaves the
        // slot empty.
        this.bindSlot(currentPlayer, -1);
        this.slotPlayers[this.selected.anchorY - 1] = nextPlayer;
        if (nextPlayer != -1) {
            this.bindSlot(nextPlayer, this.selected.anchorY - 1);
        }

        this.refreshSlots();
    }

    /**
     * A group with zero slots counts as full.
     */
    private final boolean isLineupFull() {
        for (int i = 0; i < this.slotCount; ++i) {
            if (this.slotPlayers[i] == -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Writes nothing unless every slot is filled. Only changed cells are written, and each one
     * sets team flag 0x1000, so an unchanged lineup leaves the flag as it was.
     */
    private final void saveLineup() {
        if (this.isLineupFull()) {
            int slot = 0;
            for (int row = 0; row < 5; ++row) {
                for (int col = 0; col < 5; ++col) {
                    boolean inGroup = false;
                    switch (this.lineupType) {
                    case 0:
                        inGroup = col <= 2 && row < 3;
                        break;
                    case 1:
                        inGroup = col >= 3 && row < 3;
                        break;
                    default:
                        inGroup = row == this.centerRow;
                    }

                    if (inGroup) {
                        if (this.team.lineupSlots[row][col] != this.slotPlayers[slot]) {
                            this.team.lineupSlots[row][col] = this.slotPlayers[slot];
                            this.team.flags = this.team.flags | 0x1000;
                        }

                        ++slot;
                    }
                }
            }
        }

    }
}
