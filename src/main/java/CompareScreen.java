/*
 * Shows a panel comparing two teams' statistics side by side, or one team's statistics when
 * rightTeam is null. In that one-team mode the left and right keys step through the league's
 * teams. The constructor only stores the teams. start lays out a seven-row grid of text areas and
 * fills it through refreshBars, which handleEvent calls again after each team change. Positions
 * and sizes are 12-bit fixed point and are shifted right by 12 to get pixels for drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class CompareScreen extends WidgetPanel {
    private Coach               rightTeam;
    private Coach               leftTeam;

    /**
     * Indexed by row 0 to 6: row 0 is the title row and rows 1 to 6 hold one statistic each.
     * rightBars sit in the first column, leftLabels span the middle two and leftBars sit in the
     * last.
     */
    private TextArea[]          leftBars = new TextArea[7];
    private TextArea[]          leftLabels = new TextArea[7];
    private TextArea[]          rightBars = new TextArea[7];

    public CompareScreen(Coach leftTeam, Coach rightTeam) {
        AppNHL2007 app = AppNHL2007.instance;
        this.leftTeam = leftTeam;
        this.rightTeam = rightTeam;
        this.flags |= 0x800;
        // focusY of -1 means no select label, the same value LineupScreen2 uses while its stats
        // panel is open.
        this.focusX = app.getBackLabel();
        this.focusY = -1;
    }

    public final int start(int state) {
        AppNHL2007 app = AppNHL2007.instance;
        // Values use 12 fractional bits: 896 << 7 is 28 << 12, a 28-pixel column, and the panel
        // is four columns wide; a label spans the two middle ones.
        int columnWidth = 896 << 7;
        // Each row is the arena text height plus 2 pixels (8192 is 2 << 12).
        int rowHeight = app.arena.height + 8192;
        int x = 0;
        // y starts one row above zero, so the titles (placed at y + rowHeight) and the first loop
        // row both land at y = 0; the titles share row 0 with leftLabels[0].
        int y = -rowHeight;

        this.setSize(columnWidth << 2, rowHeight * 7, 0);
        this.setPosition((app.screenWidth >> 1 << 12) - (this.width >> 1),
            (app.screenHeight >> 1 << 12) - (this.height >> 1), 0);

        TextArea title;
        (title = new TextArea(app.arena, false)).setPosition(x, y + rowHeight, 0);
        title.setSize(columnWidth, rowHeight, 0);
        title.alignment = 1;
        if (this.rightTeam != null) {
            title.setText(this.rightTeam.nameBytes, false);
        }

        this.addChild(title);
        (title = new TextArea(app.arena, false)).setPosition(x + columnWidth * 3, y + rowHeight, 0);
        title.setSize(columnWidth, rowHeight, 0);
        title.alignment = 1;
        if (this.rightTeam != null) {
            title.setText(this.leftTeam.nameBytes, false);
        }

        this.addChild(title);

        // Each pass places one row: a right bar 3 pixels (12288) in from column 0, a two-column
        // label from column 1, and a left bar starting 3 pixels before column 3. x is reset at the
        // end so each row starts at 0.
        for (int i = 0; i < 7; ++i) {
            y += rowHeight;
            this.rightBars[i] = new TextArea(app.arena, false);
            if (this.rightBars[i] != null) {
                this.rightBars[i].setPosition(12288, y, 0);
                this.rightBars[i].setSize(columnWidth, rowHeight, 0);
                this.rightBars[i].alignment = 1;
                this.addChild(this.rightBars[i]);
            }

            x += columnWidth;
            this.leftLabels[i] = new TextArea(app.arena, false);
            if (this.leftLabels[i] != null) {
                this.leftLabels[i].setPosition(x, y, 0);
                this.leftLabels[i].setSize(columnWidth << 1, rowHeight, 0);
                this.leftLabels[i].alignment = 1;
                // Row 0 gets no fixed label; rows 1 to 6 read text resources 82 to 87.
                if (i != 0) {
                    this.leftLabels[i].setTextResource(81 + i);
                }

                this.addChild(this.leftLabels[i]);
            }

            x += columnWidth << 1;
            this.leftBars[i] = new TextArea(app.arena, false);
            if (this.leftBars[i] != null) {
                this.leftBars[i].setPosition(x - 12288, y, 0);
                this.leftBars[i].setSize(columnWidth, rowHeight, 0);
                this.leftBars[i].alignment = 1;
                this.addChild(this.leftBars[i]);
            }

            x = 0;
        }

        this.refreshBars();
        return 100;
    }

    public final void draw(Graphics g) {
        AppNHL2007 app = AppNHL2007.instance;
        int x = this.posX >> 12;
        int y = this.posY >> 12;
        app.drawPanel(g, x, y, this.width >> 12, this.height >> 12, false);
        super.draw(g);
        // The arrows are placed from the name label. With a 56-pixel label, halfWidth is 28, so
        // the left mark is 21 pixels into the label and the right mark 14 pixels further on. Both
        // are centered on the label's height and offset by the panel position.
        int halfWidth = this.leftLabels[0].width >> 1 >> 12;
        int labelHeight = this.leftLabels[0].height >> 12;
        int arrowX = x + ((this.leftLabels[0].posX >> 12) + 3 * (halfWidth >> 2));
        int arrowTop = y + ((this.leftLabels[0].posY >> 12) - 1);
        if (this.rightTeam == null) {
            // arrows on the team name row hinting that the team can be switched
            g.setColor(0xFFFF00);
            int arrowY = arrowTop + (labelHeight >> 1);
            g.drawLine(arrowX + 1, arrowY - 1, arrowX + 1, arrowY + 1);
            g.drawLine(arrowX, arrowY, arrowX + 1, arrowY);
            int rightArrowX = arrowX + (halfWidth >> 1);
            g.drawLine(rightArrowX - 1, arrowY - 1, rightArrowX - 1, arrowY + 1);
            g.drawLine(rightArrowX, arrowY, rightArrowX + 1, arrowY);
        }
    }

    public final boolean handleEvent(GameObject sender, int eventType, Object data, int keycode) {
        AppNHL2007 app = AppNHL2007.instance;
        switch (eventType) {
        case 4:
            // Key 393216 closes the screen by removing the top entity. The event still reaches
            // super.handleEvent afterwards, as the team switches do.
            if (keycode == 393216) {
                app.removeTopEntity();
                break;
            } else if (app.league != null && this.rightTeam == null) {
                if (keycode == 8208) {
                    // Switching teams is for one-team mode only.
                    this.leftTeam = app.league.nextTeam(this.leftTeam);
                    this.refreshBars();
                    break;
                } else if (keycode == 16448) {
                    this.leftTeam = app.league.previousTeam(this.leftTeam);
                    this.refreshBars();
                }
            }
        default:
            break;
        }

        return super.handleEvent(sender, eventType, data, keycode);
    }

    /**
     * Row 6 is tacticValues[0][6] as an integer percentage of tacticValues[0][5], so 12 of 40
     * shows 30, and a zero denominator shows 0 instead of throwing. Row 0 bars are never written.
     */
    private final void refreshBars() {
        int percent;
        if (this.rightTeam == null) {
            this.leftLabels[0].setText(this.leftTeam.nameBytes, false);
            this.leftBars[1].setNumber(this.leftTeam.tacticValues[0][0]);
            this.leftBars[2].setNumber(this.leftTeam.tacticValues[0][1]);
            this.leftBars[3].setNumber(this.leftTeam.tacticValues[0][2]);
            this.leftBars[4].setNumber(this.leftTeam.tacticValues[0][3]);
            this.leftBars[5].setNumber(this.leftTeam.tacticValues[0][4]);
            if (this.leftTeam.tacticValues[0][5] != 0) {
                percent = this.leftTeam.tacticValues[0][6] * 100 / this.leftTeam.tacticValues[0][5];
            } else {
                percent = 0;
            }

            this.leftBars[6].setNumber(percent);
        } else {
            // In two-team mode row 1 shows goals where one-team mode shows tacticValues[0][0].
            this.leftBars[1].setNumber(this.leftTeam.goals);
            this.rightBars[1].setNumber(this.rightTeam.goals);
            this.leftBars[2].setNumber(this.leftTeam.tacticValues[0][1]);
            this.rightBars[2].setNumber(this.rightTeam.tacticValues[0][1]);
            this.leftBars[3].setNumber(this.leftTeam.tacticValues[0][2]);
            this.rightBars[3].setNumber(this.rightTeam.tacticValues[0][2]);
            this.leftBars[4].setNumber(this.leftTeam.tacticValues[0][3]);
            this.rightBars[4].setNumber(this.rightTeam.tacticValues[0][3]);
            this.leftBars[5].setNumber(this.leftTeam.tacticValues[0][4]);
            this.rightBars[5].setNumber(this.rightTeam.tacticValues[0][4]);
            if (this.leftTeam.tacticValues[0][5] != 0) {
                percent = this.leftTeam.tacticValues[0][6] * 100 / this.leftTeam.tacticValues[0][5];
            } else {
                percent = 0;
            }

            this.leftBars[6].setNumber(percent);
            if (this.rightTeam.tacticValues[0][5] != 0) {
                percent = this.rightTeam.tacticValues[0][6] * 100 / this.rightTeam.tacticValues[0][5];
            } else {
                percent = 0;
            }

            this.rightBars[6].setNumber(percent);
        }

    }
}
