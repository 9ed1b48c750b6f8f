/*
 * Shows one player's name, jersey number, position and up to eight rating bars over a panel
 * rectangle. Its sprites arrive as event 301 keyed by anchorX, and every event is reported as
 * handled. bindRoster picks the roster and player. refresh then reads that player's values,
 * chooses the rows in use by position and scales each value for drawBar. Sprites must be
 * registered before bindRoster, since refresh writes the stat rows without null checks.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerStatsPanel extends Level {
    private Skeleton            roster;
    private int                 playerIndex;
    /**
     * Panel rectangle in pixels, taken from the sprite with id 10.
     */
    private int                 viewX;
    private int                 viewY;
    private int                 viewW;
    private int                 viewH;
    /**
     * Scaled value per row; only the first count rows are drawn.
     */
    private int[]               stats = new int[8];
    private TextArea            nameSprite;
    private TextArea            numberSprite;
    private TextArea            positionSprite;
    private int                 count;
    private TextArea[]          statSprites = new TextArea[8];
    private AnimatedSprite[]    statBars = new AnimatedSprite[8];
    /**
     * Bar length in pixels, taken from the width of the last bar sprite registered.
     */
    private int                 barLength;

    public PlayerStatsPanel() {
        super(1548383);
        AppNHL2007 app = AppNHL2007.instance;
        this.flags |= 2048;
        this.focusX = app.getBackLabel();
        this.focusY = -1;
    }

    public final int start(int state) {
        super.start(state);
        return 100;
    }

    public final void draw(Graphics g) {
        AppNHL2007 app = AppNHL2007.instance;
        app.drawPanel(g, this.viewX, this.viewY, this.viewW, this.viewH, true);
        super.draw(g);
        if (this.useViewOffset) {
            g.translate(GameCanvas.viewOffsetX, 0);
        }

        // Bars are drawn in red at each bar sprite's left bound and y. They are shifted by the
        // view offset when useViewOffset is set, and the shift is undone afterwards.
        int color = 16711680;

        for (int i = 0; i < this.count; ++i) {
            int barX = this.statBars[i].bounds[0] >> 12;
            int barY = this.statBars[i].posY >> 12;
            drawBar(g, this.stats[i], this.barLength, color, barX, barY, false);
        }

        if (this.useViewOffset) {
            g.translate(-GameCanvas.viewOffsetX, 0);
        }

    }

    public final boolean handleEvent(GameObject sender, int eventType, Object data, int keycode) {
        switch (eventType) {
        case 301:
            GameObject source;
            int id;
            // Ids: 10 gives the rectangle, 20 the name, 50 the number, 51 the position, 31 to 38
            // the stat labels and 41 to 48 the bars. The id minus its base gives the row.
            if ((id = (source = (GameObject) data).anchorX) == 10) {
                this.viewX = source.posX >> 12;
                this.viewY = source.posY >> 12;
                this.viewW = source.width >> 12;
                this.viewH = source.height >> 12;
            } else if (id == 20) {
                this.nameSprite = (TextArea) data;
            } else if (id == 50) {
                this.numberSprite = (TextArea) data;
            } else if (id == 51) {
                this.positionSprite = (TextArea) data;
            } else if (id >= 31 && id <= 38) {
                this.statSprites[id - 31] = (TextArea) data;
            } else if (id >= 41 && id <= 48) {
                this.statBars[id - 41] = (AnimatedSprite) data;
                this.barLength = source.width >> 12;
            }
        default:
            return true;
        }
    }

    public final void bindRoster(Skeleton roster, int playerIndex) {
        this.roster = roster;
        this.playerIndex = playerIndex;
        this.refresh();
    }

    private final void refresh() {
        AppNHL2007 app = AppNHL2007.instance;
        int statCount = 0;
        if (this.nameSprite != null) {
            this.nameSprite.setText(this.roster.playerName[this.playerIndex], false);
        }

        if (this.numberSprite != null) {
            this.numberSprite.setNumber(this.roster.jerseyNumber[this.playerIndex]);
        }

        if (this.positionSprite != null) {
            // Position text resources follow the roster ones, so position of 1 maps to resource
            // rosterSize.
            this.positionSprite.setTextResource(this.roster.position[this.playerIndex] - 1 + app.rosterSize);
        }

        // Positions 1 to 5 use all eight rows, labelled 67 to 74, and set flag 2 on rows 1 to 7.
        // Position 6 uses one row, labelled 75, and clears flag 2 on rows 1 to 7. Any other
        // position leaves count at 0 and keeps the flags from the previous refresh.
        switch (this.roster.position[this.playerIndex]) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            this.stats[0] = this.roster.partPivotY[this.playerIndex];
            this.statSprites[0].setTextResource(67);
            ++statCount;
            this.stats[1] = this.roster.partScaleX[this.playerIndex];
            this.statSprites[1].setTextResource(68);
            ++statCount;
            this.stats[2] = this.roster.partScaleY[this.playerIndex];
            this.statSprites[2].setTextResource(69);
            ++statCount;
            this.stats[3] = this.roster.partAngleX[this.playerIndex];
            this.statSprites[3].setTextResource(70);
            ++statCount;
            this.stats[4] = this.roster.partPivotX[this.playerIndex];
            this.statSprites[4].setTextResource(71);
            ++statCount;
            this.stats[5] = this.roster.partAngleZ[this.playerIndex];
            this.statSprites[5].setTextResource(72);
            ++statCount;
            this.stats[6] = this.roster.partAngleY[this.playerIndex];
            this.statSprites[6].setTextResource(73);
            ++statCount;
            this.stats[7] = this.roster.partPivotZ[this.playerIndex];
            this.statSprites[7].setTextResource(74);
            ++statCount;

            for (int i = 1; i < 8; ++i) {
                this.statSprites[i].setFlag(2);
                this.statBars[i].setFlag(2);
            }
            break;
        case 6:
            this.stats[0] = this.roster.partAngleX[this.playerIndex];
            this.statSprites[0].setTextResource(75);
            ++statCount;

            for (int i = 1; i < 8; ++i) {
                this.statSprites[i].clearFlag(2);
                this.statBars[i].clearFlag(2);
            }
        }

        this.count = statCount;

        // Each 12-bit fixed-point value v becomes (v*100 - 122880)*100/70 >> 12, mapping 0.3 to 0
        // and 1.0 to 100: 4096 gives 100 and 2048 gives 28. Values under 1229 go negative. Scaling
        // happens in place, but the values are re-read from the roster on every refresh, so it
        // never compounds.
        for (int i = 0; i < this.count; ++i) {
            this.stats[i] *= 100;
            this.stats[i] -= 122880;
            this.stats[i] *= 100;
            this.stats[i] /= 70;
            this.stats[i] = this.stats[i] >> 12;
        }

    }
}
