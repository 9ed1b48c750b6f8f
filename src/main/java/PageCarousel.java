import javax.microedition.lcdui.Graphics;

public final class PageCarousel extends Level
{
    /*
     * Carousel with two panels, each showing one entry of the page list.
     *
     * mode selects what activate() does:
     * - 0: custom match, asks which of the two selected entries to use and starts the match.
     * - 1: coaching, asks for confirmation if a season save exists, otherwise queues the load screen.
     * - 2: roster, opens the roster screen for the current entry.
     *
     * In dual mode both panels start from the last chosen pair (speedStep / playerCount),
     * otherwise the current panel starts from timeLimit.
     */

    private AnimatedSprite[] panels = new AnimatedSprite[2]; /* Two main carousel panels: 0 = left panel, 1 = right panel */
    private int[] positionsX = new int[2];/* Horizontal positions for the two visible panels */
    private int[] positionsY = new int[2];/* Vertical positions for the two visible panels */
    private int[] pageIndices = new int[2];/* Current item index selected for the left and right visible panels */
    private int pageCount;   /* Number of panel pages registered from sprites */
    private AnimatedSprite[][] cellGrid = new AnimatedSprite[2][7]; /* Rating bar sprites for each panel, slots 1-6 are drawn */
    private TextArea[] views = new TextArea[2]; /* Text slots for item names displayed in each panel */
    private Coach[] pages = new Coach[32]; /* Loaded entries, filled during start() */
    private int delay;  /* Delay counter for repeated previousPage/nextPage actions when holding keys */
    private int current; /* Current visible panel index: 0 = left panel, 1 = right panel */
    private int pageIndex; /* Current logical item index, for the data list */
    private int barWidth; /* Width of the rating bar sprites */
    private int threshold; /* Rating threshold used to rescale the bars */
    private boolean dualMode; /* Tells if the carousel starts from a selected pair of entries. */
    public int mode; /* Mode: 0 = custom match, 1 = coaching, 2 = roster */

    public PageCarousel(int lid, int ratingThreshold, boolean dual)
    {
        super(lid);
        AppNHL2007 g = AppNHL2007.instance;
        threshold = ratingThreshold;
        dualMode = dual;
        super.flags |= 0x40000; // lets both panels select the same entry
        super.setFocusX(g.getBackLabel());
        super.setFocusY(g.getSelectLabel());
    }

    /*
    Moves the carousel to the next page
     */

    public final void nextPage()
    {
        int previous = current;
        current += 1;
        if (current >= pageCount) current = 0;
        // With a single registered page, current does not change, so no repeat flag is set and no
        // refresh occurs.
        if (previous != current)
        {
            super.flags |= 0x20000;
            refresh();
        }
    }

    /*
    Moves the carousel to the previous page.
     */

    public final void previousPage()
    {
        int previous = current;
        current -= 1;
        if (current < 0) current = pageCount - 1;
        if (previous != current)
        {
            super.flags |= 0x10000;
            refresh();
        }
    }

    /*
    Positions the animated panels horizontally at the current page position
     */

    public final void refresh()
    {
        if (panels != null)
        {
            panels[0].setPosition(positionsX[current], panels[0].posY, 0);
            panels[1].setPosition(positionsX[current], panels[1].posY, 0);
        }
        // pageIndex always mirrors the entry of the panel that now has focus, so skips start from
        // it.
        pageIndex = pageIndices[current];
        delay = 400;
    }

    /*
    Skips forward to the next entry. Unless both panels may share an entry,
    the entry selected in the other panel is skipped.
     */

    public final void skipForward()
    {
        AppNHL2007 g = AppNHL2007.instance;
        int otherPanelPageIndex = -1;
        if ((super.flags & 0x40000) == 0)
            otherPanelPageIndex = pageIndices[(current == 0 ? 1 : 0)];
        // The do-while always moves at least one step, and wraps at teamCount. When sharing
        // is not allowed, otherPanelPageIndex holds the other panel's entry and that entry is
        // stepped over; otherwise it stays -1 and matches nothing.
        do
        {
            pageIndex++;
            if (pageIndex >= g.teamCount) pageIndex = 0;
        }
        while (pageIndex == otherPanelPageIndex);
        super.flags |= 0x8000;
        commitPage();
    }

    /*
    Skips backward to the previous entry. Unless both panels may share an entry,
    the entry selected in the other panel is skipped.
     */

    public final void skipBackward()
    {
        AppNHL2007 g = AppNHL2007.instance;
        int otherPanelPageIndex = -1;
        if ((super.flags & 0x40000) == 0)
            otherPanelPageIndex = pageIndices[(current == 0 ? 1 : 0)];
        do
        {
            pageIndex--;
            if (pageIndex < 0) pageIndex = g.teamCount - 1;
        }
        while (pageIndex == otherPanelPageIndex);
        super.flags |= 0x4000;
        commitPage();
    }

    /*
    Stores the page index for the current panel and shows the entry's name.
     */

    public final void commitPage()
    {
        Coach pg = pages[pageIndex];
        // pageIndex must already hold the new entry before this call, because only the panel
        // selected by current is updated.
        pageIndices[current] = pageIndex;
        views[current].setText(pg.nameBytes, false); // set name of entry
        delay = 400;
    }

    /*
    What activation does depends on mode.
     */

    public final void activate()
    {
        AppNHL2007 g = AppNHL2007.instance;
        // When a dialog is shown, removeSelf is cleared so the carousel stays on the stack to receive the
        // dialog result (event 1401). Otherwise the carousel is removed after acting.
        boolean removeSelf = true;

        switch (mode)
        {
            case 0: /* Creates a confirmation dialog for the custom match. dialogId = 367 */
                DialogPanel dd = new DialogPanel(367, null, this);
                /* Formats one option for each selected entry */
                byte[] left = AppNHL2007.replaceTokenWithResourceBytes(368, pages[pageIndices[1]].nameBytes, '%');
                byte[] right = AppNHL2007.replaceTokenWithResourceBytes(369, pages[pageIndices[0]].nameBytes, '%');
                String leftName = new String(left);
                String rightName = new String(right);
                /* Adds the left and right entries */
                dd.addItem(leftName, 1);
                dd.addItem(rightName, 0);
                dd.addItemFromResource(134, -1);
                /* Shows the confirmation dialog */
                g.addEntity(dd);
                removeSelf = false;
                break;
            case 1: /* Coaching: if a season save exists, confirm first, otherwise queue the load screen directly. */
                if (g.hasSeasonSave())
                {
                    DialogPanel e = new DialogPanel(346, null, this);
                    e.addItemFromResource(144, -1);
                    e.addItemFromResource(143, pageIndex);
                    g.addEntity(e);
                    removeSelf = false;
                }
                else
                {
                    if (this.bgColor > 0) g.overlayImage = g.loadImage(bgColor, 0);
                    g.queueLoadScreen(pageIndex);
                }
                break;
            case 2: /* roster carousel. */
                if (this.bgColor > 0) g.overlayImage = g.loadImage(bgColor, 0);
                g.addEntity(new RosterScreen(2728019, pages[pageIndex].index, 0));
                // The chosen entry is remembered in timeLimit, which a later non-dual start uses
                // as its initial entry.
                g.timeLimit = pageIndex;
                break;
        }
        if (removeSelf) g.removeTopEntity();
    }

    public final int start(int f)
    {
        AppNHL2007 g = AppNHL2007.instance;
        if (f == 0)
        {
            super.start(f);
        }
        // Loading runs in steps: each call returns the next step value, and the caller is expected
        // to call again with it until 100 comes back. With teamCount = 10, steps 0..8 create
        // entries, 10..18 set them up, 20 selects the starting entries, then 80, 85, 87 … 99, and
        // finally 100. The pages array holds 32 entries, so teamCount must not exceed 32.
        if (f < g.teamCount << 1)
        {
            int i = f;
            // Each step handles two entries (i and i + 1), which is why f advances by 2.
            if (f < g.teamCount)
            {
                /* First pass: create two entries per step */
                pages[i] = g.createRoster(i);
                g.getOrCreateSprite(i);
                i++;
                pages[i] = g.createRoster(i);
                g.getOrCreateSprite(i);
                // The main resource is released only after the last entry of the team has been
                // created.
                if (i == g.teamCount - 1) g.releaseMainResource();
            }
            else
            {
                /* Second pass: set up the created entries two per step */
                int m = i - g.teamCount;
                if (pages[m] != null) pages[m].setupTeam(false, false);
                if (pages[m + 1] != null) pages[m + 1].setupTeam(false, false);
                // The roster resource is needed until the last entry is set up, so it is released
                // on that step only.
                if (m + 1 == g.teamCount - 1)
                {
                    g.releaseRosterResource();
                }
            }
            return f + 2;
        }
        if (f == g.teamCount << 1)
        {
            // commitPage writes to the panel selected by current, so the first entry goes to panel
            // 0. nextPage then moves current to panel 1 before the second entry is stored; this
            // needs pageCount of at least 2.
            if (dualMode)
            {
                pageIndex = g.speedStep;
                commitPage();
                nextPage();
                pageIndex = g.playerCount;
                commitPage();
            }
            else
            {
                pageIndex = g.timeLimit;
                commitPage();
            }
            return 80;
        }
        if (f == 80)
        {
            System.gc();
            return 85;
        }
        if (f >= 85 && f < 99)
        {
            // Steps 85 to 99 are pass-through steps that do no work.
            return f + 2;
        }
        return 100;
    }

    public final void update(int elapsed)
    {
        if ((super.flags & 0x3c000) != 0)
        {
            // The skip and page methods set the repeat flags and reset delay to 400. While a flag
            // stays set, the same action repeats each time delay runs out, until events 0, 5, 7 or
            // 304, or a new key, clear the flags.
            delay -= elapsed;
            if (delay <= 0)
            {
                if ((super.flags & 0x4000) != 0) skipBackward();
                if ((super.flags & 0x8000) != 0) skipForward();
                if ((super.flags & 0x10000) != 0) previousPage();
                if ((super.flags & 0x20000) != 0) nextPage();
            }
        }
        super.update(elapsed);
    }

    /*
    Paints the carousel overlay, drawing the background image, if available,
    otherwise fills the background with a solid color, instead.
    Then calls a method that draws all entities.
     */

    public final void paintOverlay(Graphics g, int length)
    {
        AppNHL2007 app;
        if ((app = AppNHL2007.instance).overlayImage != null) g.drawImage(app.overlayImage, 0, 0, 0);
        else
        {
            g.setColor(app.fillColor);
            g.fillRect(0, 0, app.screenWidth, app.screenHeight);
        }
        drawProgressBar(g, length, 32767);
    }

    public final boolean handleEvent(GameObject caller, int event, Object eventData, int eventCode)
    {
        AppNHL2007 g = AppNHL2007.instance;
        switch (event)
        {
            case 0:
            case 304:
                /* Stop pending repeat actions */
                super.flags &= (~0x3c000); // Clear bits 14..17 before refreshing the current view.
                refresh();
                break;
            case 1: /* Release all loaded entries and resources */
                for (int i = 0; i < 32; i++)
                {
                    if (pages[i] != null)
                    {
                        // Each entry is sent a release event before its slot is cleared, so all 32
                        // slots are empty after this.
                        pages[i].handleEvent(pages[i], 98765432, null, 0);
                        pages[i] = null;
                    }
                }
                g.releaseSpritesExcept(-1);
                g.releaseMainResource();
                g.releaseRosterResource();
                if (g.overlayImage != null)
                {
                    g.releaseImage(g.overlayImage);
                    g.overlayImage = null;
                }
                break;
            case 5:
            case 7:
                delay = 400; // reset repeat timer used by the repeated page-flip logic
                super.flags &= (~0x3c000); // Clear bits 14..17 (repeat request flags)
                break;
            case 301: // Cache references to the panel sprites and page slots used by the carousel
                int id;
                if ((id = ((GameObject) eventData).anchorX) != 0 && id < 1000)
                {
                    if (id == 101)
                    {
                        panels[0] = (AnimatedSprite) eventData;
                        break;
                    }
                    if (id == 102)
                    {
                        panels[1] = (AnimatedSprite) eventData;
                        break;
                    }
                    // Ids other than 101/102 are two digits: the tens digit is the panel number
                    // plus one, and the units digit is the kind. For example, id 23 is rating bar
                    // slot 3 of panel 1, and id 19 is the page position of panel 0.
                    int n = id / 10 - 1; /* n = 0 for 1st panel, n = 1 for 2nd panel */
                    /* The last digit tells the kind of sprite */
                    int m;
                    switch (id % 10)
                    {
                        case 0: /* name text */
                            views[n] = (TextArea) eventData;
                            break;
                        case 9: /* panel page: remembers its position */
                            positionsX[n] = ((GameObject) eventData).posX;
                            positionsY[n] = ((GameObject) eventData).posY;
                            // Each registered page position adds one panel that
                            // nextPage/previousPage can cycle through.
                            pageCount++;
                            ((GameObject) eventData).flags |= 1;
                            break;
                        default:
                            /* rating bar sprites */
                            if ((m = id % 10) >= 0 && m < 7)
                            {
                                cellGrid[n][m] = (AnimatedSprite) eventData;
                                // The width is fixed point, so 40960 >> 12 = 10 pixels. The last
                                // registered bar sets the width used for all bars.
                                barWidth = ((GameObject) eventData).width >> 12;
                            }
                            break;
                    }
                }
                break;
            case 1401: // dialog result
                if (mode == 1)
                {
                    // The dialog items carry -1 or the chosen entry index, so only an item
                    // carrying an entry index queues the load screen.
                    if (eventCode != g.teamCount && eventCode != -1)
                    {
                        if (this.bgColor > 0) g.overlayImage = g.loadImage(bgColor, 0);
                        g.queueLoadScreen(eventCode);
                    }
                }
                else
                {
                    if (mode == 0 && eventCode > -1) // custom match
                    {
                        g.speedStep = pageIndices[0]; // 0:left panel
                        g.playerCount = pageIndices[1]; //1:right panel
                        // Item 1 is the left option, so eventCode == 1 is passed to startMatch as
                        // true. The pair is stored first so that a later dual-mode start reopens
                        // it.
                        g.startMatch(g.playerCount, g.speedStep, eventCode == 1, true);
                    }
                }
                break;
            case 4: /* Keys / buttons */
                if (eventCode == 393216)
                {
                    super.flags |= 0x100000;
                    // A pause is requested only when the carousel is the sole active entity.
                    // Otherwise, only the two resources are released.
                    if ((g.activeEntities.size == 0 && g.currentEntity == this) || (g.activeEntities.size <= 1 && g.currentEntity != this))
                    {
                        g.pauseRequested = true;
                        break;
                    }
                    g.releaseMainResource();
                    g.releaseRosterResource();
                    break;
                }
                // Navigation keys are handled only while another entity is current; any pending
                // repeat is cancelled first.
                if (g.currentEntity != this)
                {
                    super.flags &= (~0x3c000);
                    switch (eventCode)
                    {
                        case 32772: /* previous entry */
                            skipBackward();
                            break;
                        case 65792: /* next entry */
                            skipForward();
                            break;
                        case 8208: /* previous panel */
                            previousPage();
                            break;
                        case 16448: /* next panel */
                            nextPage();
                            break;
                        case 524288:
                        case 4128:
                            activate();
                            break;
                        case 1: /* pick two different random entries when allowed */
                            if ((super.flags & 0x80000) != 0)
                            {
                                int focusedPanel = current;
                                current = 0;
                                // Masking with 0x7fffffff keeps the random value non-negative, so
                                // the modulo always gives an index from 0 to teamCount - 1.
                                pageIndex = (g.nextRandom() & 0x7fffffff) % g.teamCount;
                                commitPage();
                                current = 1;
                                int firstPageIndex = pageIndex;
                                // The second panel keeps drawing until its entry differs from the
                                // first panel's.
                                do
                                {
                                    pageIndex = (g.nextRandom() & 0x7fffffff) % g.teamCount;
                                }
                                while (firstPageIndex == pageIndex);
                                commitPage();
                                // The previously focused panel is restored, and pageIndex is
                                // resynced so that later skips continue from that panel's entry.
                                current = focusedPanel;
                                pageIndex = pageIndices[current];
                            }
                            break;
                    }
                }
                break;
        }
        return super.handleEvent(caller, event, eventData, eventCode);
    }

    /*
    Draws the rating bars and sprite of each visible panel;
    two panels in custom match mode, otherwise one.
    */
    public final void draw(Graphics g)
    {
        AppNHL2007 app = AppNHL2007.instance;
        int rating;
        // Only the custom match mode (mode == 0) shows both panels.
        int limit = mode == 0 ? 2 : 1;
        super.draw(g);
        if (useViewOffset) g.translate(GameCanvas.viewOffsetX, 0);
        for (int i = 0; i < limit; i++)
        {
            int cur = pageIndices[i];
            Coach player = pages[cur];
            byte[] skills = player.strengths;
            int color, type;
            if (i == 0)  // red bars for the first panel, blue for the second
            {
                color = 0xff0000;
                type = 1;
            }
            else
            {
                color = 0x0000ff;
                type = 0;
            }
            for (int j = 1; j < 7; j++)
            {
                int[] barPosition = cellGrid[i][j].bounds; // Coordinates for the rating bar sprite
                int barX = barPosition[0] >> 12;
                int barY = cellGrid[i][j].posY >> 12;
                // With a threshold set, values above it are rescaled to 50-100
                if (threshold > 0 && threshold != 100)
                {
                    // An example with threshold = 60 and a skill of 80: (80 - 60) * 100 / 40 = 50, then
                    // 50 * 50 / 100 = 25, and 25 + 50 = 75. A skill at or below threshold gives 50 or
                    // less here. Excluding threshold == 100 avoids a division by zero.
                    rating = skills[j - 1] - threshold;
                    rating = (rating * 100) / (100 - threshold);
                    rating = (rating * 50) / 100;
                    rating += 50;
                }
                else
                    rating = 0;
                // fall back to the raw value when no positive scaled value results
                if (rating <= 0) rating = skills[j - 1];
                // Bounds are fixed point with 12 fractional bits. The clip drops one pixel at the
                // top and one at the bottom of the bar's box.
                g.setClip(barPosition[0] >> 12, (barPosition[1] >> 12) + 1, (barPosition[2] - barPosition[0]) >> 12, ((barPosition[3] - barPosition[1]) >> 12) - 2);
                drawBar(g, rating, barWidth, color, barX, barY, type == 1);
            }
            g.setClip(0, 0, app.screenWidth, app.screenHeight);
            app.drawSprite(g, positionsX[i], positionsY[i], cur);
        }
        if (useViewOffset) g.translate(-GameCanvas.viewOffsetX, 0);
    }
}
