/*
 * Runs a two-mode league menu screen on top of the shared AppNHL2007.instance and its
 * PlayoffBracket, which this screen creates during loading and tears down on event 1. start() is a
 * step-driven loader: it builds the league, loads the schedule, loads teams two at a time and then
 * the season, keeps a save overlay up until saving finishes, and counts from 90 to 100. Event 301
 * binds child text areas to fields by their anchorX, so it must run before refreshCells or
 * refreshSlots touch cells, menuItems or the title. runAction sends menu picks to handleCommand in
 * mode 0 or handleSubCommand in mode 1, and toggleMenu switches modes by relabelling and adding or
 * removing menu items. Dialog results come back through event 1401 and the league's game-flow
 * events through 0, 4, 304 and 184594741.
 */
import javax.microedition.lcdui.Graphics;

public final class Command extends MenuSprite
{
    /**
     * Always 0 or 1: 0 routes actions to handleCommand and 1 to handleSubCommand. toggleMenu is
     * the only place that changes it after construction.
     */
    private int mode;
    /**
     * Bound by event 301 from the child with anchorX 1000. The summary cell comes from anchor 80
     * and the bottom cell from anchor 90; each stays null until its child registers.
     */
    private TextArea titleCell;
    private TextArea summaryCell;
    private TextArea bottomCell;
    /**
     * Game number taken from bits 55 to 63 of a packed game id, so 0 to 511. Command 2 compares
     * against it so that it does not refocus the game already shown.
     */
    private int selectedId;
    /**
     * Indexed [row][column]. Row 0 shows the home team and row 1 the away team; column 0 holds the
     * name and column 1 a number or summary. Event 301 fills it from anchors 10, 11, 20 and 21.
     */
    private TextArea[][] cells;
    /**
     * Slot i is the child with anchorX i + 1. Slots 6 and 7 come and go from objects depending on
     * mode and on whether a pending team exists.
     */
    private TextArea[] menuItems;
    /**
     * Team ids for the current matchup: home at 0 and away at 1, or -1 after refreshSlots or event
     * 0 clears them.
     */
    private int[] selectedSlots;
    /**
     * Passed to the PlayoffBracket constructor. When not -1 on a fresh load, it also triggers the
     * save overlay and resetSaveRecord.
     */
    private int chosenTeam;
    /**
     * Set only in start step 0 for level 1327181 when no league exists and a team was chosen.
     * paintOverlay draws it, and it is dismissed once saveGame returns 100.
     */
    private WidgetPanel overlay;
    private Coach dialog;
    
    public Command(final int levelId, final int chosenTeam) {
        super(levelId);
        // Fixed sizes match the event 301 mapping: a 2 by 2 grid of matchup cells and eight menu
        // slots.
        this.cells = new TextArea[2][2];
        this.menuItems = new TextArea[8];
        this.selectedSlots = new int[2];
        final AppNHL2007 instance = AppNHL2007.instance;
        if (instance.league == null) {
            // No league in memory means start must build and load one.
            this.flags |= 0x10000;
        }
        this.chosenTeam = chosenTeam;
        this.dialog = null;
        this.mode = 0;
    }
    
    /**
     * Reads the user team's first game as one packed long. For example, id
     * (7L<<55)|(4L<<33)|(9L<<1) gives away 9, home 4 and selectedId 7; the 5-bit masks limit team
     * ids to 0 to 31. When no game exists (id 0), the cells keep their previous contents.
     */
    private final void refreshCells() {
        final AppNHL2007 instance = AppNHL2007.instance;
        final PlayoffBracket league = instance.league;
        // packed game id: away team at bit 1, home team at bit 33, game number at bit 55
        final long first_game_id = league.findFirstGame(league.userTeam);
        final int away_id = (int)(first_game_id >> 1 & 0x1FL);
        final int home_id = (int)(first_game_id >> 33 & 0x1FL);
        if (first_game_id != 0L) {
            this.selectedId = (int)(first_game_id >> 55 & 0x1FFL);
            this.selectedSlots[0] = home_id;
            this.selectedSlots[1] = away_id;
            this.cells[0][0].setText(league.teams[home_id].nameBytes, false);
            this.cells[1][0].setText(league.teams[away_id].nameBytes, false);
            // After the user team has filled maxGames slots, column 1 shows each team's flags2 as
            // a number. Before that, it shows a text summary built by the league.
            if (first_game_id != 0L && league.countSlots(league.userTeam) >= league.maxGames) {
                this.cells[0][1].setNumber(league.teams[home_id].flags2);
                this.cells[1][1].setNumber(league.teams[away_id].flags2);
            }
            else {
                this.cells[0][1].setText(league.buildTeamSummary(home_id), true);
                this.cells[1][1].setText(league.buildTeamSummary(away_id), true);
            }
        }
    }
    
    /**
     * Every exit from the labelled block ends the method, so "break handled" and a plain break
     * inside the switch have the same effect. messageId is used only by command 6.
     */
    private final void handleCommand(final int command) {
        final AppNHL2007 instance = AppNHL2007.instance;
        final PlayoffBracket league = instance.league;
        int messageId = -1;
        handled: {
            // For commands 1 and 2, a pending playoff step can pre-empt the normal action. This
            // needs settings[15] == 0, an eligible game, and this screen on top. If the user team
            // is eligible and league flag 0x800 is clear, the playoff round starts instead. If
            // 0x1000 is set, dialog 347 asks first.
            if (command == 1 || command == 2) {
                // The topEntity check also stops recursion: when event 1401 replays command 1 or 2
                // from dialog 347, that dialog is on top, so this block is skipped and the switch
                // runs.
                if (instance.settings[15] == 0 && instance.league.hasEligibleGame() && instance.topEntity() == this) {
                    if (league.isEligible(league.userTeam) && (league.flags & 0x800) == 0x0) {
                        league.startPlayoffRound();
                        break handled;
                    }
                    if ((league.flags & 0x1000) != 0x0) {
                        final DialogPanel panel = new DialogPanel(347, null, this);
                        panel.addItemFromResource(143, 0);
                        // Item values reach event 1401 as param. Item 143 returns 0, which starts
                        // game setup. Item 144 returns 1 or 2, which replays the same command.
                        panel.addItemFromResource(144, (command == 1) ? 1 : 2);
                        instance.addEntity(panel);
                        break handled;
                    }
                }
            }
            switch (command) {
                default: {
                    break;
                }
                case 1: {
                    final long first_game_id = league.findFirstGame(league.userTeam);
                    if (first_game_id != 0L) {
                        final int homeId = (int)(first_game_id >> 33 & 0x1FL);
                        final int awayId = (int)(first_game_id >> 1 & 0x1FL);
                        this.selectedId = (int)(first_game_id >> 55 & 0x1FFL);
                        // The league's store and buffers are released before startMatch, and
                        // hasRosters is set. The third argument is true when the user team plays
                        // away.
                        instance.league.closeStore();
                        instance.league.releaseBuffers();
                        instance.hasRosters = true;
                        instance.startMatch(awayId, homeId, awayId == league.userTeam, false);
                        break handled;
                    }
                    break;
                }
                case 2: {
                    // Advances focus to the user's next game. If that game is the one already
                    // shown, it moves one game further; for example, selectedId 40 and found game
                    // 40 gives setFocusGame(41).
                    final long game = league.findGame(league.userTeam, 2);
                    if (game != 0L) {
                        int day = (int)(game >> 55 & 0x1FFL);
                        if (day == this.selectedId) {
                            ++day;
                        }
                        if (league.hasEligibleGame()) {
                            // Flag 0x400 suppresses dialog 348 in event 4 until event 184594741
                            // clears it again.
                            league.flags |= 0x400;
                        }
                        league.setFocusGame(day);
                        // Focus and the away indicator are reset to -1 while the league moves to
                        // the new game.
                        setFocusY(-1);
                        instance.setAwayIndicatorValue(-1);
                        break handled;
                    }
                    break;
                }
                case 3: {
                    instance.addEntity(new PlaybookScreen(2728015));
                    break handled;
                }
                case 4: {
                    this.toggleMenu();
                    break handled;
                }
                case 5: {
                    instance.addEntity(new OptionsScreen(1032282));
                    break handled;
                }
                case 6: {
                    messageId = -1;
                    // With E = user team eligible, F8 = flag 0x800 and F10 = flag 0x1000: E and
                    // not F8 starts the playoff round; not E shows message 287; E, F8 and not F10
                    // shows 371. E, F8 and F10 either starts game setup (settings[15] == 0) or
                    // builds a comparison from settings.
                    if (!league.isEligible(league.userTeam) || (league.flags & 0x800) == 0x0) {
                        if (league.isEligible(league.userTeam) && (league.flags & 0x800) == 0x0) {
                            league.startPlayoffRound();
                        }
                        else {
                            messageId = 287;
                        }
                    }
                    else if ((league.flags & 0x1000) == 0x0) {
                        messageId = 371;
                    }
                    else {
                        if (instance.settings[15] == 0) {
                            instance.startGameSetup();
                        }
                        else {
                            // Team indices come from settings[16] and settings[21]. ensureTeam
                            // loads a team slot that is still null before its fields are written.
                            final byte awayTeam = instance.settings[16];
                            final byte homeTeam = instance.settings[21];
                            if (league.teams[awayTeam] == null) {
                                league.ensureTeam(awayTeam);
                            }
                            if (league.teams[homeTeam] == null) {
                                league.ensureTeam(homeTeam);
                            }
                            league.teams[awayTeam].goals = 0;
                            league.teams[homeTeam].goals = 0;
                            // Each team's goals become the largest of its four settings bytes,
                            // never below 0.
                            for (int i = 0; i < 4; ++i) {
                                if (league.teams[homeTeam].goals < instance.settings[22 + i]) {
                                    league.teams[homeTeam].goals = instance.settings[22 + i];
                                }
                                if (league.teams[awayTeam].goals < instance.settings[17 + i]) {
                                    league.teams[awayTeam].goals = instance.settings[17 + i];
                                }
                            }
                            // Packs settings 17 to 20 into one int, most significant byte first.
                            // For example, bytes 1, 2, 3, 4 give 0x01020304. The home team uses
                            // settings 22 to 25 in the same way.
                            league.teams[awayTeam].statusFlags = 0;
                            league.teams[awayTeam].statusFlags |= instance.settings[17] << 24;
                            league.teams[awayTeam].statusFlags |= instance.settings[18] << 16;
                            league.teams[awayTeam].statusFlags |= instance.settings[19] << 8;
                            league.teams[awayTeam].statusFlags |= instance.settings[20];
                            league.teams[homeTeam].statusFlags = 0;
                            league.teams[homeTeam].statusFlags |= instance.settings[22] << 24;
                            league.teams[homeTeam].statusFlags |= instance.settings[23] << 16;
                            league.teams[homeTeam].statusFlags |= instance.settings[24] << 8;
                            league.teams[homeTeam].statusFlags |= instance.settings[25];
                            // The comparison is built with home first, then away, and flag 0x8000
                            // is set before it is pushed.
                            final ComparisonPanel sprite = new ComparisonPanel(league.teams[homeTeam], league.teams[awayTeam], 3, true);
                            sprite.flags |= 0x8000;
                            instance.addEntity(sprite);
                        }
                    }
                    // messageId stays -1 when an action was taken, and only a message id opens the OK
                    // dialog.
                    if (messageId != -1) {
                        final DialogPanel panel2 = new DialogPanel(messageId, null, this);
                        panel2.addItemFromResource(134, -1);
                        instance.addEntity(panel2);
                        break handled;
                    }
                    break;
                }
                case 7: {
                    // The roster screen gets the user team and the tier rank looked up by that
                    // team's division, with flag 0x40000 set.
                    final RosterScreen sprite2 = new RosterScreen(3686498, league.userTeam, league.tierRanks[league.teams[league.userTeam].division]);
                    sprite2.flags |= 0x40000;
                    instance.addEntity(sprite2);
                    break handled;
                }
                case 8: {
                    instance.addEntity(new LineupScreen());
                    break handled;
                }
                case 9: {
                    // Pops the top entity first, then shows the menu.
                    instance.removeTopEntity();
                    instance.showMenu(false);
                    break;
                }
            }
        }
    }
    
    /**
     * Actions for mode 1. Command 1 opens a selection for the user team's division and 2 a
     * comparison with no opponent. Command 3 opens the item dialog, 4 a sliding panel, and 5 and 6
     * a roster screen in variants 2 and 1. Any other value does nothing.
     */
    private final void handleSubCommand(final int command) {
        final AppNHL2007 instance = AppNHL2007.instance;
        final PlayoffBracket league = instance.league;
        final int userTeam = league.userTeam;
        switch (command) {
            case 1: {
                instance.addEntity(new SelectionMenu(league.teams[userTeam].division));
                break;
            }
            case 2: {
                instance.addEntity(new CompareScreen(league.teams[userTeam], null));
                break;
            }
            case 3: {
                instance.showItemDialog(this);
                break;
            }
            case 4: {
                instance.addEntity(new SlidingPanel());
                break;
            }
            case 5:
            case 6: {
                instance.addEntity(new RosterScreen(3391572, (command == 5) ? 2 : 1));
                break;
            }
        }
    }
    
    /**
     * Switches the screen to the pending-team layout. It clears the matchup slots, shows the
     * league's pendingTeam name in the bottom cell, removes menu items 0, 1 and 4, and ensures
     * item 7 is present with text 220. Flag bit 2 on items is set or cleared together with adding
     * or removing them.
     */
    private final void refreshSlots(final int pendingTeam) {
        final AppNHL2007 instance = AppNHL2007.instance;
        // Sets 0x200 for the duration of the changes and clears it afterwards only if this call
        // set it. This way, a caller that already holds 0x200 keeps it.
        boolean flagWasClear = false;
        if ((this.flags & 0x200) == 0x0) {
            flagWasClear = true;
        }
        for (int i = 0; i < 2; ++i) {
            this.selectedSlots[i] = -1;
            for (int j = 0; j < 2; ++j) {
                if (this.cells[i][j] != null) {
                    this.cells[i][j].clearFlag(2);
                }
            }
        }
        if (this.summaryCell != null) {
            // Clears bit value 2 on the summary cell, matching clearFlag(2) on the grid cells.
            this.summaryCell.flags &= 0xFFFFFFFD;
        }
        if (this.bottomCell != null) {
            this.bottomCell.flags |= 0x2;
            this.bottomCell.setText(instance.league.teams[instance.league.pendingTeam].nameBytes, false);
        }
        if (flagWasClear) {
            this.flags |= 0x200;
        }
        if (this.menuItems[0] != null) {
            // When the item about to be removed is the current selection, selection first moves
            // back and recentres. This keeps selected from pointing at an item no longer in
            // objects.
            if (this.selected == this.menuItems[0]) {
                previousSelectable();
                centerOnTarget();
            }
            this.menuItems[0].clearFlag(2);
            this.objects.removeElement(this.menuItems[0]);
        }
        if (this.menuItems[1] != null) {
            if (this.selected == this.menuItems[1]) {
                previousSelectable();
                centerOnTarget();
            }
            this.menuItems[1].clearFlag(2);
            this.objects.removeElement(this.menuItems[1]);
        }
        if (this.menuItems[4] != null) {
            if (this.selected == this.menuItems[4]) {
                previousSelectable();
                centerOnTarget();
            }
            this.menuItems[4].clearFlag(2);
            this.objects.removeElement(this.menuItems[4]);
        }
        if (this.menuItems[7] != null) {
            if (this.selected == this.menuItems[7]) {
                previousSelectable();
                centerOnTarget();
            }
            this.menuItems[7].setTextResource(220);
            if (!this.objects.contains(this.menuItems[7])) {
                this.addSorted(this.menuItems[7]);
            }
            this.menuItems[7].setFlag(2);
        }
        if (flagWasClear) {
            this.flags &= 0xFFFFFDFF;
        }
    }
    
    /**
     * Flips mode with ~mode & 1 (0 becomes 1, 1 becomes 0), relabels the title and menu, and
     * adjusts which items are in objects. It then steps selection forward until it reaches the
     * target item, which must be reachable through nextSelectable or the loop does not end.
     */
    private final void toggleMenu() {
        final AppNHL2007 instance = AppNHL2007.instance;
        this.mode = (~this.mode & 0x1);
        switch (this.mode) {
            case 0: {
                this.titleCell.setTextResource(163);
                this.menuItems[0].setTextResource(88);
                this.menuItems[1].setTextResource(89);
                this.menuItems[2].setTextResource(90);
                this.menuItems[3].setTextResource(91);
                this.menuItems[4].setTextResource(141);
                this.menuItems[5].setTextResource(206);
                this.menuItems[6].setTextResource(372);
                // Mode 0 always restores item 6. Item 7 is present only while the league has a
                // pending team, in which case the pending-team layout is reapplied.
                if (!this.objects.contains(this.menuItems[6])) {
                    this.addSorted(this.menuItems[6]);
                    this.menuItems[6].setFlag(2);
                }
                if (instance.league != null && instance.league.pendingTeam != -1) {
                    this.menuItems[7].setTextResource(220);
                    if (!this.objects.contains(this.menuItems[7])) {
                        this.addSorted(this.menuItems[7]);
                    }
                    this.menuItems[7].setFlag(2);
                }
                else {
                    if (this.objects.contains(this.menuItems[7])) {
                        this.objects.removeElement(this.menuItems[7]);
                    }
                    this.menuItems[7].clearFlag(2);
                }
                if (instance.league != null && instance.league.pendingTeam != -1) {
                    this.refreshSlots(instance.league.pendingTeam);
                    break;
                }
                break;
            }
            case 1: {
                this.titleCell.setTextResource(91);
                this.menuItems[0].setTextResource(93);
                this.menuItems[1].setTextResource(94);
                this.menuItems[2].setTextResource(95);
                this.menuItems[3].setTextResource(96);
                this.menuItems[4].setTextResource(109);
                this.menuItems[5].setTextResource(110);
                this.menuItems[6].setTextResource(240);
                // Re-adds any menu item that an earlier mode or refreshSlots removed, then drops
                // items 6 and 7, which mode 1 does not use.
                if (this.objects.size() < 8) {
                    for (int i = 0; i < 8; ++i) {
                        if (!this.objects.contains(this.menuItems[i])) {
                            this.addSorted(this.menuItems[i]);
                            this.menuItems[i].setFlag(2);
                        }
                    }
                }
                this.objects.removeElement(this.menuItems[6]);
                this.menuItems[6].clearFlag(2);
                this.objects.removeElement(this.menuItems[7]);
                this.menuItems[7].clearFlag(2);
                break;
            }
        }
        TextArea textArea;
        // Selection lands on item 0 in mode 1 or when at least 7 objects exist, otherwise on item
        // 3.
        if (this.mode != 0 || this.objects.size() >= 7) {
            textArea = this.menuItems[0];
        }
        else {
            textArea = this.menuItems[3];
        }
        while (this.selected != textArea) {
            nextSelectable();
        }
        // The mask clears bits 0x4000 and 0x8000 before recentring on the new selection.
        this.flags &= 0xFFFF3FFF;
        centerOnTarget();
        System.gc();
    }
    
    public final void draw(final Graphics graphics) {
        final AppNHL2007 instance = AppNHL2007.instance;
        super.draw(graphics);
        // The league draws its own layer over the menu only while this screen is topmost, so
        // screens pushed above it are not overdrawn.
        if (instance.league != null && instance.topEntity() == this) {
            instance.league.draw(graphics);
        }
    }
    
    /**
     * Draws the loading background, either the shared overlay image or a full-screen fill. It then
     * draws the progress bar with progress out of 32767 and the save overlay panel when one is up.
     */
    public final void paintOverlay(final Graphics graphics, final int progress) {
        final AppNHL2007 instance = AppNHL2007.instance;
        if (instance.overlayImage != null) {
            graphics.drawImage(instance.overlayImage, 0, 0, 0);
        }
        else {
            graphics.setColor(instance.fillColor);
            graphics.fillRect(0, 0, instance.screenWidth, instance.screenHeight);
        }
        drawProgressBar(graphics, progress, 32767);
        if (this.overlay != null) {
            this.overlay.draw(graphics);
        }
    }
    
    /**
     * Returns the next step for the caller to pass back. Step 0 returns 1; steps below 10 return
     * 10; steps 10 and above load teams; and 90 to 99 advance by 2, so 90 reaches 100 in five
     * calls. 100 or more means done. Step 1 also runs the base class start.
     */
    public final int start(final int step) {
        final AppNHL2007 instance = AppNHL2007.instance;
        if (step == 0) {
            instance.setHomeIndicatorValue(instance.getBackLabel());
            instance.setAwayIndicatorValue(-1);
            if (this.levelId == 1327181 && instance.league == null && this.chosenTeam != -1) {
                try {
                    // Failures while pruning the stored season are printed and ignored, and
                    // loading goes on.
                    PlayoffBracket.pruneSeasonStore();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                final DialogPanel overlay = new DialogPanel(337, null, null);
                instance.setHomeIndicatorValue(instance.getBackLabel());
                instance.setAwayIndicatorValue(-1);
                overlay.start(0);
                // The overlay is started and sent event 0 before it is stored. It is later closed
                // with event 1 once saving completes.
                overlay.handleEvent(overlay, 0, null, 0);
                this.overlay = overlay;
            }
            return 1;
        }
        if (step == 1) {
            super.start(step);
        }
        if (step >= 100) {
            return 100;
        }
        if (step >= 90) {
            return step + 2;
        }
        if ((this.flags & 0x10000) != 0x0) {
            int scheduleId = -1;
            if (instance.league == null) {
                // If settings[4] is outside 0 to 2, scheduleId stays -1 and is passed on as it is.
                switch (instance.settings[4]) {
                    case 0: {
                        scheduleId = 4071448;
                        break;
                    }
                    case 1: {
                        scheduleId = 6651929;
                        break;
                    }
                    case 2: {
                        scheduleId = 15130650;
                        break;
                    }
                }
                // The league is built with the chosen team and a schedule id picked from
                // settings[4]. resetSaveRecord runs only when a team was chosen.
                instance.league = new PlayoffBracket(this.chosenTeam, scheduleId);
                this.flags |= 0x10000;
                if (this.chosenTeam != -1) {
                    instance.resetSaveRecord();
                }
            }
            if (step < 10) {
                // The schedule is loaded only for a league that has a user team. Either way, the
                // next step is 10.
                if (instance.league.userTeam != -1) {
                    instance.league.loadSchedule();
                }
                return 10;
            }
            // Each step loads two teams and skips ahead by two. With teamCount 5, step 10
            // loads teams 0 and 1 and returns 12, 12 returns 14, and 14 loads 4 and 5 and returns
            // 15. Step 15 falls through to the season load below.
            if (step - 10 < instance.teamCount) {
                final int team1 = step - 10;
                instance.league.ensureTeam(team1);
                final int team2 = team1 + 1;
                instance.league.ensureTeam(team2);
                if (team2 >= instance.teamCount) {
                    return instance.teamCount + 10;
                }
                return team2 + 1 + 10;
            }
            else {
                // loadSeason runs only when the league has no user team. Clearing 0x10000 sends
                // the returned step, for example 25, into the save and refresh branch.
                if (instance.league.userTeam == -1) {
                    instance.league.loadSeason();
                }
                this.flags &= 0xFFFEFFFF;
                return step + 10;
            }
        }
        else {
            if (this.overlay != null && this.chosenTeam != -1) {
                // The overlay stays up until saveGame returns 100. Any other result repeats this
                // step by returning step + 1, for example 25 then 26.
                if (instance.league.saveGame(true, -1, -1, false) != 100) {
                    return step + 1;
                }
                // After a successful save, the overlay gets event 1 and is dropped. The indicator
                // values that step 0 replaced are restored from focusX and focusY.
                this.overlay.handleEvent(this.overlay, 1, null, 0);
                this.overlay = null;
                instance.setHomeIndicatorValue(super.focusX);
                instance.setAwayIndicatorValue(super.focusY);
            }
            this.refreshCells();
            // 90 enters the final countdown that ends at 100.
            return 90;
        }
    }
    
    public final boolean handleEvent(final GameObject source, final int eventId, final Object sender, final int param) {
        final AppNHL2007 instance = AppNHL2007.instance;
        switch (eventId) {
            case 0: {
                // With no game left for the user team, the matchup is cleared. If bracket[0][0][0]
                // is -1, either a day cycle runs (max game day 0) or focus moves past the last
                // day. If no team is pending, it sets league flag 0x200 and focuses the schedule
                // day instead.
                instance.transitionPending = false;
                instance.hasSavedGame(true);
                if (instance.league.findFirstGame(instance.league.userTeam) == 0L) {
                    for (int i = 0; i < 2; ++i) {
                        this.selectedSlots[i] = -1;
                    }
                    this.summaryCell.flags &= 0xFFFFFFFD;
                    if (instance.league.bracket[0][0][0] == -1) {
                        final int max_game_day = instance.league.maxGameDay();
                        if (max_game_day == 0) {
                            instance.league.runDayCycle();
                            break;
                        }
                        instance.league.setFocusGame(max_game_day + 1);
                        break;
                    }
                    else if (instance.league.pendingTeam == -1) {
                        instance.league.flags |= 0x200;
                        instance.league.setFocusGame(instance.league.scheduleDay);
                    }
                    break;
                }
                else {
                    if (instance.league.focusGame != -1) {
                        // Marks that a game is already focused, so the next event 184594741 clears
                        // this bit and skips its dialog once.
                        this.flags |= 0x40000;
                        break;
                    }
                    break;
                }
            }
            case 1: {
                // The saved rosters are dropped only when both exist.
                if (instance.homeRosterSaved != null && instance.awayRosterSaved != null) {
                    if (instance.homeRosterSaved != null) {
                        instance.homeRosterSaved = null;
                    }
                    if (instance.awayRosterSaved != null) {
                        instance.awayRosterSaved = null;
                    }
                }
                // Tears down the league. Store and buffers are closed here only when this screen
                // is not the current entity. The league then gets event 98765432 and is nulled,
                // and shared sprites and resources are released.
                if (instance.league != null) {
                    if (instance.currentEntity != this) {
                        instance.league.closeStore();
                        instance.league.releaseBuffers();
                    }
                    instance.league.handleEvent(null, 98765432, null, 0);
                    instance.league = null;
                    instance.releaseSpritesExcept(-1);
                    instance.releaseRosterResource();
                    instance.releaseMainResource();
                }
                if (this.dialog != null) {
                    this.dialog = null;
                }
                System.gc();
                break;
            }
            case 4: {
                if (instance.currentEntity == this) {
                    // For param 393216, the current screen queues a menu command. Otherwise, while
                    // the league is focused on a game, this records the select label and either
                    // shows standings (league flag 0x200) or refreshes the matchup. Returning
                    // false skips the base handler.
                    if (param == 393216) {
                        instance.queueMenuCommand();
                        break;
                    }
                    break;
                }
                else {
                    if (instance.league != null && instance.league.focusGame != -1) {
                        if (param == 393216) {
                            this.setFocusY(instance.getSelectLabel());
                            instance.setAwayIndicatorValue(super.focusY);
                            if ((instance.league.flags & 0x200) != 0x0) {
                                instance.league.showStandings(this);
                            }
                            else {
                                instance.league.clearSelection();
                                this.refreshCells();
                                // Dialog 348 appears only when flag 0x400 is clear, an eligible
                                // game exists, settings[15] is 0, and flags 0x800 and 0x1000 are
                                // both set.
                                if (((instance.league.flags & 0x400) == 0x0) && instance.league.hasEligibleGame() && instance.settings[15] == 0 && (instance.league.flags & 0x800) != 0x0 && (instance.league.flags & 0x1000) != 0x0) {
                                    final DialogPanel panel = new DialogPanel(348, null, this);
                                    panel.addItemFromResource(145, -1);
                                    instance.addEntity(panel);
                                }
                            }
                        }
                        return false;
                    }
                    else {
                        if (param == 393216) {
                            // In mode 1 the key returns to mode 0 and is consumed. In mode 0 it
                            // shows the menu and still reaches the base handler.
                            if (this.mode != 0) {
                                this.toggleMenu();
                                return false;
                            }
                            instance.showMenu(false);
                        }
                        break;
                    }
                }
            }
            case 301: {
                // Binds a child by anchorX. Tens 1 and 2 select the row and the units digit the
                // column, so anchor 21 becomes cells[1][1]. Name cells in column 0 also get the
                // indicator font.
                final GameObject child = (GameObject)sender;
                final int anchorX = child.anchorX;
                if (anchorX >= 10 && anchorX < 50) {
                    final int j = anchorX / 10 - 1;
                    final int column = anchorX % 10;
                    if (column >= 0 && column < 2) {
                        this.cells[j][column] = (TextArea)child;
                    }
                    if (column == 0) {
                        this.cells[j][column].setFont(instance.indicatorSprite);
                    }
                }
                if (anchorX == 80) {
                    this.summaryCell = (TextArea)child;
                }
                else if (anchorX == 90) {
                    this.bottomCell = (TextArea)sender;
                    this.bottomCell.flags &= 0xFFFFFFFD;
                    this.bottomCell.setFont(instance.indicatorSprite);
                }
                else if (anchorX == 1000) {
                    this.titleCell = (TextArea)sender;
                }
                if (anchorX >= 1 && anchorX <= 8) {
                    this.menuItems[anchorX - 1] = (TextArea)sender;
                    break;
                }
                break;
            }
            case 304: {
                // With no pending team the matchup is redrawn, and in mode 0 the pending layout is
                // refreshed. In mode 1, once the season is over, selection moves off item 6 before
                // that item is removed.
                if (instance.league.pendingTeam == -1) {
                    this.refreshCells();
                }
                else if (this.mode == 0) {
                    this.refreshSlots(instance.league.pendingTeam);
                }
                if (this.mode == 1 && this.menuItems[6].hasFlag(2) && instance.league.seasonOver) {
                    this.nextSelectable();
                    this.centerOnTarget();
                    this.menuItems[6].clearFlag(2);
                    if (this.objects.contains(this.menuItems[6])) {
                        this.objects.removeElement(this.menuItems[6]);
                    }
                    break;
                }
                break;
            }
            case 1401: {
                // param is the value given to the picked dialog item. Dialog 347 maps 0, 1 and 2
                // to game setup, command 1 and command 2. Value 10 either jumps focus a week past
                // the schedule day (dialog 339) or shows standings, and 11 clears the pending
                // value and queues a menu command.
                final DialogPanel panel2 = (DialogPanel)sender;
                if (param != -1) {
                    if (param != 134) {
                        if (panel2.defaultTextId == 347) {
                            switch (param) {
                                case 0: {
                                    instance.startGameSetup();
                                    return false;
                                }
                                case 1: {
                                    handleCommand(1);
                                    break;
                                }
                                case 2: {
                                    handleCommand(2);
                                    instance.removeTopEntity();
                                    break;
                                }
                            }
                            break;
                        }
                        if (param == 10) {
                            if (panel2.defaultTextId != 339) {
                                instance.removeTopEntity();
                                instance.league.showStandings(this);
                                return false;
                            }
                            instance.removeTopEntity();
                            instance.league.setFocusGame(instance.league.scheduleDay + 7);
                        }
                        else if (param == 11) {
                            instance.clearPending();
                            instance.queueMenuCommand();
                        }
                        else {
                            // Any other value from a dialog not otherwise matched is stored as the
                            // pending value.
                            instance.setPendingValue(param);
                        }
                        break;
                    }
                    instance.removeTopEntity();
                    break;
                }
                else {
                    // Param -1 comes from the single OK items added with -1. The dialog's text id
                    // decides what follows: standings, a menu command, or, for 288, standings only
                    // when a game is focused.
                    if (panel2.defaultTextId == 291) {
                        instance.league.showStandings(this);
                        return false;
                    }
                    if (panel2.defaultTextId == 339) {
                        instance.clearPending();
                        instance.queueMenuCommand();
                        return false;
                    }
                    if (panel2.defaultTextId == 288) {
                        if (instance.league.focusGame != -1) {
                            instance.removeTopEntity();
                            instance.league.showStandings(this);
                            return false;
                        }
                        super.focusY = instance.getSelectLabel();
                        instance.setAwayIndicatorValue(instance.getSelectLabel());
                    }
                    break;
                }
            }
            case 184594741: {
                // Refreshes after the league's game flow and clears flag 0x400 set by command 2. A
                // set 0x40000 bit from event 0 skips the dialog once. Otherwise dialog 348 or 371
                // may appear, and 371 clears flag 0x2000 so it shows only once.
                this.refreshCells();
                instance.league.flags &= 0xFFFFFBFF;
                if ((this.flags & 0x40000) != 0x0) {
                    this.flags &= 0xFFFBFFFF;
                }
                else if (instance.league.hasEligibleGame()) {
                    DialogPanel panel2 = null;
                    if ((instance.league.flags & 0x800) != 0x0 && (instance.league.flags & 0x1000) != 0x0) {
                        panel2 = new DialogPanel(348, null, this);
                    }
                    else if ((instance.league.flags & 0x2000) != 0x0) {
                        panel2 = new DialogPanel(371, null, this);
                        instance.league.flags &= 0xFFFFDFFF;
                    }
                    if (panel2 != null) {
                        panel2.addItemFromResource(145, -1);
                        instance.addEntity(panel2);
                    }
                }
                super.focusY = instance.getSelectLabel();
                instance.setAwayIndicatorValue(instance.getSelectLabel());
                break;
            }
        }
        // Every event that did not return false above also goes to the base menu handler.
        return super.handleEvent(source, eventId, sender, param);
    }
    
    public final void runAction(final int action) {
        // The same action number means different things in each mode, so the mode chosen by
        // toggleMenu decides the handler.
        switch (this.mode) {
            case 0: {
                this.handleCommand(action);
                break;
            }
            case 1: {
                this.handleSubCommand(action);
                break;
            }
        }
    }
    
    public final void update(final int deltaMs) {
        final AppNHL2007 instance = AppNHL2007.instance;
        if (instance.league != null) {
            // The pending layout is applied on the first update that sees a pending team; bit
            // 0x20000 stops it repeating while that bit stays set. Without a pending team, mode 0
            // keeps item 7 out of the list. The league updates before the base menu.
            if (instance.league.pendingTeam >= 0) {
                if ((this.flags & 0x20000) == 0x0) {
                    this.refreshSlots(instance.league.pendingTeam);
                    this.flags |= 0x20000;
                }
            }
            else if (this.mode == 0) {
                if (this.objects.contains(this.menuItems[7])) {
                    this.objects.removeElement(this.menuItems[7]);
                }
                this.menuItems[7].clearFlag(2);
            }
        }
        if (instance.league != null) {
            instance.league.update(deltaMs);
        }
        super.update(deltaMs);
    }
}
