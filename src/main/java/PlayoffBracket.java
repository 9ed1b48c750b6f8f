/*
 * Runs a hockey league season and its playoffs. The schedule lives in gameSlots as paired link
 * entries. Games are simulated one per update until the day held in focusGame, and their results
 * feed the standings and the per-player ratings in the Coach objects in teams. A four-round
 * bracket is seeded and then extended series by series. Control runs from update through
 * playNextGame, simulateGame and recordGameResult, which calls addGameStats, saveGame and
 * advancePlayoffs. State is kept in the record store season.sav: record 1 is the header, record
 * team + 2 holds each team's RLE-encoded page, record teamCount + 2 the bracket, and record
 * teamCount + 3 a one-byte marker.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Holds one season's schedule, standings, simulation scratch state and bracket. As a GameObject it
 * also draws the progress panel of a running simulation and answers the season's dialog events.
 */
public final class PlayoffBracket extends GameObject {
    /**
     * Indexed by team number; each Coach holds that team's accumulated season totals, which
     * addGameStats and recordGameResult add to. Entry 30 doubles as the target of merged lineups
     * in animateTransition and is released by clearTransition.
     */
    public Coach[] teams = new Coach[32];
    /**
     * Per-game rosters created by setFocusGame and reused by playNextGame for every simulated
     * game; the left one plays as away and is passed first to recordGameResult, the right one
     * plays as home.
     */
    public Coach leftScratch;
    public Coach rightScratch;
    /**
     * Standings counters per team, rebuilt from gameSlots in loadSeason and raised by
     * addGameStats; sortRankings and buildTeamSummary read them.
     */
    public byte[] wins = new byte[32];
    public byte[] losses = new byte[32];
    public byte[] ties = new byte[32];
    public byte[] overtimes = new byte[32];
    public int scheduleId;
    public int userTeam;
    /**
     * Decided games of the user's team; once it reaches maxGames, simulateGame switches to
     * repeating overtime instead of allowing a level result.
     */
    public int userGameCount;
    /**
     * Regular-season games per team, taken from setting 4. loadSchedule never fills more slots
     * than this, so a slot index at or past it marks a playoff game throughout the class.
     */
    public int maxGames;
    /**
     * Games in a playoff series, from setting 5; a team needs (seriesLength >> 1) + 1 wins, for
     * example 4 of 7. scheduleGame lays out games only for lengths 3, 5 and 7.
     */
    public int seriesLength;
    /**
     * Index of the champion, set by advancePlayoffs when the final is won; it stays -1 until then,
     * and advanceDay, update and playNextGame test it before moving the season on.
     */
    public int pendingTeam;
    /**
     * Per team, up to 110 game entries in schedule order, ended by a zero entry. A game is a pair:
     * one team holds an even entry (opponent, opponent's slot, day at bits 23-31), the other an
     * odd back link to it. Each side's goals are ORed in at bits 13-22, and the played flag sits
     * at bit 23 of the odd entry.
     */
    public int[][] gameSlots = new int[32][110];
    /**
     * Per slot, the team's statusFlags after the game: one cumulative score byte per period, so
     * byte 2 is the score after regulation and byte 3 the score after overtime; loadSeason
     * compares them to tell overtime defeats from regulation ones.
     */
    public int[][] gameScores = new int[32][110];
    /**
     * One row per team, and only teamCount rows are allocated: [0] is the team index and [1] the
     * sort key built by sortRankings.
     */
    public int[][] rankings = new int[30][];
    /**
     * Reference day for scheduling: loadSchedule leaves the last accepted schedule day here, and
     * the playoff code places each new round's games from it and then moves it forward.
     */
    public int scheduleDay;
    /**
     * Indexed by round, match position and side, with -1 marking an empty spot. In round 0,
     * seedPlayoffs puts the first half's pairs at positions 4-7 and the second half's at 0-3. Each
     * spot is saved as one byte, and -1 reads back as -1 because the byte is signed.
     */
    public int[][][] bracket = new int[4][8][2];
    /**
     * Seed places per half; the first divisionCount / 2 of them are reserved for division leaders.
     */
    public int groupSize;
    /**
     * One value per division; animateTransition merges only teams whose division value equals that
     * of the user's division.
     */
    public int[] tierRanks = new int[8];
    public boolean userPlayed;
    public boolean seasonOver;
    /**
     * Is 0 before seeding and is raised by seedPlayoffs and advancePlayoffs; advanceSave saves the
     * teams of bracket round playoffRound - 1.
     */
    public int playoffRound;
    /**
     * Scratch arrays for saving and loading, 1296 bytes each, which is one unencoded team page;
     * pageIndexes and pageSizes hold the team and byte count for each of the two page buffers.
     */
    private byte[] headerBuffer;
    private byte[][] pageBuffers;
    private byte[] bracketBuffer;
    private int[] pageIndexes;
    private int[] pageSizes;
    /**
     * Store kept open from setFocusGame until closeStore. Each save method that finds it null
     * opens it itself and closes it again at the end.
     */
    private RecordStore store;
    /**
     * Day limit of the running simulation: update plays games on days strictly before it, one per
     * call; -1 means no run is in progress.
     */
    public int focusGame;
    /**
     * Numerator and denominator of the progress bar shown during a run. setFocusGame resets both,
     * and playoff scheduling in recordGameResult raises them.
     */
    public int gamesPlayed;
    public int remainingGames;
    /**
     * 100 means no stepped save is running; otherwise it is the current step of saveGame or
     * advanceSave, which draw also shows as progress.
     */
    public int saveStep;
    /**
     * Set only while simulateGame runs, so that the simulation helpers can reach both teams.
     */
    private Coach gameHome;
    private Coach gameAway;
    /**
     * Game totals, with home in even rows and away in odd rows: 0-1 shots, 2-3 power-play shots,
     * 4-5 short-handed shots, 6-7 all goals, 8-9 power-play goals, 10-11 short-handed goals, 12-13
     * penalties. Rows of one element let pickWinner rewrite counts through its array arguments.
     */
    private int[][] statTotals = new int[14][1];
    /**
     * Same layout for the current period only; simulateGame zeroes it before each simulateShift.
     */
    private int[][] shiftStats = new int[14][1];
    /**
     * Indexed as side + 2 * situation, with side 0 for home; computeExpectedGoals fills it once
     * per game, and simulateShift and assignScoringPoints read it.
     */
    private int[] expectedGoals = new int[6];
    private TextArea titleLabel;
    private TextArea bodyLabel;
    private TextArea leftButton;
    private TextArea rightButton;
    /**
     * -1 when idle; while animateTransition merges teams it runs from 0 to 90 in steps of 3, then
     * takes 100 for the final step.
     */
    public int animProgress;
    /**
     * Position of the last touched object whose anchorX is 29; event 305 draws the pendingTeam
     * sprite there. Both coordinates stay -1 until a touch.
     */
    private int touchX;
    private int touchY;
    public int allStarDay;

    /**
     * Fills every bracket spot with -1, reads the game and series lengths from settings, and sizes
     * the four labels from the screen. A loaded season later overrides these values from its
     * header.
     */
    public PlayoffBracket(int userTeam, int scheduleId) {
        AppNHL2007 app = AppNHL2007.instance;
        this.userTeam = userTeam;
        this.scheduleId = scheduleId;
        this.pendingTeam = -1;
        this.focusGame = -1;
        // Only the first teamCount ranking rows get arrays, so sortRankings must not go past that
        // many rows.
        for (int team = 0; team < app.teamCount; team++) {
            this.rankings[team] = new int[2];
        }
        for (int round = 0; round < 4; round++) {
            for (int match = 0; match < 8; match++) {
                for (int side = 0; side < 2; side++) {
                    this.bracket[round][match][side] = -1;
                }
            }
        }
        this.saveStep = 100;
        this.animProgress = -1;
        this.playoffRound = 0;
        this.store = null;
        this.maxGames = app.getSettingValue(4);
        this.seriesLength = app.getSettingValue(5);
        this.groupSize = 8;
        this.tierRanks[0] = 2;
        this.tierRanks[1] = 2;
        this.tierRanks[2] = 2;
        this.tierRanks[3] = 1;
        this.tierRanks[4] = 1;
        this.tierRanks[5] = 1;
        this.tierRanks[6] = -1;
        this.tierRanks[7] = -1;
        this.gameHome = null;
        this.gameAway = null;
        // Starting a season for a user team resets records 3 and 4 of coaching.sav to four -1
        // bytes. A store that does not exist makes openRecordStore throw, and that is ignored.
        if (userTeam > -1) {
            try {
                RecordStore coachingStore = RecordStore.openRecordStore("coaching.sav", false);
                if (coachingStore != null) {
                    byte[] cleared = new byte[4];
                    cleared[0] = -1;
                    cleared[1] = -1;
                    cleared[2] = -1;
                    cleared[3] = -1;
                    coachingStore.setRecord(3, cleared, 0, 4);
                    coachingStore.setRecord(4, cleared, 0, 4);
                    coachingStore.closeRecordStore();
                    System.gc();
                }
            } catch (Exception e) {
            }
        }
        // label sizes in 20.12 fixed point
        int width = app.screenWidth << 12;
        // The width loses two margins of fixedMultiply(width, 204) and then one more such share of
        // what remains. The height loses two margins of fixedMultiply(height, 1365) and is then
        // divided by 20480, which is 5 in 20.12, leaving one fifth.
        int reducedWidth = width - (AppNHL2007.fixedMultiply(width, 204) << 1);
        int labelWidth = reducedWidth - AppNHL2007.fixedMultiply(reducedWidth, 204);
        int height = app.screenHeight << 12;
        int reducedHeight = height - (AppNHL2007.fixedMultiply(height, 1365) << 1);
        int labelHeight = AppNHL2007.fixedDivide(reducedHeight, 20480);
        this.titleLabel = new TextArea(app.arena, false);
        this.titleLabel.flags |= 2;
        this.titleLabel.alignment = 1;
        this.titleLabel.verticalAlign = 1;
        this.titleLabel.setSize(labelWidth, labelHeight, 0);
        this.titleLabel.setTextResource(305);
        this.bodyLabel = new TextArea(app.arena, false);
        this.bodyLabel.flags |= 2;
        this.bodyLabel.alignment = 1;
        this.bodyLabel.verticalAlign = 1;
        // The body and both buttons get a quarter of the title width. Clearing flag 2 leaves the
        // body hidden until update shows it.
        this.bodyLabel.setSize(labelWidth >> 2, labelHeight, 0);
        this.bodyLabel.setTextResource(293);
        this.bodyLabel.flags &= ~2;
        this.leftButton = new TextArea(app.arena, false);
        this.leftButton.flags |= 2;
        this.leftButton.alignment = 1;
        this.leftButton.verticalAlign = 1;
        this.leftButton.setSize(labelWidth >> 2, labelHeight, 0);
        this.rightButton = new TextArea(app.arena, false);
        this.rightButton.flags |= 2;
        this.rightButton.alignment = 1;
        this.rightButton.verticalAlign = 1;
        this.rightButton.setSize(labelWidth >> 2, labelHeight, 0);
        this.touchX = -1;
        this.touchY = -1;
        // Days below allStarDay are the ones isEligible and canAdvance treat as before the
        // cutoff.
        this.allStarDay = scheduleId == 15130650 ? 123 : 116;
        // Later save and load calls write into these buffers, so they have to exist before either
        // runs.
        this.allocateBuffers();
    }

    /**
     * With a complete store of teamCount + 3 records, writes 0 into the marker record, in place of
     * the value a finished stepped save leaves there. A store with more records is deleted, and
     * one with fewer is left untouched. A store that does not exist makes openRecordStore throw,
     * and the exception is swallowed.
     */
    public static final void pruneSeasonStore() {
        AppNHL2007 app = AppNHL2007.instance;
        int recordCount = app.teamCount + 3;
        byte[] marker = new byte[1];
        boolean deleteStore = false;

        try {
            RecordStore seasonStore = RecordStore.openRecordStore("season.sav", false);
            if (seasonStore != null) {
                marker[0] = 0;
                if (seasonStore.getNumRecords() != recordCount) {
                    if (seasonStore.getNumRecords() > recordCount) {
                        deleteStore = true;
                    }
                } else {
                    seasonStore.setRecord(app.teamCount + 3, marker, 0, 1);
                }

                // The store is closed before deleting, because a record store cannot be deleted
                // while it is open.
                seasonStore.closeRecordStore();
                if (deleteStore) {
                    RecordStore.deleteRecordStore("season.sav");
                }
            }

            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Works in two modes. Stepped: each call raises saveStep and writes one record: step 1 the
     * header, steps 2 to teamCount + 1 the page of team saveStep - 2, step teamCount + 2 the
     * bracket, and the first step past teamCount + 3 the marker, after which saveStep is 100
     * again; with 30 teams that takes 34 calls. Unstepped: writes the pages of both teams, the
     * header when either is the user's, and the bracket when saveBracket is set.
     */
    public final int saveGame(boolean stepped, int firstTeam, int secondTeam, boolean saveBracket) {
        AppNHL2007 app = AppNHL2007.instance;
        int recordCount = app.teamCount + 3;
        int headerSize = 0;
        int bracketSize = 0;
        // Nothing is saved before the rosters exist, and the step counter is left unchanged.
        if (this.teams[0] == null) {
            return this.saveStep;
        }
        if (stepped) {
            // 100 means idle, so the first stepped call starts the sequence at step 1.
            if (this.saveStep == 100) {
                this.saveStep = 0;
            }

            ++this.saveStep;
        }

        boolean saveHeader = stepped && this.saveStep == 1 || firstTeam == this.userTeam || secondTeam == this.userTeam;
        boolean saveBracketPage = stepped && this.saveStep == app.teamCount + 2 || saveBracket;
        if (saveHeader) {
            headerSize = this.writeHeader(this.headerBuffer);
        }

        int pageCount = 2;
        if (stepped) {
            // In stepped mode only steps 2 to teamCount + 1 carry a team page; every other step
            // writes none.
            pageCount = this.saveStep > 1 && this.saveStep < app.teamCount + 2 ? 1 : 0;
        }

        if (pageCount == 1) {
            this.pageIndexes[0] = this.saveStep - 2;
        } else if (pageCount == 2) {
            this.pageIndexes[0] = firstTeam;
            this.pageIndexes[1] = secondTeam;
        }

        for (int page = 0; page < pageCount; page++) {
            this.writeTeam(this.pageBuffers[page], this.pageIndexes[page]);
            // The encoded array replaces the page buffer and serves as the scratch page on the
            // next call.
            this.pageBuffers[page] = AppNHL2007.rleEncode(this.pageBuffers[page], 1296);
            // encoded length is stored little-endian at bytes 2 and 3
            this.pageSizes[page] = (this.pageBuffers[page][2] & 0xff) << 0 | (this.pageBuffers[page][3] & 0xff) << 8;
            // Team records are always written at least 768 bytes long.
            if (this.pageSizes[page] < 768) {
                this.pageSizes[page] = 768;
            }
        }

        if (saveBracketPage) {
            bracketSize = this.copyBracketTo(this.bracketBuffer);
        }

        try {
            // An already open store is reused and left open; a store opened here is closed at the
            // end.
            boolean closeAfter = this.store == null;
            if (this.store == null) {
                this.openStore();
            }

            if (this.store != null) {
                if (saveHeader) {
                    // A header save into a store with the wrong record count deletes a non-empty
                    // store and starts again. Until the store holds all teamCount + 3 records,
                    // each write appends the next record, so the stepped order of header, teams,
                    // bracket and marker yields records 1 to teamCount + 3.
                    if (this.store.getNumRecords() != recordCount) {
                        if (this.store.getNumRecords() != 0) {
                            this.closeStore();
                            RecordStore.deleteRecordStore("season.sav");
                            this.openStore();
                        }

                        this.store.addRecord(this.headerBuffer, 0, ++headerSize);
                    } else {
                        this.store.setRecord(1, this.headerBuffer, 0, ++headerSize);
                    }
                }

                for (int page = 0; page < pageCount; page++) {
                    if (this.store.getNumRecords() != recordCount) {
                        this.store.addRecord(this.pageBuffers[page], 0, this.pageSizes[page]);
                    } else {
                        this.store.setRecord(this.pageIndexes[page] + 2, this.pageBuffers[page], 0, this.pageSizes[page]);
                    }
                }

                if (saveBracketPage) {
                    if (this.store.getNumRecords() != recordCount) {
                        this.store.addRecord(this.bracketBuffer, 0, bracketSize);
                    } else {
                        this.store.setRecord(app.teamCount + 2, this.bracketBuffer, 0, bracketSize);
                    }
                }

                // The last step writes the one-byte marker -51 into the final record and ends the
                // sequence.
                if (stepped && this.saveStep > recordCount) {
                    this.headerBuffer[0] = -51;
                    if (this.store.getNumRecords() != recordCount) {
                        this.store.addRecord(this.headerBuffer, 0, 1);
                    } else {
                        this.store.setRecord(app.teamCount + 3, this.headerBuffer, 0, 1);
                    }

                    this.saveStep = 100;
                }

                if (closeAfter) {
                    this.closeStore();
                }
            }

            System.gc();
        } catch (Exception e) {
        }

        return this.saveStep;
    }

    /**
     * Writes only record 1, appending it while the store is still incomplete; advancePlayoffs
     * calls it after the final so that the header holds pendingTeam.
     */
    public final void writeSeasonHeader() {
        AppNHL2007 app = AppNHL2007.instance;
        int recordCount = app.teamCount + 3;
        int size = this.writeHeader(this.headerBuffer);

        try {
            boolean closeAfter = this.store == null;
            if (this.store == null) {
                this.openStore();
            }

            if (this.store != null) {
                if (this.store.getNumRecords() != recordCount) {
                    this.store.addRecord(this.headerBuffer, 0, size);
                } else {
                    this.store.setRecord(1, this.headerBuffer, 0, size);
                }

                if (closeAfter) {
                    this.closeStore();
                }
            }

            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * Writes the bracket to record teamCount + 2, or appends it while the store is incomplete;
     * advancePlayoffs calls it after each finished series that leaves the round open.
     */
    public final void writeBracket() {
        AppNHL2007 app = AppNHL2007.instance;
        int recordCount = app.teamCount + 3;
        int size = this.copyBracketTo(this.bracketBuffer);

        try {
            boolean closeAfter = this.store == null;
            if (this.store == null) {
                this.openStore();
            }

            if (this.store != null) {
                if (this.store.getNumRecords() != recordCount) {
                    this.store.addRecord(this.bracketBuffer, 0, ++size);
                } else {
                    this.store.setRecord(app.teamCount + 2, this.bracketBuffer, 0, ++size);
                }

                if (closeAfter) {
                    this.closeStore();
                }
            }

            System.gc();
        } catch (Exception e) {
        }
    }

    /**
     * The field is cleared only after a successful close, so after a failed close the reference
     * stays set.
     */
    public final void closeStore() {
        if (this.store != null) {
            try {
                this.store.closeRecordStore();
                this.store = null;
                System.gc();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Layout: eight 4-byte ints at offsets 0 to 28, in the order loadSeason reads them back, then
     * playoffRound as a single byte at 32. Returns 33, the number of bytes used. It also calls
     * saveGame on the user's Coach.
     */
    private final int writeHeader(byte[] buffer) {
        AppNHL2007.writeInt(this.userTeam, buffer, 0);
        AppNHL2007.writeInt(this.userGameCount, buffer, 4);
        AppNHL2007.writeInt(this.maxGames, buffer, 8);
        AppNHL2007.writeInt(this.seriesLength, buffer, 12);
        AppNHL2007.writeInt(this.scheduleDay, buffer, 16);
        AppNHL2007.writeInt(this.pendingTeam, buffer, 20);
        AppNHL2007.writeInt(this.userPlayed ? 1 : 0, buffer, 24);
        AppNHL2007.writeInt(this.seasonOver ? 1 : 0, buffer, 28);
        buffer[32] = (byte) this.playoffRound;
        if (this.userTeam != -1) {
            this.teams[this.userTeam].saveGame();
        }

        return 33;
    }

    /**
     * The page layout must match loadSeason field for field: 110 slot ints, 110 score ints,
     * goals, counter, flags2, tick, two rows of 10 tactic ints, and 16x10 rating shorts. That
     * totals 1296 bytes.
     */
    private final int writeTeam(byte[] buffer, int team) {
        int offset = 0;

        for (int slot = 0; slot < 110; ++slot) {
            AppNHL2007.writeInt(this.gameSlots[team][slot], buffer, offset);
            offset += 4;
        }

        for (int slot = 0; slot < 110; ++slot) {
            AppNHL2007.writeInt(this.gameScores[team][slot], buffer, offset);
            offset += 4;
        }

        Coach coach = this.teams[team];
        AppNHL2007.writeInt(coach.goals, buffer, offset);
        offset += 4;
        AppNHL2007.writeInt(coach.counter, buffer, offset);
        offset += 4;
        AppNHL2007.writeInt(coach.flags2, buffer, offset);
        offset += 4;
        AppNHL2007.writeInt(coach.tick, buffer, offset);
        offset += 4;

        for (int stat = 0; stat < 10; ++stat) {
            AppNHL2007.writeInt(coach.tacticValues[0][stat], buffer, offset);
            offset += 4;
        }

        for (int stat = 0; stat < 10; ++stat) {
            AppNHL2007.writeInt(coach.tacticValues[1][stat], buffer, offset);
            offset += 4;
        }

        for (int player = 0; player < 16; ++player) {
            for (int stat = 0; stat < 10; ++stat) {
                AppNHL2007.writeShort(coach.attributeRatings[player][stat], buffer, offset);
                offset += 2;
            }
        }

        return offset;
    }

    /**
     * Writes one byte per spot in round, match, side order, 64 bytes in all; team indexes fit in a
     * byte, and -1 is stored as a byte that reads back as -1.
     */
    private final int copyBracketTo(byte[] buffer) {
        int offset = 0;

        for (int round = 0; round < 4; ++round) {
            for (int match = 0; match < 8; ++match) {
                for (int side = 0; side < 2; ++side) {
                    buffer[offset++] = (byte) this.bracket[round][match][side];
                }
            }
        }

        return offset;
    }

    /**
     * Opens season.sav, creating it when absent. On failure store stays null, and the callers then
     * skip their writes.
     */
    private final void openStore() {
        if (this.store == null) {
            try {
                this.store = RecordStore.openRecordStore("season.sav", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Starts the per-frame save driven by flag 0x80. The first step runs at once, and update then
     * calls advanceSave each frame until the flag is cleared.
     */
    private final void beginSaveSequence() {
        this.flags |= 0x80;
        this.saveStep = 0;
        this.openStore();
        this.advanceSave();
    }

    /**
     * Step 0 writes the bracket and the header. Steps 1 to 8 each write the two teams of match
     * saveStep - 1 in round playoffRound - 1. Step 9 clears the flag, sets saveStep to 100 and
     * closes the store. Writes go only into a complete store and never append.
     */
    private final void advanceSave() {
        AppNHL2007 app = AppNHL2007.instance;
        int recordCount = app.teamCount + 3;
        int round = this.playoffRound - 1;
        int match = this.saveStep - 1;
        if (this.saveStep == 0) {
            this.pageSizes[0] = this.copyBracketTo(this.pageBuffers[0]);
            this.pageSizes[1] = this.writeHeader(this.pageBuffers[1]);
        } else {
            if (this.saveStep >= 9) {
                this.flags &= ~0x80;
                this.saveStep = 100;
                this.closeStore();
                return;
            }

            for (int side = 0; side < 2; ++side) {
                this.pageSizes[side] = 0;
                // A side is written only when both spots of the match are filled and the two teams
                // carry equal tick values, which scheduling gives both teams of a new series.
                if (this.bracket[round][match][0] != -1 && this.bracket[round][match][1] != -1 && this.teams[this.bracket[round][match][0]].tick == this.teams[this.bracket[round][match][1]].tick) {
                    this.writeTeam(this.pageBuffers[side], this.bracket[round][match][side]);
                    this.pageBuffers[side] = AppNHL2007.rleEncode(this.pageBuffers[side], 1296);
                    this.pageSizes[side] = (this.pageBuffers[side][2] & 0xff) << 0 | (this.pageBuffers[side][3] & 0xff) << 8;
                    if (this.pageSizes[side] < 768) {
                        this.pageSizes[side] = 768;
                    }
                }
            }
        }

        // Nothing is written when both sizes are 0, as for a match with an empty spot.
        if (this.pageSizes[0] != 0 || this.pageSizes[1] != 0) {
            try {
                if (this.store == null) {
                    this.openStore();
                }

                if (this.store != null && this.store.getNumRecords() == recordCount) {
                    for (int side = 0; side < 2; ++side) {
                        if (this.pageSizes[side] != 0) {
                            if (this.saveStep == 0) {
                                if (side == 0) {
                                    this.store.setRecord(app.teamCount + 2, this.pageBuffers[0], 0, this.pageSizes[0]);
                                } else {
                                    this.store.setRecord(1, this.pageBuffers[1], 0, this.pageSizes[1]);
                                }
                            } else if (this.bracket[round][match][side] != -1) {
                                this.store.setRecord(this.bracket[round][match][side] + 2, this.pageBuffers[side], 0, this.pageSizes[side]);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ++this.saveStep;
    }

    /**
     * Each buffer holds one unencoded team page of 1296 bytes, which is larger than the header or
     * the 64-byte bracket.
     */
    private final void allocateBuffers() {
        this.headerBuffer = new byte[1296];
        this.bracketBuffer = new byte[1296];
        this.pageBuffers = new byte[2][1296];
        this.pageIndexes = new int[2];
        this.pageSizes = new int[2];
    }

    /**
     * Saving or loading afterwards needs allocateBuffers again; the store itself is not closed
     * here.
     */
    public final void releaseBuffers() {
        this.headerBuffer = null;
        this.bracketBuffer = null;
        this.pageBuffers = null;
        this.pageIndexes = null;
        this.pageSizes = null;
        System.gc();
    }

    /**
     * Restores the header, team pages and bracket from season.sav, then rebuilds the standings
     * from gameSlots and gameScores. It then moves the playoffs on with advanceDay, records a game
     * that was left unfinished, focuses the run on the user's next game and recounts
     * userGameCount. Flag 0x100 is set for the duration.
     */
    public final void loadSeason() {
        AppNHL2007 app = AppNHL2007.instance;
        this.flags |= 0x100;
        // All records are read into the first page buffer; team pages are RLE-decoded from it
        // before their fields are read.
        byte[] buffer = this.pageBuffers[0];

        for (int team = 0; team < 32; ++team) {
            this.wins[team] = 0;
            this.losses[team] = 0;
            this.ties[team] = 0;
        }

        RecordStore seasonStore = null;
        try {
            seasonStore = RecordStore.openRecordStore("season.sav", false);
            if (seasonStore != null) {
                seasonStore.getRecord(1, buffer, 0);
                this.userTeam = AppNHL2007.readInt(buffer, 0);
                this.userGameCount = AppNHL2007.readInt(buffer, 4);
                this.maxGames = AppNHL2007.readInt(buffer, 8);
                this.seriesLength = AppNHL2007.readInt(buffer, 12);
                this.scheduleDay = AppNHL2007.readInt(buffer, 16);
                this.pendingTeam = AppNHL2007.readInt(buffer, 20);
                this.userPlayed = AppNHL2007.readInt(buffer, 24) != 0;
                this.seasonOver = AppNHL2007.readInt(buffer, 28) != 0;
                this.playoffRound = buffer[32];

                // Team pages are read field by field in the order writeTeam wrote them, so every
                // entry of teams must already hold a Coach.
                for (int team = 0; team < app.teamCount; ++team) {
                    seasonStore.getRecord(team + 2, buffer, 0);
                    byte[] page = AppNHL2007.rleDecode(buffer);
                    int offset = 0;

                    for (int slot = 0; slot < 110; ++slot) {
                        this.gameSlots[team][slot] = AppNHL2007.readInt(page, offset);
                        offset += 4;
                    }

                    for (int slot = 0; slot < 110; ++slot) {
                        this.gameScores[team][slot] = AppNHL2007.readInt(page, offset);
                        offset += 4;
                    }

                    Coach coach = this.teams[team];
                    coach.goals = AppNHL2007.readInt(page, offset);
                    offset += 4;
                    coach.counter = AppNHL2007.readInt(page, offset);
                    offset += 4;
                    coach.flags2 = AppNHL2007.readInt(page, offset);
                    offset += 4;
                    coach.tick = AppNHL2007.readInt(page, offset);
                    offset += 4;

                    for (int stat = 0; stat < 10; ++stat) {
                        coach.tacticValues[0][stat] = AppNHL2007.readInt(page, offset);
                        offset += 4;
                    }

                    for (int stat = 0; stat < 10; ++stat) {
                        coach.tacticValues[1][stat] = AppNHL2007.readInt(page, offset);
                        offset += 4;
                    }

                    for (int player = 0; player < 16; ++player) {
                        for (int stat = 0; stat < 10; ++stat) {
                            coach.attributeRatings[player][stat] = AppNHL2007.readShort(page, offset);
                            offset += 2;
                        }
                    }
                }

                seasonStore.getRecord(app.teamCount + 2, buffer, 0);
                int offset = 0;

                for (int round = 0; round < 4; ++round) {
                    for (int match = 0; match < 8; ++match) {
                        for (int side = 0; side < 2; ++side) {
                            this.bracket[round][match][side] = buffer[offset++];
                        }
                    }
                }

                seasonStore.closeRecordStore();
            }

            System.gc();
        } catch (Exception e) {
            // A record that cannot be read leaves the store open; it is closed here.
            try {
                seasonStore.closeRecordStore();
            } catch (Exception e2) {
            }
        }

        // an even entry holds the opponent link and game day, an odd entry the back link and played flag
        for (int team = 0; team < app.teamCount; ++team) {
            // Only regular-season slots are counted, and the scan of a team stops at its first
            // unplayed game.
            for (int game = 0; game < this.maxGames; ++game) {
                int evenEntry = this.gameSlots[team][game];
                boolean ownsEven;
                int oddEntry;
                if ((evenEntry & 1) == 0) {
                    ownsEven = true;
                    oddEntry = this.gameSlots[evenEntry >> 1 & 0x1f][evenEntry >> 6 & 0x7f];
                } else {
                    ownsEven = false;
                    oddEntry = evenEntry;
                    evenEntry = this.gameSlots[evenEntry >> 1 & 0x1f][evenEntry >> 6 & 0x7f];
                }

                if ((oddEntry >> 23 & 1) == 0) {
                    break;
                }

                // Goals come from bits 13-22 of each entry, and the team owning the even entry
                // wins when the even count is higher. Example: even 4 and odd 2 give the even
                // owner a win and the odd owner a loss.
                int evenScore = evenEntry >> 13 & 0x3ff;
                int oddScore = oddEntry >> 13 & 0x3ff;
                if (evenScore > oddScore) {
                    if (ownsEven) {
                        this.wins[team]++;
                    } else {
                        this.losses[team]++;
                    }
                } else if (oddScore > evenScore) {
                    if (ownsEven) {
                        this.losses[team]++;
                    } else {
                        this.wins[team]++;
                    }
                } else {
                    this.ties[team]++;
                }
            }
        }

        // A second pass turns a loss into an overtime loss when the two regulation bytes (bits
        // 16-23) match. The overtime goals are byte 3 minus byte 2, clamped at 0 because byte 3 is
        // 0 when no fourth period was played. When the overtime goals also match, the final goal
        // counts decide who lost; otherwise the side with fewer overtime goals lost.
        for (int team = 0; team < app.teamCount; ++team) {
            for (int game = 0; game < this.maxGames; ++game) {
                int evenEntry = this.gameSlots[team][game];
                int evenScores = this.gameScores[team][game];
                int evenMargin = (evenScores >> 24 & 0xff) - (evenScores >> 16 & 0xff);
                boolean ownsEven;
                int oddScores;
                int oddMargin;
                int oddEntry;
                if ((evenEntry & 1) == 0) {
                    ownsEven = true;
                    oddScores = this.gameScores[evenEntry >> 1 & 0x1f][evenEntry >> 6 & 0x7f];
                    oddMargin = (oddScores >> 24 & 0xff) - (oddScores >> 16 & 0xff);
                    oddEntry = this.gameSlots[evenEntry >> 1 & 0x1f][evenEntry >> 6 & 0x7f];
                } else {
                    ownsEven = false;
                    oddEntry = evenEntry;
                    oddScores = evenScores;
                    oddMargin = evenMargin;
                    evenScores = this.gameScores[evenEntry >> 1 & 0x1f][evenEntry >> 6 & 0x7f];
                    evenMargin = (evenScores >> 24 & 0xff) - (evenScores >> 16 & 0xff);
                    evenEntry = this.gameSlots[evenEntry >> 1 & 0x1f][evenEntry >> 6 & 0x7f];
                }

                if (evenMargin < 0) {
                    evenMargin = 0;
                }

                if (oddMargin < 0) {
                    oddMargin = 0;
                }

                if ((oddEntry >> 23 & 1) == 0) {
                    break;
                }

                // Example: both sides at 2 after regulation, the even side at 3 and the odd side
                // at 2 after overtime: the margins are 1 and 0, so the odd owner's loss becomes an
                // overtime loss.
                if ((evenScores >> 16 & 0xff) == (oddScores >> 16 & 0xff)) {
                    if (evenMargin == oddMargin) {
                        int oddScore = oddEntry >> 13 & 0x3ff;
                        int evenScore = evenEntry >> 13 & 0x3ff;
                        if (evenScore > oddScore && !ownsEven || evenScore < oddScore && ownsEven) {
                            this.losses[team]--;
                            this.overtimes[team]++;
                        }
                    } else if (evenMargin > oddMargin && !ownsEven || evenMargin < oddMargin && ownsEven) {
                        this.losses[team]--;
                        this.overtimes[team]++;
                    }
                }
            }

            // The season total in tacticValues[0][7] is moved from overtimes back to losses. This
            // follows addGameStats, which records a defeat after a level regulation as a plain
            // loss when the game's value there is nonzero.
            this.losses[team] += (short) this.teams[team].tacticValues[0][7];
            this.overtimes[team] -= (short) this.teams[team].tacticValues[0][7];
        }

        this.advanceDay();
        // When the app holds no saved rosters but reports a saved game, loadGame restores them. A
        // complete pair is then recorded as a result and dropped, and hasSavedGame(true) is
        // called.
        if (app.homeRosterSaved == null && app.awayRosterSaved == null && app.hasSavedGame(false)) {
            app.loadGame();
        }

        // The user's tactic and lines come back before recordGameResult saves them (writeHeader).
        if (this.userTeam != -1) {
            this.teams[this.userTeam].loadGame();
        }

        if (app.awayRosterSaved != null && app.homeRosterSaved != null) {
            this.recordGameResult(app.homeRosterSaved, app.awayRosterSaved);
            app.awayRosterSaved = null;
            app.homeRosterSaved = null;
            app.hasSavedGame(true);
        }

        long nextGame;
        // Focusing on the day of the user's next game plays only the games before it, so the run
        // stops just short of the user's game.
        if ((nextGame = this.findFirstGame(this.userTeam)) != 0L) {
            this.setFocusGame((int) (nextGame >> 55) & 0x1ff);
        }

        this.flags &= ~0x40;
        // Counts the user's games already decided, as playNextGame does while simulating.
        this.userGameCount = 0;
        this.userGameCount += this.wins[this.userTeam];
        this.userGameCount += this.losses[this.userTeam];
        this.userGameCount += this.ties[this.userTeam];
        this.userGameCount += this.overtimes[this.userTeam];
        this.flags &= ~0x100;
    }

    /**
     * Reads the schedule resource: a 4-byte big-endian count, then that many byte triples of day,
     * first team and second team. A triple is skipped when either team index is 255 or either team
     * already has maxGames games. The first team gets the even entry carrying the day, and the
     * second team the odd back link. Example: day 5, with teams 3 and 7 both at slot 0, puts 14 |
     * 5 << 23 in team 3's slot and 7 in team 7's.
     */
    public final void loadSchedule() {
        InputStream stream = AppNHL2007.openResource(this.scheduleId);
        int[] gameCounts = new int[32];

        try {
            int remaining = (stream.read() & 0xff) << 24 | (stream.read() & 0xff) << 16
                    | (stream.read() & 0xff) << 8 | (stream.read() & 0xff) << 0;
            // The count becomes a last index, so the loop runs count times. Past the end of the
            // stream read returns -1, which masks to 255, and the triple is then skipped.
            remaining--;

            for (; remaining >= 0; --remaining) {
                int day = stream.read() & 0xff;
                int firstTeam = stream.read() & 0xff;
                int secondTeam = stream.read() & 0xff;
                if (firstTeam != 255 && secondTeam != 255 && gameCounts[firstTeam] < this.maxGames && gameCounts[secondTeam] < this.maxGames) {
                    int backLink = 1 | (firstTeam & 0x1f) << 1 | (gameCounts[firstTeam] & 0x7f) << 6;
                    int forwardLink = 0 | (secondTeam & 0x1f) << 1 | (gameCounts[secondTeam] & 0x7f) << 6 | (day & 0x1ff) << 23;
                    this.gameSlots[firstTeam][gameCounts[firstTeam]] = forwardLink;
                    this.gameSlots[secondTeam][gameCounts[secondTeam]] = backLink;
                    gameCounts[firstTeam]++;
                    gameCounts[secondTeam]++;
                    this.scheduleDay = day;
                }
            }

            stream.close();
        } catch (Exception e) {
        }

    }

    /**
     * Creates the team's Coach only on first use.
     */
    public final void ensureTeam(int team) {
        AppNHL2007 app = AppNHL2007.instance;
        if (this.teams[team] == null) {
            this.teams[team] = app.createRoster(team);
        }

    }

    /**
     * -20170 ends the regular season, with param nonzero when the user qualified. -20169 reports
     * the user's elimination. 301 and 305 record and draw the touch marker. 98765432 disposes of
     * the labels before passing the event to the base class. Only that last case returns the base
     * class's result; every other event returns false.
     */
    public final boolean handleEvent(GameObject source, int event, Object data, int param) {
        AppNHL2007 app = AppNHL2007.instance;

        switch (event) {
        case -20170: {
            // Each player's value ORs the jersey number with the low byte of rating 6 moved into
            // bits 8-15, and the strict comparison keeps the earliest of equal values. The low
            // byte of rating 6 is then cleared, and only its high byte stays.
            int bestValue = 0;
            int bestTeam = 0;
            int bestPlayer = 0;

            for (int team = 0; team < app.teamCount; ++team) {
                // Each team's formation is built when absent and released again once its players
                // have been scanned.
                if (this.teams[team].formation == null) {
                    this.teams[team].setupTeam(true, false);
                }

                for (int player = 0; player < 16; ++player) {
                    int value = this.teams[team].formation.jerseyNumber[player] | (this.teams[team].attributeRatings[player][6] & 0xff) << 8 & 0xff00;
                    if (value > bestValue) {
                        bestValue = value;
                        bestTeam = team;
                        bestPlayer = player;
                    }

                    this.teams[team].attributeRatings[player][6] &= 0xff00;
                }

                this.teams[team].releaseFormation();
                app.releaseMainResource();
            }

            // The best team and player found are stored in settings 26 and 27.
            app.settings[26] = (byte) (bestTeam & 0xff);
            app.settings[27] = (byte) (bestPlayer & 0xff);
            this.flags |= 0x200;
            // A qualified user ends the current run (focusGame -1) and gets text 289 with item
            // action -1; otherwise text 290 with action 10, and dialog flag 0x100 is cleared.
            if (param != 0) {
                this.focusGame = -1;
            }

            byte[] text = AppNHL2007.replaceTokenWithResourceId(288, param != 0 ? 289 : 290, '%');
            DialogPanel dialog = new DialogPanel(288, text, source);
            dialog.addItemFromResource(145, param != 0 ? -1 : 10);
            if (param == 0) {
                dialog.flags &= ~0x100;
            }

            app.addEntity(dialog);
            break;
        }
        case -20169: {
            this.flags |= 0x200;
            DialogPanel dialog = new DialogPanel(291, null, app.topEntity());
            dialog.addItemFromResource(145, -1);
            app.addEntity(dialog);
            break;
        }
        // Only an object whose anchorX is 29 is marked with flag 1 and remembered as the marker
        // position.
        case 301: {
            GameObject touched = (GameObject) data;
            if (touched.anchorX == 29) {
                touched.flags |= 1;
                this.touchX = touched.posX;
                this.touchY = touched.posY;
            }
            break;
        }
        case 305:
            app.drawSprite((Graphics) data, this.touchX, this.touchY, this.pendingTeam);
            break;
        // Each label is disposed of once and then nulled; draw checks the labels for null
        // afterwards.
        case 98765432:
            if (this.titleLabel != null) {
                this.titleLabel.handleEvent(this.titleLabel, event, data, param);
                this.titleLabel = null;
            }

            if (this.bodyLabel != null) {
                this.bodyLabel.handleEvent(this.bodyLabel, event, data, param);
                this.bodyLabel = null;
            }

            if (this.leftButton != null) {
                this.leftButton.handleEvent(this.leftButton, event, data, param);
                this.leftButton = null;
            }

            if (this.rightButton != null) {
                this.rightButton.handleEvent(this.rightButton, event, data, param);
                this.rightButton = null;
            }

            return super.handleEvent(source, event, data, param);
        default:
            break;
        }

        return false;
    }

    /**
     * During a run, draws the panel, the labels and a bar of gamesPlayed out of remainingGames;
     * with no run, a stepped save shows saveStep on the top entity's bar instead. The transition's
     * bar is drawn over either one.
     */
    public final void draw(Graphics graphics) {
        AppNHL2007 app = AppNHL2007.instance;
        if (this.focusGame != -1) {
            int width = app.screenWidth << 12;
            int height = app.screenHeight << 12;
            int halfWidth = width >> 1;
            int halfHeight = height >> 1;
            int marginX = AppNHL2007.fixedMultiply(width, 204);
            int marginY = AppNHL2007.fixedMultiply(height, 1365);
            // Positions stay in 20.12 fixed point and are shifted down by 12 only at the draw
            // calls.
            int panelX = halfWidth - (marginX << 3) - marginX - (marginX >> 1) - (marginX >> 2);
            int panelY = halfHeight - (marginY >> 2);
            int panelWidth = width - (marginX >> 1);
            int panelHeight = height - (marginY << 1);
            int inset = AppNHL2007.fixedMultiply(panelWidth, 204);
            int lineHeight = this.titleLabel.height;
            app.drawPanel(graphics, panelX >> 12, panelY >> 12, panelWidth >> 12, panelHeight >> 12, false);
            int barX = panelX + inset;
            int textY = panelY + (lineHeight >> 1);
            int barWidth = this.titleLabel.width;
            int barHeight = lineHeight;
            if (this.titleLabel != null) {
                this.titleLabel.setPosition((width >> 1) - (this.titleLabel.width >> 1), textY, 0);
                this.titleLabel.draw(graphics);
            }

            if (this.bodyLabel != null && (this.bodyLabel.flags & 2) != 0) {
                this.bodyLabel.setPosition((width >> 1) - (this.bodyLabel.width >> 1), textY + lineHeight + (lineHeight >> 1), 0);
                this.bodyLabel.draw(graphics);
            }

            if (this.leftButton != null) {
                this.leftButton.setPosition((width >> 2) - (this.leftButton.width >> 1), textY + lineHeight + (lineHeight >> 1), 0);
                this.leftButton.draw(graphics);
            }

            if (this.rightButton != null) {
                this.rightButton.setPosition((width >> 1) + ((width >> 1) - (width >> 2)) - (this.rightButton.width >> 1), textY + lineHeight + (lineHeight >> 1), 0);
                this.rightButton.draw(graphics);
            }

            graphics.setColor(16777215);
            graphics.drawRect(barX >> 12, textY + 3 * lineHeight >> 12, barWidth >> 12, barHeight >> 12);
            int innerWidth = (barWidth >> 12) - 1;
            int innerX = (barX >> 12) + 1;
            int innerHeight = (barHeight >> 12) - 1;
            int filled;
            // The percentage is computed first and then scaled to the inner width, with
            // gamesPlayed capped at remainingGames. Example: 3 of 12 games with an inner width of
            // 99 gives 100 * 3 / 12 = 25, then 25 * 99 / 100 = 24 pixels. With no remaining games
            // the bar is left empty instead of dividing by zero.
            if (this.remainingGames != 0) {
                filled = 100 * AppNHL2007.minInt(this.gamesPlayed, this.remainingGames) / this.remainingGames * innerWidth / 100;
            } else {
                filled = 0;
            }
            int innerY = (textY + 3 * lineHeight >> 12) + 1;
            graphics.setColor(32767);
            graphics.fillRect(innerX, innerY, filled, innerHeight);
        } else if (this.saveStep != 100 && app.topEntity() != null) {
            app.topEntity().drawProgressBar(graphics, this.saveStep, 32767);
        }

        if (this.animProgress > -1 && app.topEntity() != null) {
            app.topEntity().drawProgressBar(graphics, this.animProgress, 32767);
        }

    }

    /**
     * Each frame: runs the transition while animProgress is set. Otherwise, during a run, it
     * labels the next game's teams, or ends the run when no game is left before focusGame and a
     * champion exists. It then advances any stepped save and, while no transition runs, simulates
     * one game.
     */
    public final void update(int tick) {
        if (this.animProgress > -1) {
            if (this.animProgress == 0) {
                AppNHL2007 app = AppNHL2007.instance;
                app.topEntity().setFocusY(-1);
                app.setAwayIndicatorValue(-1);
            }

            this.animateTransition();
        } else if (this.focusGame != -1) {
            if (this.leftButton != null && this.rightButton != null) {
                long game;
                if ((game = this.findEarliestGame(this.focusGame)) != 0L) {
                    // The long holds the even entry in its high 32 bits and the odd entry in its
                    // low bits. The even entry's opponent field names the away team and the odd
                    // back link names the home team, while bits 55-63 are the game day.
                    int firstTeam = (int) (game >> 33) & 0x1f;
                    int secondTeam = (int) (game >> 1) & 0x1f;
                    if ((game >> 55 & 0x1ffL) < this.focusGame) {
                        this.leftButton.setText(this.teams[firstTeam].nameBytes, false);
                        this.rightButton.setText(this.teams[secondTeam].nameBytes, false);
                        // The title switches to text 292 and the body appears only once, when the
                        // first game is shown.
                        if ((this.bodyLabel.flags & 2) == 0) {
                            this.titleLabel.setTextResource(292);
                            this.bodyLabel.flags |= 2;
                        }
                    }
                } else if (game == 0L && this.pendingTeam != -1) {
                    AppNHL2007 app = AppNHL2007.instance;
                    this.clearSelection();
                    if (app.topEntity() != null) {
                        app.topEntity().handleEvent(app.topEntity(), 184594741, null, -1);
                    }
                }
            }
        } else if ((this.bodyLabel.flags & 2) != 0) {
            this.titleLabel.setTextResource(305);
            this.leftButton.setTextResource(-1);
            this.rightButton.setTextResource(-1);
            this.bodyLabel.flags &= ~2;
        }

        if ((this.flags & 0x80) != 0) {
            this.advanceSave();
        }

        // A run plays exactly one game per update, and none while the transition is animating.
        if (this.focusGame != -1 && this.animProgress == -1) {
            this.playNextGame(this.focusGame);
        }
    }

    /**
     * Builds one int key per team and sorts the rows on it. Points (2 per win, 1 per tie or
     * overtime loss) sit from bit 23 and wins from bit 16. Next comes tacticValues[0][0] minus
     * attributeRatings[15][7], clamped to -127..128 and offset by 128, from bit 8, with
     * tacticValues[0][0] capped at 256 in the low bits. Example: 40 wins, 5 ties and 3 overtime
     * losses give 88 points, placed as 88 << 23.
     */
    public final void sortRankings() {
        AppNHL2007 app = AppNHL2007.instance;
        for (short team = 0; team < app.teamCount; team++) {
            this.rankings[team][0] = team;
            int points = (this.wins[team] << 1) + this.ties[team] + this.overtimes[team] << 23;
            int key = points + (this.wins[team] << 16)
                    + (AppNHL2007.maxInt(-127, AppNHL2007.minInt(128, this.teams[team].tacticValues[0][0] - this.teams[team].attributeRatings[15][7])) + 128 << 8)
                    + AppNHL2007.minInt(256, this.teams[team].tacticValues[0][0]);
            this.rankings[team][1] = key;
        }
        AppNHL2007.sortRows(this.rankings, null, app.teamCount, 2, 1);
    }

    /**
     * Coach.goals is the running goal count and statusFlags collects one score byte per period.
     * Three regulation periods are played and a fourth only if tied. In playoffs (userGameCount >=
     * maxGames) overtime repeats; after 10 rounds a random side is given the goal.
     */
    public final void simulateGame(Coach away, Coach home) {
        AppNHL2007 app = AppNHL2007.instance;
        int overtimeRounds = 0;
        // One random draw decides both the goal forced after long overtime and the goal that
        // breaks a level regular-season game.
        int random = app.nextRandom();
        this.gameHome = home;
        this.gameAway = away;
        for (int stat = 0; stat < 14; stat++) {
            this.statTotals[stat][0] = 0;
        }
        // The user's Coach runs loadGame and every other Coach runs reinit, before expected goals
        // are computed from them.
        if (home.index == this.userTeam) {
            this.gameHome.loadGame();
        } else {
            this.gameHome.reinit();
        }
        if (this.gameAway.index == this.userTeam) {
            this.gameAway.loadGame();
        } else {
            this.gameAway.reinit();
        }
        this.computeExpectedGoals();
        // The fourth period is played only while the score is level after three.
        for (int period = 0; period < 4 && (period != 3 || home.goals == away.goals); period++) {
            // After 10 repeated overtime rounds, the side picked by the random bit gets one goal,
            // counted straight into goals and tacticValues 0 and 3 instead of going through the
            // stat totals.
            if (overtimeRounds >= 10) {
                if ((random & 1) == 0) {
                    this.gameHome.goals++;
                    this.gameHome.tacticValues[0][0]++;
                    this.gameHome.tacticValues[0][3]++;
                } else {
                    this.gameAway.goals++;
                    this.gameAway.tacticValues[0][0]++;
                    this.gameAway.tacticValues[0][3]++;
                }
            } else {
                for (int stat = 0; stat < 14; stat++) {
                    this.shiftStats[stat][0] = 0;
                }
                this.simulateShift(period);
            }
            // one score byte per period
            this.gameHome.statusFlags |= this.gameHome.goals << (period << 3);
            this.gameAway.statusFlags |= this.gameAway.goals << (period << 3);
            // When userGameCount has reached maxGames, a level score after period 3 steps the
            // period back, so period 3 repeats; the goal forced at round 10 ends the loop at the
            // latest.
            if (this.userGameCount >= this.maxGames && period == 3 && home.goals == away.goals) {
                period--;
                overtimeRounds++;
            }
        }
        // In the regular season with setting 10 on, a level game gives one goal to a random side.
        // That goal is not in statusFlags, so loadSeason finds equal regulation and overtime bytes
        // and compares the final goals instead.
        if (this.userGameCount < this.maxGames && app.settings[10] != 0 && home.goals == away.goals) {
            if ((random & 1) == 0) {
                this.gameHome.goals++;
            } else {
                this.gameAway.goals++;
            }
        }
        // Game totals go into row 0 of tacticValues: index 3 shots, 0 goals, 1 power-play goals, 2
        // short-handed goals and 4 penalties.
        this.gameHome.tacticValues[0][3] += this.statTotals[0][0];
        this.gameAway.tacticValues[0][3] += this.statTotals[1][0];
        this.gameHome.tacticValues[0][0] += this.statTotals[6][0];
        this.gameAway.tacticValues[0][0] += this.statTotals[7][0];
        this.gameHome.tacticValues[0][1] += this.statTotals[8][0];
        this.gameAway.tacticValues[0][1] += this.statTotals[9][0];
        this.gameHome.tacticValues[0][2] += this.statTotals[10][0];
        this.gameAway.tacticValues[0][2] += this.statTotals[11][0];
        this.gameHome.tacticValues[0][4] += this.statTotals[12][0];
        this.gameAway.tacticValues[0][4] += this.statTotals[13][0];
        this.distributeGoals(true);
        this.distributeGoals(false);
        if (app.settings[11] != 0) {
            this.distributePenalties(true);
            this.distributePenalties(false);
        }
        this.assignScoringPoints();
        // The first player in position 6 on each side gets the opponent's shots in rating 8 and
        // the opponent's goals in rating 7.
        for (int player = 0; player < this.gameHome.formation.partCount; player++) {
            if (this.gameHome.formation.position[player] == 6) {
                this.gameHome.attributeRatings[player][8] += (short) this.statTotals[1][0];
                this.gameHome.attributeRatings[player][7] += (short) this.statTotals[7][0];
                break;
            }
        }
        for (int player = 0; player < this.gameAway.formation.partCount; player++) {
            if (this.gameAway.formation.position[player] == 6) {
                this.gameAway.attributeRatings[player][8] += (short) this.statTotals[0][0];
                this.gameAway.attributeRatings[player][7] += (short) this.statTotals[6][0];
                break;
            }
        }
        // When a side allows no goals, the last position-6 player of that side, scanning from the
        // end, gets rating 9 raised by one.
        if (home.goals == 0 || away.goals == 0) {
            boolean homeCredited = false;
            if (away.goals == 0) {
                for (int player = home.formation.partCount - 1; !homeCredited && player >= 0; player--) {
                    if (home.formation.position[player] == 6) {
                        homeCredited = true;
                        home.attributeRatings[player][9]++;
                    }
                }
            }
            if (home.goals == 0) {
                boolean awayCredited = false;
                for (int player = away.formation.partCount - 1; !awayCredited && player >= 0; player--) {
                    if (away.formation.position[player] == 6) {
                        awayCredited = true;
                        away.attributeRatings[player][9]++;
                    }
                }
            }
        }
        home.opponent = away;
        away.opponent = home;
        this.gameHome = null;
        this.gameAway = null;
        app.selectTopPlayers(home, away, false, !this.isEligible(home.index));
    }

    /**
     * Seeds 16 places from the rankings: places 0-7 for the first half of the divisions and 8-15
     * for the second. The first-ranked team of each division takes a free place among the first
     * divisionCount / 2 of its half, and the others fill the following groupSize - divisionCount /
     * 2. Example with divisionCount 4: the two division leaders take places 0 and 1, and the next
     * six teams take places 2-7. Returns whether the user's team got a place.
     */
    public final boolean seedPlayoffs() {
        AppNHL2007 app = AppNHL2007.instance;
        int userStatus = 0;
        int[] seeds = new int[16];
        int[] divisionLeaders = new int[16];
        for (int seed = 0; seed < 16; seed++) {
            seeds[seed] = -1;
            divisionLeaders[seed] = -1;
        }
        this.sortRankings();
        for (int rank = 0; rank < app.teamCount; rank++) {
            int division;
            if ((division = this.teams[this.rankings[rank][0]].division) >= app.divisionCount >> 1) {
                division = 8 + (division - (app.divisionCount >> 1));
            }
            int start;
            int end;
            if (divisionLeaders[division] == -1) {
                divisionLeaders[division] = this.rankings[rank][0];
                start = division / 8 * 8;
                end = start + (app.divisionCount >> 1);
            } else {
                start = division / 8 * 8 + (app.divisionCount >> 1);
                end = start + (this.groupSize - (app.divisionCount >> 1));
            }
            for (int seed = start; seed < end; seed++) {
                if (seeds[seed] == -1) {
                    seeds[seed] = this.rankings[rank][0];
                    if (seeds[seed] == this.userTeam) {
                        userStatus = 1;
                    }
                    break;
                }
            }
        }
        int length = this.seriesLength;
        // Round 0 pairs place m with place 7 - m, and game days alternate with the parity of m.
        // With no opponent, the higher place goes straight into round 1, and a user team there
        // counts as status 2.
        for (int match = 0; match < 4; match++) {
            int high = seeds[match];
            int low = seeds[8 - match - 1];
            this.bracket[0][match + 4][0] = high;
            this.bracket[0][match + 4][1] = low;
            int day = this.scheduleDay + (match & 1);
            if (low != -1) {
                // Games are created only for teams still at tick 0, and tick 1 then marks them as
                // scheduled, so seeding again adds no second series.
                if (this.teams[low].tick == 0 && this.teams[high].tick == 0) {
                    this.scheduleGame(high, low, day);
                    this.teams[high].tick = 1;
                    this.teams[low].tick = 1;
                }
            } else {
                this.bracket[1][match][0] = high;
                if (high == this.userTeam) {
                    userStatus = 2;
                }
            }
        }
        for (int match = 0; match < 4; match++) {
            int high = seeds[match + 8];
            int low = seeds[8 - match + 8 - 1];
            this.bracket[0][match][0] = high;
            this.bracket[0][match][1] = low;
            int day = this.scheduleDay + (~match & 1);
            if (low != -1) {
                if (this.teams[low].tick == 0 && this.teams[high].tick == 0) {
                    this.scheduleGame(high, low, day);
                    this.teams[high].tick = 1;
                    this.teams[low].tick = 1;
                }
            } else {
                this.bracket[1][match + 4][0] = high;
                if (high == this.userTeam) {
                    userStatus = 2;
                }
            }
        }
        this.playoffRound = 1;
        // Moves scheduleDay on by 2 * seriesLength + 4, for example 18 days for a series of 7.
        this.scheduleDay += (length << 1) + 4;
        this.beginSaveSequence();
        // A user with a bye is focused two days before the new scheduleDay; otherwise the focus is
        // the day before the user's first playoff game.
        if (userStatus != 0) {
            if (userStatus == 2) {
                this.setFocusGame(this.scheduleDay - 2);
            } else {
                long nextGame;
                if ((nextGame = this.findFirstGame(this.userTeam)) != 0L) {
                    this.setFocusGame(((int) (nextGame >> 55) & 0x1ff) - 1);
                }
            }
        }
        return userStatus != 0;
    }

    /**
     * Announces pendingTeam with text 300, ends any run and clears flag 0x200.
     */
    public final void showTeamCard() {
        AppNHL2007 app = AppNHL2007.instance;
        this.flags &= ~0x200;
        this.focusGame = -1;
        byte[] text = AppNHL2007.replaceTokenWithResourceBytes(300, this.teams[this.pendingTeam].nameBytes, '%');
        DialogPanel dialog = new DialogPanel(300, text, app.topEntity());
        dialog.addItemFromResource(145, -1);
        dialog.flags |= 0x100;
        app.addEntity(dialog);
    }

    /**
     * Fills the four % tokens of text 277 in order with wins, losses, ties and overtime losses.
     */
    public final byte[] buildTeamSummary(int team) {
        byte[] text = AppNHL2007.replaceTokenWithBytes(AppNHL2007.loadResourceEntry(277), AppNHL2007.intToBytes(this.wins[team]), '%');
        text = AppNHL2007.replaceTokenWithBytes(text, AppNHL2007.intToBytes(this.losses[team]), '%');
        text = AppNHL2007.replaceTokenWithBytes(text, AppNHL2007.intToBytes(this.ties[team]), '%');
        return AppNHL2007.replaceTokenWithBytes(text, AppNHL2007.intToBytes(this.overtimes[team]), '%');
    }

    /**
     * Stores a finished game. first must be the team holding the odd, unplayed back link to
     * second, as playNextGame passes them; no other order finds a slot. Both teams' goals and
     * score bytes go into their entries, and the odd entry gets the played flag. A playoff game,
     * with its slot at or past maxGames, also counts series wins in flags2 and then either
     * advances the winner or schedules more games.
     */
    public final void recordGameResult(Coach first, Coach second) {
        int secondIndex = second.index;
        int firstIndex = first.index;
        int secondSlot = -1;
        int firstSlot = -1;
        // A game between indexes 30 and 31 is not recorded at all.
        if (secondIndex == 30 && firstIndex == 31 || firstIndex == 30 && secondIndex == 31) {
            return;
        }

        // Stats are added before the played flag is set, since addGameStats finds this game as the
        // team's first unplayed slot.
        this.addGameStats(first, second);
        this.addGameStats(second, first);

        int slot;
        for (slot = 0; slot < 110 && this.gameSlots[firstIndex][slot] != 0; ++slot) {
            int entry = this.gameSlots[firstIndex][slot];
            int opponent = entry >> 1 & 0x1f;
            int opponentSlot = entry >> 6 & 0x7f;
            if (opponent == secondIndex && (entry & 1) != 0 && (entry >> 23 & 1) == 0) {
                secondSlot = opponentSlot;
                firstSlot = slot;
                break;
            }
        }

        // Playoff games add only rating 6 to the season totals, because addGameStats skips them.
        if (slot >= this.maxGames) {
            for (int player = 0; player < 16; ++player) {
                this.teams[first.index].attributeRatings[player][6] += first.attributeRatings[player][6];
                this.teams[second.index].attributeRatings[player][6] += second.attributeRatings[player][6];
            }
        }

        this.gameScores[firstIndex][firstSlot] = first.statusFlags;
        this.gameScores[secondIndex][secondSlot] = second.statusFlags;
        this.gameSlots[firstIndex][firstSlot] |= first.goals << 13;
        this.gameSlots[firstIndex][firstSlot] |= 0x800000;
        this.gameSlots[secondIndex][secondSlot] |= second.goals << 13;
        if (slot >= this.maxGames) {
            boolean seriesOver = false;
            int day = this.gameSlots[secondIndex][secondSlot] >> 23 & 0x1ff;
            // A win by first counts for first; any other result counts for second.
            if (first.goals > second.goals) {
                this.teams[firstIndex].flags2++;
            } else {
                this.teams[secondIndex].flags2++;
            }

            int result;
            // A series ends at (seriesLength >> 1) + 1 wins, for example 4 of 7.
            if (this.teams[secondIndex].flags2 >= (this.seriesLength >> 1) + 1) {
                // The games still listed after this one in the winner's slots are added to
                // gamesPlayed.
                for (int ahead = 1; this.gameSlots[secondIndex][secondSlot + ahead] != 0; ++ahead) {
                    ++this.gamesPlayed;
                }

                seriesOver = true;
                this.saveGame(false, secondIndex, firstIndex, day >= this.maxGames);
                result = this.advancePlayoffs(secondIndex);
            } else if (this.teams[firstIndex].flags2 >= (this.seriesLength >> 1) + 1) {
                for (int ahead = 1; this.gameSlots[firstIndex][firstSlot + ahead] != 0; ++ahead) {
                    ++this.gamesPlayed;
                }

                seriesOver = true;
                this.saveGame(false, secondIndex, firstIndex, day >= this.maxGames);
                result = this.advancePlayoffs(firstIndex);
            } else {
                // With no winner yet, needed is the leader's remaining wins and scheduled the
                // games already listed after this one, counted up to needed. One game is then
                // added for each one short, two days apart. Example for 7 games at 1-1: needed is
                // 3 and two games are listed, so one game is added.
                int needed = (this.seriesLength >> 1) + 1 - AppNHL2007.maxInt(this.teams[secondIndex].flags2, this.teams[firstIndex].flags2);
                int scheduled = 0;
                result = 1;

                for (int ahead = 1; ahead <= needed; ++ahead) {
                    if (this.gameSlots[secondIndex][secondSlot + ahead] != 0) {
                        ++scheduled;
                    }
                }

                int nextDay;
                // New games start from the day of first's next listed slot, or from second's when
                // first's falls before this game's day.
                if ((nextDay = this.gameSlots[firstIndex][firstSlot + scheduled] >> 23 & 0x1ff) < day) {
                    nextDay = this.gameSlots[secondIndex][secondSlot + scheduled] >> 23 & 0x1ff;
                }

                int offset = 0;
                while (scheduled < needed) {
                    // In a five-game series the host is decided by the win totals at two points in
                    // the series. For other lengths, first hosts the new game when second's listed
                    // slot at that position is on the same day, and otherwise second hosts.
                    if (this.seriesLength == 5) {
                        boolean swapHome;
                        if (scheduled == 1 && this.teams[secondIndex].flags2 + this.teams[firstIndex].flags2 == 2 || scheduled == 0 && this.teams[secondIndex].flags2 + this.teams[firstIndex].flags2 == 3) {
                            swapHome = (this.gameSlots[secondIndex][secondSlot + scheduled] >> 23 & 0x1ff) != nextDay + offset;
                        } else {
                            swapHome = (this.gameSlots[secondIndex][secondSlot + scheduled] >> 23 & 0x1ff) == nextDay + offset;
                        }

                        if (swapHome) {
                            this.addGameSlot(firstIndex, secondIndex, nextDay + offset);
                        } else {
                            this.addGameSlot(secondIndex, firstIndex, nextDay + offset);
                        }
                    } else if ((this.gameSlots[secondIndex][secondSlot + scheduled] >> 23 & 0x1ff) == nextDay + offset) {
                        this.addGameSlot(firstIndex, secondIndex, nextDay + offset);
                    } else {
                        this.addGameSlot(secondIndex, firstIndex, nextDay + offset);
                    }

                    ++scheduled;
                    // Each added game also raises the progress bar's total.
                    ++this.remainingGames;
                    offset += 2;
                }
            }

            // Flag 0x200 marks that a series involving the user has ended.
            if (seriesOver && (secondIndex == this.userTeam || firstIndex == this.userTeam)) {
                this.flags |= 0x200;
            }

            // When the user's finished series was on the run's focus day, the focus moves on to
            // scheduleDay.
            if (result != 0 && this.focusGame == day && (firstIndex == this.userTeam || secondIndex == this.userTeam) && this.pendingTeam == -1) {
                this.setFocusGame(this.scheduleDay);
            }

            if (result != 0) {
                this.saveGame(false, secondIndex, firstIndex, day >= this.maxGames);
                return;
            }
        } else {
            // A regular-season game saves both team pages, plus the header when the user took
            // part.
            this.saveGame(false, secondIndex, firstIndex, slot >= this.maxGames);
        }

    }

    /**
     * Adds one regular-season game to the team's season totals and standings. A playoff game,
     * whose first unplayed slot is at or past maxGames, is ignored, and the call must come before
     * the game is marked played. A defeat after a level regulation (equal bytes at bits 16-23)
     * counts as an overtime loss when the game's tacticValues[0][7] is 0, and otherwise as a loss.
     */
    public final void addGameStats(Coach team, Coach opponent) {
        int index = team.index;
        Coach totals = this.teams[team.index];

        int slot;
        for (slot = 0; slot < 110 && this.gameSlots[index][slot] != 0; ++slot) {
            int entry = this.gameSlots[index][slot];
            int result;
            if ((entry & 1) == 0) {
                result = this.gameSlots[entry >> 1 & 0x1f][entry >> 6 & 0x7f];
            } else {
                result = entry;
            }

            if ((result >> 23 & 1) == 0) {
                break;
            }
        }

        if (slot < this.maxGames) {
            totals.goals += team.goals;
            totals.counter += opponent.goals;

            for (int player = 0; player < 16; ++player) {
                for (int stat = 0; stat < 10; ++stat) {
                    totals.attributeRatings[player][stat] += team.attributeRatings[player][stat];
                }
            }

            for (int stat = 0; stat < 10; ++stat) {
                totals.tacticValues[0][stat] += team.tacticValues[0][stat];
                // Row 1 of the totals collects what opponents did, taken from their row 0.
                totals.tacticValues[1][stat] += opponent.tacticValues[0][stat];
            }

            if (team.goals > opponent.goals) {
                ++this.wins[team.index];
                return;
            }
            if (opponent.goals > team.goals) {
                if ((team.statusFlags >> 16 & 0xff) == (opponent.statusFlags >> 16 & 0xff) && team.tacticValues[0][7] == 0) {
                    ++this.overtimes[team.index];
                    return;
                }
                ++this.losses[team.index];
                return;
            }
            ++this.ties[team.index];
        }

    }

    /**
     * Starts or moves a run, so that games before day are played one per update. The two scratch
     * rosters are created once, the progress counters are reset, and the store is opened so that
     * saves during the run reuse it.
     */
    public final void setFocusGame(int day) {
        AppNHL2007 app = AppNHL2007.instance;
        if (this.leftScratch == null) {
            this.leftScratch = app.createRoster(0);
        }

        if (this.rightScratch == null) {
            this.rightScratch = app.createRoster(0);
        }

        this.focusGame = day;
        this.gamesPlayed = 0;
        this.remainingGames = this.countGamesUpTo(day);
        this.openStore();
    }

    /**
     * Ends a run: closes the store, frees both scratch rosters and the main resource, and stops
     * any transition.
     */
    public final void clearSelection() {
        AppNHL2007 app = AppNHL2007.instance;
        this.closeStore();
        if (this.leftScratch != null) {
            this.leftScratch.releaseFormation();
        }

        if (this.rightScratch != null) {
            this.rightScratch.releaseFormation();
        }

        this.leftScratch = null;
        this.rightScratch = null;
        app.releaseMainResource();
        this.focusGame = -1;
        this.clearTransition();
    }

    /**
     * Scans a team's slots from start and resolves each one into its even and odd entries; every
     * unplayed pair counts as a match. Returns the occurrence-th match as even << 32 | odd, the
     * last match found when there are fewer, or 0 when there is none. The day sits at bits 55-63
     * of the result.
     */
    public final long findGameSlot(int team, int occurrence, int start) {
        long found = 0L;
        int matches = 0;

        for (int slot = start; slot < 110; ++slot) {
            int evenEntry = this.gameSlots[team][slot];
            int oddEntry;
            if ((evenEntry & 1) == 0) {
                oddEntry = this.gameSlots[evenEntry >> 1 & 0x1f][evenEntry >> 6 & 0x7f];
            } else {
                oddEntry = evenEntry;
                evenEntry = this.gameSlots[evenEntry >> 1 & 0x1f][evenEntry >> 6 & 0x7f];
            }

            // An empty slot resolves to a zero even entry and is skipped.
            if (evenEntry != 0 && oddEntry != 0 && (oddEntry >> 23 & 1) == 0) {
                found = (long) evenEntry << 32 | oddEntry;
                if (++matches >= occurrence) {
                    return found;
                }
            }
        }

        return found;
    }

    /**
     * With an occurrence of 110, this returns the team's last unplayed game, which maxGameDay
     * uses.
     */
    public final long findGame(int team, int occurrence) {
        return this.findGameSlot(team, occurrence, 0);
    }

    public final long findFirstGame(int team) {
        return this.findGameSlot(team, 1, 0);
    }

    /**
     * Takes each team's first unplayed game and returns the one on the lowest day strictly below
     * beforeDay. On equal days the lowest team index wins, and the result is 0 when no game
     * qualifies.
     */
    public final long findEarliestGame(int beforeDay) {
        AppNHL2007 app = AppNHL2007.instance;
        long earliest = 0L;
        int earliestDay = Integer.MAX_VALUE;

        for (int team = 0; team < app.teamCount; ++team) {
            long game = this.findFirstGame(team);
            int day = (int) (game >> 55) & 0x1ff;
            if (game != 0L && day < earliestDay && day < beforeDay) {
                earliest = game;
                earliestDay = day;
            }
        }

        return earliest;
    }

    /**
     * For each team, asks for the first unplayed game at or after each slot. A repeat of the
     * previous answer is skipped, and a day of 0 or at or past beforeDay ends that team's scan.
     */
    public final int countGamesUpTo(int beforeDay) {
        AppNHL2007 app = AppNHL2007.instance;
        long previous = -1L;
        int count = 0;

        for (int team = 0; team < app.teamCount; ++team) {
            int day = 1;

            for (int slot = 1; day > 0 && day < beforeDay && slot < 110; ++slot) {
                long game = this.findGameSlot(team, 1, slot - 1);
                day = (int) (game >> 55) & 0x1ff;
                if (game != previous && day > 0 && day < beforeDay) {
                    ++count;
                }

                previous = game;
            }
        }

        // each game is seen from both teams
        return count >> 1;
    }

    /**
     * Latest day among all teams' last unplayed games; 0 when no game is left.
     */
    public final int maxGameDay() {
        AppNHL2007 app = AppNHL2007.instance;
        int latest = 0;

        for (int team = 0; team < app.teamCount; ++team) {
            long game;
            int day;
            if ((game = this.findGame(team, 110)) != 0L && (day = (int) (game >> 55) & 0x1ff) > latest) {
                latest = day;
            }
        }

        return latest;
    }

    /**
     * Wraps from the last team back to team 0.
     */
    public final Coach nextTeam(Coach team) {
        AppNHL2007 app = AppNHL2007.instance;
        int index = team.index;
        index++;
        if (index >= app.teamCount) {
            index = 0;
        }

        return this.teams[index];
    }

    /**
     * Wraps from team 0 to the last team.
     */
    public final Coach previousTeam(Coach team) {
        AppNHL2007 app = AppNHL2007.instance;
        int index = team.index;
        if (--index < 0) {
            index = app.teamCount - 1;
        }

        return this.teams[index];
    }

    /**
     * Called once winner has clinched a series. It finds the latest round listing winner, and a
     * win in round 3 makes winner the champion. Otherwise it counts the round's series still open;
     * when none is left, the next round is built and saved, and the focus and scheduleDay move on.
     * Returns the number of open series, so 0 means a finished round or a champion.
     */
    public final int advancePlayoffs(int winner) {
        AppNHL2007 app = AppNHL2007.instance;
        int length = this.seriesLength;
        boolean userAdvanced = false;
        boolean found = false;

        int round;
        for (round = 3; round >= 0; --round) {
            for (int match = 0; match < 8; ++match) {
                for (int side = 0; side < 2; ++side) {
                    if (this.bracket[round][match][side] == winner) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    break;
                }
            }

            if (found) {
                break;
            }
        }

        if (round + 1 == 4) {
            this.pendingTeam = winner;
            this.writeSeasonHeader();
            if (app.topEntity() != null) {
                app.topEntity().setFocusY(app.getSelectLabel());
                app.setAwayIndicatorValue(app.topEntity().focusY);
            }

            this.showTeamCard();
            return 0;
        }

        // Series in the round: 8 in round 0, 4 in round 1, 2 in round 2.
        int openSeries = 1 << 4 - (round + 1);
        int toWin = (length >> 1) + 1;

        for (int match = 0; match < 8; ++match) {
            int high = this.bracket[round][match][0];
            int low = this.bracket[round][match][1];
            if (high != -1 && low != -1 && (this.teams[high].flags2 == toWin || this.teams[low].flags2 == toWin)) {
                --openSeries;
                if (high == this.userTeam && this.teams[high].flags2 == toWin || low == this.userTeam && this.teams[low].flags2 == toWin) {
                    userAdvanced = true;
                }
            }
        }

        if (openSeries == 0) {
            this.assignBracket(round + 1);
            ++this.playoffRound;
            this.beginSaveSequence();
            // When the user did not advance, scheduleDay moves on as after seeding, and the run's
            // focus goes 18 days further per round still to come, 36 after round 1. A user knocked
            // out in this round also gets the -20169 dialog.
            if (!userAdvanced) {
                this.scheduleDay += (length << 1) + 4;
                this.setFocusGame(this.scheduleDay + 18 * (4 - (round + 1)));

                for (int match = 0; match < 8; ++match) {
                    if (this.bracket[round][match][0] == this.userTeam || this.bracket[round][match][1] == this.userTeam) {
                        this.handleEvent(this, -20169, null, 0);
                        return openSeries;
                    }
                }

                return openSeries;
            }

            long nextGame;
            int day;
            // When the user advanced, the focus goes to the day before the user's first new game,
            // and scheduleDay moves on by 3 * seriesLength.
            if ((day = ((int) ((nextGame = this.findFirstGame(this.userTeam)) >> 55) & 0x1ff) - 1) != 0) {
                this.setFocusGame(day);
            }

            this.scheduleDay += 3 * length;
        } else {
            // While the round is still in progress, only the bracket is saved.
            this.writeBracket();
        }

        return openSeries;
    }

    /**
     * Plays the earliest unplayed game before beforeDay: the scratch rosters take the two teams,
     * simulateGame runs it, recordGameResult stores it, and the rosters are reset. When no game is
     * left, the run either moves on through the season or playoffs, or ends because the user's
     * game is next.
     */
    public final void playNextGame(int beforeDay) {
        AppNHL2007 app = AppNHL2007.instance;
        long game = 1L;

        for (int pass = 0; pass < 1 && game != 0L; ++pass) {
            if ((game = this.findEarliestGame(beforeDay)) != 0L) {
                // The even entry names the away team and the odd back link names the home team.
                int evenEntry = (int) (game >> 32 & ~0L);
                int oddEntry = (int) (game & ~0L);
                this.leftScratch.index = evenEntry >> 1 & 0x1f;
                this.rightScratch.index = oddEntry >> 1 & 0x1f;
                this.leftScratch.start(0);
                this.rightScratch.start(0);
                this.rightScratch.setupTeam(true, false);
                this.leftScratch.setupTeam(true, false);
                this.simulateGame(this.leftScratch, this.rightScratch);
                if (this.rightScratch.index == this.userTeam || this.leftScratch.index == this.userTeam) {
                    this.userPlayed = true;
                    ++this.userGameCount;
                }

                this.recordGameResult(this.leftScratch, this.rightScratch);
                this.leftScratch.resetState();
                this.rightScratch.resetState();
                this.leftScratch.releaseFormation();
                this.rightScratch.releaseFormation();
                System.gc();
                // When the user's next game crosses allStarDay, the transition starts; flag 0x800,
                // set when it finishes, keeps it from starting again.
                if ((this.flags & 0x800) == 0 && this.hasEligibleGame()) {
                    this.animProgress = 0;
                }
            }
        }

        ++this.gamesPlayed;
        if (game == 0L) {
            this.closeStore();
            // Without a user game and with the bracket unseeded, the run goes on to the last
            // remaining game day, or the playoffs start when no game is left. With the bracket
            // seeded and no champion, it runs to seven days past scheduleDay.
            if (this.findFirstGame(this.userTeam) == 0L) {
                if (this.bracket[0][0][0] == -1) {
                    int lastDay;
                    if ((lastDay = this.maxGameDay()) == 0) {
                        this.runDayCycle();
                        return;
                    }

                    this.setFocusGame(lastDay + 1);
                    return;
                }

                if (this.pendingTeam == -1) {
                    this.setFocusGame(this.scheduleDay + 7);
                    return;
                }
            } else {
                // The user's game is next, so the run ends and the top entity is told.
                this.clearSelection();
                if (app.topEntity() != null) {
                    app.topEntity().handleEvent(app.topEntity(), 184594741, null, -1);
                }

                app.setAwayIndicatorValue(app.getSelectLabel());
            }
        }

    }

    /**
     * Ends the regular season: adds six days, seeds the playoffs, and raises the end-of-season
     * dialog with param 1 when the user qualified.
     */
    public final void runDayCycle() {
        AppNHL2007 app = AppNHL2007.instance;
        this.scheduleDay += 6;
        boolean userQualified = this.seedPlayoffs();
        this.handleEvent(app.topEntity(), -20170, null, userQualified ? 1 : 0);
    }

    /**
     * Simulates one period into shiftStats and adds it to statTotals and both teams' goals. Shots
     * are expectedGoals times a random factor. With setting 11, penalties are drawn and power-play
     * and short-handed shots are carved out of the shots. Each kind of shot is then divided by a
     * random divisor to give goals.
     */
    private final void simulateShift(int period) {
        AppNHL2007 app = AppNHL2007.instance;
        int random = app.nextRandom();
        // Bits 0-2 and 4-6 of one draw give the home and away factors, 5 to 12 in 20.12.
        int homeFactor = (random & 7) + 5 << 12;
        int shifted = random >> 4;
        int awayFactor = (shifted & 7) + 5 << 12;
        this.shiftStats[0][0] += AppNHL2007.fixedMultiply(homeFactor, this.expectedGoals[0]) >> 12;
        this.shiftStats[1][0] += AppNHL2007.fixedMultiply(awayFactor, this.expectedGoals[1]) >> 12;
        this.statTotals[0][0] += this.shiftStats[0][0];
        this.statTotals[1][0] += this.shiftStats[1][0];
        if (app.settings[11] != 0) {
            for (int side = 0; side < 2; ++side) {
                int roll = app.nextRandom();
                // roll & 2 is 0 or 2, so a side draws 0 or 2 penalties per period, and the away
                // side one fewer when its count this period is already 5 or more.
                int penalties = roll & 2;
                int bits = roll >> 2;
                if (side == 1 && penalties > 0 && this.shiftStats[13][0] >= 5) {
                    --penalties;
                }

                for (int penalty = 0; penalty < penalties; ++penalty) {
                    // Each penalty reads three bits and then moves on by four. Kind 7 for the home
                    // side below 5 adds 5 to both sides and uses up the next penalty as well.
                    // Kinds 5-6 below 4 add 4, and anything else adds 2.
                    int kind = bits & 7;
                    bits >>= 4;
                    if (this.shiftStats[12 + side][0] < 5 && kind == 7 && side == 0) {
                        this.shiftStats[12][0] += 5;
                        this.shiftStats[13][0] += 5;
                        --penalties;
                    } else if (this.shiftStats[12 + side][0] < 4 && kind >= 5 && kind <= 6) {
                        this.shiftStats[12 + side][0] += 4;
                    } else {
                        this.shiftStats[12 + side][0] += 2;
                    }
                }
            }
        }

        for (int side = 0; side < 2; ++side) {
            int roll = app.nextRandom();
            int powerPlayShots;
            int shortHandedShots;
            if (app.settings[11] != 0) {
                int shots = this.shiftStats[0 + side][0];
                int scaled;
                // Power-play shots scale the shots by the opposing side's penalties over 20 (81920
                // in 20.12) and by expectedGoals[2 + side]. Short-handed shots are that times
                // expectedGoals[4 + side], halved and rounded up, so 5 becomes 3.
                if (side == 0) {
                    scaled = AppNHL2007.fixedMultiply(shots << 12, AppNHL2007.fixedDivide(this.shiftStats[13][0] << 12, 81920)) >> 12;
                } else {
                    scaled = AppNHL2007.fixedMultiply(shots << 12, AppNHL2007.fixedDivide(this.shiftStats[12][0] << 12, 81920)) >> 12;
                }

                powerPlayShots = AppNHL2007.fixedMultiply(scaled << 12, this.expectedGoals[2 + side]) >> 12;
                int shortHanded = AppNHL2007.fixedMultiply(powerPlayShots << 12, this.expectedGoals[4 + side]) >> 12;
                shortHandedShots = shortHanded - (shortHanded >> 1);
            } else {
                powerPlayShots = 0;
                shortHandedShots = 0;
            }

            // Even-strength goals are the remaining shots divided by 4 to 11. Example: 20 shots, 4
            // power-play, 1 short-handed and roll bits 3 give 15 / 7 = 2.
            int evenGoals = (this.shiftStats[0 + side][0] - powerPlayShots - shortHandedShots) / ((roll & 7) + 4);
            this.shiftStats[6 + side][0] = evenGoals;
            int bits = roll >> 4;
            if (powerPlayShots > 0) {
                // Power-play and short-handed goals divide by 1 to 8; the next three bits move on
                // for the short-handed draw only after a power-play draw.
                int powerPlayGoals = powerPlayShots / ((bits & 7) + 1);
                this.shiftStats[8 + side][0] = powerPlayGoals;
                bits >>= 4;
            }

            if (shortHandedShots > 0) {
                int shortHandedGoals = shortHandedShots / ((bits & 7) + 1);
                this.shiftStats[10 + side][0] = shortHandedGoals;
            }

            this.statTotals[2 + side][0] += powerPlayShots;
            this.statTotals[4 + side][0] += shortHandedShots;
        }

        // An overtime period is sudden death, and at most one goal survives it.
        if (period >= 3) {
            int homeGoals = this.shiftStats[6][0] + this.shiftStats[8][0] + this.shiftStats[10][0];
            int awayGoals = this.shiftStats[7][0] + this.shiftStats[9][0] + this.shiftStats[11][0];
            if (homeGoals + awayGoals > 1) {
                if (homeGoals > 1 && awayGoals == 0) {
                    pickWinner(this.shiftStats[6], this.shiftStats[8], this.shiftStats[10]);
                } else if (awayGoals > 1 && homeGoals == 0) {
                    pickWinner(this.shiftStats[7], this.shiftStats[9], this.shiftStats[11]);
                } else {
                    // A level overtime goes to home when its expectedGoals[0] is not below away's.
                    // The winner then keeps one goal, and the loser's goals are cleared.
                    if (homeGoals == awayGoals) {
                        if (this.expectedGoals[0] >= this.expectedGoals[1]) {
                            ++homeGoals;
                        } else {
                            ++awayGoals;
                        }
                    }

                    if (homeGoals > awayGoals) {
                        pickWinner(this.shiftStats[6], this.shiftStats[8], this.shiftStats[10]);
                        this.shiftStats[7][0] = 0;
                        this.shiftStats[9][0] = 0;
                        this.shiftStats[11][0] = 0;
                    } else if (awayGoals > homeGoals) {
                        pickWinner(this.shiftStats[7], this.shiftStats[9], this.shiftStats[11]);
                        this.shiftStats[6][0] = 0;
                        this.shiftStats[8][0] = 0;
                        this.shiftStats[10][0] = 0;
                    }
                }
            }
        }

        // Goals of all three kinds go into the team's goals and also into rows 6 and 7, which
        // therefore hold every goal and not only even-strength ones.
        for (int side = 0; side < 2; ++side) {
            for (int kind = 0; kind < 3; ++kind) {
                if (side == 0) {
                    this.gameHome.goals += this.shiftStats[6 + (kind << 1)][0];
                } else {
                    this.gameAway.goals += this.shiftStats[7 + (kind << 1)][0];
                }

                this.statTotals[6 + side + (kind << 1)][0] += this.shiftStats[6 + side + (kind << 1)][0];
                if (kind > 0) {
                    this.statTotals[6 + side][0] += this.shiftStats[6 + side + (kind << 1)][0];
                }
            }

            this.statTotals[12 + side][0] += this.shiftStats[12 + side][0];
        }

    }

    /**
     * Fills expectedGoals from expectedGoalsFor for each side and situation. Where both sides are
     * positive, it replaces each side's value with the other's divided by its own, then raises the
     * smaller one by three quarters of the gap. Example in 20.12: home 8192 and away 4096 become
     * 2048 and 8192, and the gap (8192 - 2048) * 3 / 4 = 4608 lifts home to 6656.
     */
    private final void computeExpectedGoals() {
        for (int side = 0; side < 2; ++side) {
            Coach team = side == 0 ? this.gameHome : this.gameAway;
            Coach opponent = side == 0 ? this.gameAway : this.gameHome;

            for (int situation = 0; situation < 3; ++situation) {
                this.expectedGoals[side + (situation << 1)] = expectedGoalsFor(team, opponent, situation);
            }
        }

        for (int situation = 0; situation < 3; ++situation) {
            int homeValue = this.expectedGoals[0 + (situation << 1)];
            int awayValue = this.expectedGoals[1 + (situation << 1)];
            if (homeValue > 0 && awayValue > 0) {
                this.expectedGoals[0 + (situation << 1)] = AppNHL2007.fixedDivide(awayValue, homeValue);
                this.expectedGoals[1 + (situation << 1)] = AppNHL2007.fixedDivide(homeValue, awayValue);
                int gap = (AppNHL2007.maxInt(this.expectedGoals[0 + (situation << 1)], this.expectedGoals[1 + (situation << 1)])
                        - AppNHL2007.minInt(this.expectedGoals[0 + (situation << 1)], this.expectedGoals[1 + (situation << 1)])) * 3 >> 2;
                if (this.expectedGoals[0 + (situation << 1)] < this.expectedGoals[1 + (situation << 1)]) {
                    this.expectedGoals[0 + (situation << 1)] += gap;
                } else if (this.expectedGoals[0 + (situation << 1)] > this.expectedGoals[1 + (situation << 1)]) {
                    this.expectedGoals[1 + (situation << 1)] += gap;
                }
            }
        }

    }

    /**
     * Situation 0 compares strengths 0, 1 and 2 with the opponent's. Situation 1 sets strength 3
     * against the opponent's 4 and 5, and situation 2 sets strength 4 against the opponent's 3 and
     * 5; both return 0 when setting 11 is off. attack sums five ratios and base sums the three
     * strengths used, and the result is |base + attack| / base + |base / attack| in 20.12.
     */
    private static final int expectedGoalsFor(Coach team, Coach opponent, int situation) {
        AppNHL2007 app = AppNHL2007.instance;
        int attack = 0;
        int base = 0;
        switch (situation) {
        case 0:
            // a + b >> 1 << 12 parses as ((a + b) >> 1) << 12, the average of two opponent
            // strengths moved into 20.12.
            attack = AppNHL2007.fixedDivide(team.strengths[0] << 12, opponent.strengths[0] << 12)
                    + AppNHL2007.fixedDivide(team.strengths[1] << 12, opponent.strengths[1] << 12)
                    + AppNHL2007.fixedDivide(team.strengths[2] << 12, opponent.strengths[2] << 12)
                    + AppNHL2007.fixedDivide(team.strengths[1] << 12, opponent.strengths[5] << 12)
                    + AppNHL2007.fixedDivide(team.strengths[1] << 12, opponent.strengths[2] + opponent.strengths[5] >> 1 << 12);
            base = (team.strengths[0] << 12) + (team.strengths[1] << 12) + (team.strengths[2] << 12);
            break;
        case 1:
            if (app.settings[11] != 0) {
                attack = AppNHL2007.fixedDivide(team.strengths[0] << 12, opponent.strengths[0] << 12)
                        + AppNHL2007.fixedDivide(team.strengths[3] << 12, opponent.strengths[4] << 12)
                        + AppNHL2007.fixedDivide(team.strengths[2] << 12, opponent.strengths[4] << 12)
                        + AppNHL2007.fixedDivide(team.strengths[3] << 12, opponent.strengths[5] << 12)
                        + AppNHL2007.fixedDivide(team.strengths[3] << 12, opponent.strengths[4] + opponent.strengths[5] >> 1 << 12);
                base = (team.strengths[0] << 12) + (team.strengths[3] << 12) + (team.strengths[2] << 12);
                break;
            }
            return 0;
        case 2:
            if (app.settings[11] != 0) {
                attack = AppNHL2007.fixedDivide(team.strengths[0] << 12, opponent.strengths[0] << 12)
                        + AppNHL2007.fixedDivide(team.strengths[4] << 12, opponent.strengths[3] << 12)
                        + AppNHL2007.fixedDivide(team.strengths[2] << 12, opponent.strengths[3] << 12)
                        + AppNHL2007.fixedDivide(team.strengths[4] << 12, opponent.strengths[5] << 12)
                        + AppNHL2007.fixedDivide(team.strengths[4] << 12, opponent.strengths[3] + opponent.strengths[5] >> 1 << 12);
                base = (team.strengths[0] << 12) + (team.strengths[4] << 12) + (team.strengths[2] << 12);
                break;
            }
            return 0;
        default:
            break;
        }

        return AppNHL2007.fixedDivide(AppNHL2007.absValue(base + attack), base) + AppNHL2007.absValue(AppNHL2007.fixedDivide(base, attack));
    }

    private final void distributeGoals(boolean home) {
        AppNHL2007 app = AppNHL2007.instance;
        Coach team = home ? this.gameHome : this.gameAway;
        Coach opponent = !home ? this.gameHome : this.gameAway;
        int[] shotsPerLine = new int[5];
        int[] goalsPerLine = new int[5];
        int[][] skillByLine = new int[5][6];
        int[][] orderByLine = new int[5][6];
        int[] playerShots = new int[5];
        int[] playerGoals = new int[5];
        int random = app.nextRandom();
        int side = home ? 0 : 1;
        // share of even-strength events per forward line, 12-bit fixed point
        int[] lineShares = new int[3];
        // Shares of the even-strength totals for the first, second and third line filled. They sum
        // to 4110, a little over 4096, so rounded amounts can exceed the total, and each line's
        // amount is cut back to what is left.
        lineShares[0] = 1721;
        lineShares[1] = 1365;
        lineShares[2] = 1024;

        for (int line = 0; line < 5; ++line) {
            for (int slot = 0; slot < 5; ++slot) {
                orderByLine[line][slot] = slot;
                // Line skill is half of skillE plus a quarter each of skillF and skillA.
                skillByLine[line][slot] = (team.skillE[team.lineupSlots[line][slot]] >> 1) + (team.skillF[team.lineupSlots[line][slot]] >> 2)
                        + (team.skillA[team.lineupSlots[line][slot]] >> 2);
            }

            if (line < 3) {
                skillByLine[line][5] = 0;
            }

            orderByLine[line][5] = 5;
        }

        int evenShots = this.statTotals[0 + side][0] - this.statTotals[2 + side][0] - this.statTotals[4 + side][0];
        int evenShotsFixed = evenShots << 12;
        int evenGoals = this.statTotals[6 + side][0] - this.statTotals[8 + side][0] - this.statTotals[10 + side][0];
        int evenGoalsFixed = evenGoals << 12;
        int line = AppNHL2007.minInt(2, app.nextRandom() & 3);

        for (int pass = 0; pass < 5; ++pass) {
            if (pass < 3) {
                if (pass > 0 && ++line >= 3) {
                    line = 0;
                }

                // Adding 2730 before the shift rounds up any fraction of at least 1366/4096.
                // Example: 10 goals give 17210 + 2730 >> 12 = 4 for the first line, then 3 and 3
                // for the next two.
                shotsPerLine[line] = AppNHL2007.fixedMultiply(evenShotsFixed, lineShares[pass]) + 2730 >> 12;
                goalsPerLine[line] = AppNHL2007.fixedMultiply(evenGoalsFixed, lineShares[pass]) + 2730 >> 12;
                if ((evenShots -= shotsPerLine[line]) < 0) {
                    shotsPerLine[line] -= AppNHL2007.absValue(evenShots);
                }

                if ((evenGoals -= goalsPerLine[line]) < 0) {
                    goalsPerLine[line] -= AppNHL2007.absValue(evenGoals);
                }
            } else {
                line = pass;
                if (pass == 3) {
                    shotsPerLine[line] = this.statTotals[2 + side][0];
                    goalsPerLine[line] = this.statTotals[8 + side][0];
                }

                if (line == 4) {
                    shotsPerLine[line] = this.statTotals[4 + side][0];
                    goalsPerLine[line] = this.statTotals[10 + side][0];
                }
            }

            // Sorts the line's skills together with the slot order used to hand out the shots.
            AppNHL2007.heapSortIndexed(skillByLine[line], orderByLine[line], 4, 1, 0);
            int shots = shotsPerLine[line];
            int goals = goalsPerLine[line];

            for (int player = 0; player < 5; ++player) {
                playerShots[player] = 0;
                playerGoals[player] = 0;
            }

            // Shooting starts at slot 0 to 3, from two random bits, and goes round the five slots.
            int slot = (random & 3) % 5;
            random >>= 2;

            while (shots > 0 && goals >= 0) {
                playerShots[orderByLine[line][slot]]++;
                --shots;
                if (goals > 0) {
                    playerGoals[orderByLine[line][slot]]++;
                    --goals;
                }

                if (++slot >= 5) {
                    slot = 0;
                }
            }

            if (line < 3) {
                addPlusMinus(opponent, AppNHL2007.minInt(2, random & 3), 0, goalsPerLine[line]);
                addPlusMinus(team, line, goalsPerLine[line], 0);
            } else if (line == 4) {
                addPlusMinus(team, line, goalsPerLine[line], 0);
            }

            for (int position = 0; position < 5; ++position) {
                int player = team.lineupSlots[line][orderByLine[line][position]];
                random = app.nextRandom();

                for (int goal = 0; goal < playerGoals[orderByLine[line][position]]; ++goal) {
                    int assists;
                    // The low four bits of the roll set the assists per goal: 0-4 none, 5-10 one,
                    // 11-15 two. Helpers are taken from the start of the sorted line, skipping the
                    // scorer, and each assist adds 1 to rating 3.
                    if ((random & 0xf) < 5) {
                        assists = 0;
                    } else if ((random & 0xf) >= 5 && (random & 0xf) < 11) {
                        assists = 1;
                    } else {
                        assists = 2;
                    }

                    int helper = 0;
                    while (assists > 0) {
                        if (helper == position) {
                            ++helper;
                        }

                        if (helper > 5) {
                            helper = 0;
                        }

                        int assistant = team.lineupSlots[line][orderByLine[line][helper]];
                        team.attributeRatings[assistant][3]++;
                        --assists;
                        ++helper;
                    }

                    if (random >> 4 <= 0) {
                        random = app.nextRandom();
                    }
                }

                team.attributeRatings[player][5] += (short) playerShots[orderByLine[line][position]];
                team.attributeRatings[player][0] += (short) playerGoals[orderByLine[line][position]];
                if (line == 3) {
                    team.attributeRatings[player][1] += (short) playerGoals[orderByLine[line][position]];
                } else if (line == 4) {
                    team.attributeRatings[player][2] += (short) playerGoals[orderByLine[line][position]];
                }
            }
        }

    }

    /**
     * Adds goalsFor - goalsAgainst to rating 7 of the line's five players.
     */
    private static final void addPlusMinus(Coach team, int line, int goalsFor, int goalsAgainst) {
        for (int slot = 0; slot < 5; ++slot) {
            team.attributeRatings[team.lineupSlots[line][slot]][7] += (short) (goalsFor - goalsAgainst);
        }

    }

    /**
     * Hands the side's penalty total to players in blocks chosen by what is left: 5 when 8 or more
     * remain, 4 when exactly 7 remain, otherwise 2. Players are taken backwards through the weight
     * order from a random start of 0 to 3, wrapping to 7, and a block that overshoots gives its
     * player one more. Example: 7 gives 4, then 2, then 2 with -1 left, so the last player gets 3.
     */
    private final void distributePenalties(boolean home) {
        AppNHL2007 app = AppNHL2007.instance;
        Coach team = home ? this.gameHome : this.gameAway;
        int minutes = home ? this.statTotals[12][0] : this.statTotals[13][0];
        int[] weights = new int[16];
        int[] order = new int[16];

        for (int player = 0; player < team.formation.partCount; ++player) {
            order[player] = player;
            // The weight mixes skillG and skillB by 3277 and 819 out of 4096.
            weights[player] = AppNHL2007.fixedMultiply(team.skillG[player] * 100, 3277) + AppNHL2007.fixedMultiply(team.skillB[player] * 100, 819);
        }

        AppNHL2007.heapSortIndexed(weights, order, 15, 1, 0);
        int pick = (app.nextRandom() & 0xff) % 4;

        while (minutes > 0) {
            int player = order[pick];
            if (minutes >= 8) {
                minutes -= 5;
                team.attributeRatings[player][4] += 5;
            } else if (minutes > 6) {
                minutes -= 4;
                team.attributeRatings[player][4] += 4;
            } else {
                minutes -= 2;
                team.attributeRatings[player][4] += 2;
            }

            if (minutes < 0) {
                team.attributeRatings[player][4]++;
            }

            if (--pick < 0) {
                pick = 7;
            }
        }

    }

    /**
     * Draws attempts as the sum of two random nibbles, at least 5, and splits them by
     * expectedGoals. Away gets attempts * away / (home + away), rounded down, and home gets the
     * rest. Example: 12 attempts with home 4096 and away 12288 give away 9 and home 3.
     */
    private final void assignScoringPoints() {
        AppNHL2007 app = AppNHL2007.instance;
        int random = app.nextRandom();
        int attempts = AppNHL2007.maxInt(5, (random & 0xf) + (random >> 4 & 0xf));
        int total = this.expectedGoals[0] + this.expectedGoals[1];
        int awayWon = AppNHL2007.fixedMultiply(attempts << 12, AppNHL2007.fixedDivide(this.expectedGoals[1], total)) >> 12;
        int homeWon = attempts - awayWon;
        this.gameHome.tacticValues[0][5] += attempts;
        this.gameAway.tacticValues[0][5] += attempts;
        this.gameHome.tacticValues[0][6] += homeWon;
        this.gameAway.tacticValues[0][6] += awayWon;
        assignAssists(this.gameHome, homeWon, attempts);
        assignAssists(this.gameAway, awayWon, attempts);
    }

    private static final void assignAssists(Coach team, int won, int attempts) {
        int line = 0;

        for (int left = attempts; left > 0; --left) {
            team.attributeRatings[team.lineupSlots[line][0]][8]++;
            if (won > 0) {
                team.attributeRatings[team.lineupSlots[line][0]][9]++;
                --won;
            }

            if (++line >= 3) {
                line = 0;
            }
        }

    }

    /**
     * Keeps a single count of 1 in the strictly largest of the three and zeroes the others, with
     * ties going to the first. Examples: (0, 3, 1) becomes (0, 1, 0), and (2, 2, 0) becomes (1, 0,
     * 0).
     */
    private static final void pickWinner(int[] first, int[] second, int[] third) {
        if (second[0] > first[0] && second[0] > third[0]) {
            first[0] = 0;
            second[0] = 1;
            third[0] = 0;
            return;
        }
        if (third[0] > first[0] && third[0] > second[0]) {
            first[0] = 0;
            second[0] = 0;
            third[0] = 1;
            return;
        }
        first[0] = 1;
        second[0] = 0;
        third[0] = 0;
    }

    /**
     * Appends a game to both teams' first free slots: host gets the even entry with day + 2, and
     * visitor gets the odd back link. Example: host 4 and visitor 9, both with slot 82 free, on
     * day 200: host's entry is 9 << 1 | 82 << 6 | 202 << 23 and visitor's is 1 | 4 << 1 | 82 << 6.
     * Each team needs a free slot before index 110.
     */
    public final void addGameSlot(int host, int visitor, int day) {
        int hostSlot;
        for (hostSlot = 0; this.gameSlots[host][hostSlot] != 0; ++hostSlot) {
        }

        int visitorSlot;
        for (visitorSlot = 0; this.gameSlots[visitor][visitorSlot] != 0; ++visitorSlot) {
        }

        // bit 0 marks the back link, bits 1-5 the other team, bits 6-12 its slot, bits 23+ the day
        int backLink = 1 | (host & 0x1f) << 1 | (hostSlot & 0x7f) << 6;
        this.gameSlots[host][hostSlot] = 0 | (visitor & 0x1f) << 1 | (visitorSlot & 0x7f) << 6 | (day + 2 & 0x1ff) << 23;
        this.gameSlots[visitor][visitorSlot] = backLink;
    }

    /**
     * Builds bracket round round from the standings. All teams are re-seeded into 32 places, 0-15
     * for the first half and 16-31 for the second, with division leaders first. Teams that won
     * their last series or already have tick round + 1 qualify, and each half pairs its best
     * against its worst. Returns false when the qualified count is not 32 >> (round + 1), and
     * otherwise whether any series was newly scheduled.
     */
    private final boolean assignBracket(int round) {
        AppNHL2007 app = AppNHL2007.instance;
        int toWin = (this.seriesLength >> 1) + 1;
        int[] seeds = new int[32];
        int[] qualified = new int[32];
        boolean scheduled = false;

        for (int seed = 0; seed < 32; ++seed) {
            seeds[seed] = -1;
            qualified[seed] = -1;
        }

        this.sortRankings();

        for (int rank = 0; rank < app.teamCount; ++rank) {
            int division;
            if ((division = this.teams[this.rankings[rank][0]].division) >= app.divisionCount >> 1) {
                division = 16 + (division - (app.divisionCount >> 1));
            }

            int start;
            int end;
            if (qualified[division] == -1) {
                qualified[division] = this.rankings[rank][0];
                start = division / 16 * 16;
                end = start + (app.divisionCount >> 1);
            } else {
                start = division / 16 * 16 + (app.divisionCount >> 1);
                end = start + (this.groupSize - (app.divisionCount >> 1));
            }

            for (int seed = start; seed < end; ++seed) {
                if (seeds[seed] == -1) {
                    seeds[seed] = this.rankings[rank][0];
                    break;
                }
            }
        }

        for (int seed = 0; seed < 32; ++seed) {
            qualified[seed] = -1;
        }

        int count = 0;

        for (int seed = 0; seed < 32; ++seed) {
            int base = 0;
            if (seeds[seed] != -1) {
                if (this.teams[seeds[seed]].division >= app.divisionCount >> 1) {
                    base = 16;
                }

                if (this.teams[seeds[seed]].flags2 == toWin || this.teams[seeds[seed]].tick == round + 1) {
                    // Each half takes up to 16 >> round qualifiers, in seed order.
                    for (int position = base; position < base + (16 >> round); ++position) {
                        if (qualified[position] == -1) {
                            qualified[position] = seeds[seed];
                            ++count;
                            // For the final, flags2 briefly holds the seed place, so the lower
                            // place number hosts the first games; the bracket stores the second
                            // half's team first regardless.
                            if (round + 1 == 4) {
                                this.teams[seeds[seed]].flags2 = seed;
                            }
                            break;
                        }
                    }
                }
            }
        }

        if (count != 32 >> round + 1) {
            return false;
        }

        for (int match = 0; match < count >> 1; ++match) {
            int day;
            int high;
            int low;
            if (round + 1 == 4) {
                day = this.scheduleDay + (~match & 1);
                if (this.teams[qualified[0]].flags2 < this.teams[qualified[16]].flags2) {
                    high = qualified[0];
                    low = qualified[16];
                } else {
                    high = qualified[16];
                    low = qualified[0];
                }

                this.bracket[round][0][0] = qualified[16];
                this.bracket[round][0][1] = qualified[0];
            } else {
                int base;
                int position;
                // In rounds 1 and 2, the first count / 4 matches pair the second half (base 16)
                // into positions 0 and up, and the rest pair the first half into positions 4 and
                // up. Example for round 1 with 8 qualifiers: 16 v 19 and 17 v 18 at positions 0
                // and 1, then 0 v 3 and 1 v 2 at positions 4 and 5.
                if (match < count >> 2) {
                    base = 16;
                    position = match;
                    day = this.scheduleDay + (~match & 1);
                } else {
                    base = 0;
                    position = match % (count >> 2) + 4;
                    day = this.scheduleDay + (match & 1);
                }

                high = qualified[match % (count >> 2) + base];
                low = qualified[(count >> 1) - match % (count >> 2) + base - 1];
                this.bracket[round][position][0] = high;
                this.bracket[round][position][1] = low;
            }

            // A series is scheduled only when both teams are still at tick round, so rebuilding
            // the bracket adds no second series. Scheduled teams move to tick round + 1, and their
            // series wins restart at 0.
            if (this.teams[low].tick == round && this.teams[high].tick == round) {
                this.scheduleGame(high, low, day);
                this.teams[high].tick = round + 1;
                this.teams[low].tick = round + 1;
                this.teams[high].flags2 = 0;
                this.teams[low].flags2 = 0;
                scheduled = true;
            }
        }

        return scheduled;
    }

    /**
     * Lays out the opening games of a series, two days apart: first hosts the first block and
     * second the other. Block sizes are 1 + 1 for 3 games, 2 + 1 for 5 and 2 + 2 for 7, which
     * equals the wins needed; other lengths get no games. Example for 7 from day 100: first hosts
     * on stored days 102 and 104, and second on 106 and 108.
     */
    private final void scheduleGame(int first, int second, int day) {
        int gameDay = day;
        int[] blockGames = new int[2];
        switch (this.seriesLength) {
        case 3:
            blockGames[0] = 1;
            blockGames[1] = 1;
            break;
        case 5:
            blockGames[0] = 2;
            blockGames[1] = 1;
            break;
        case 7:
            blockGames[0] = 2;
            blockGames[1] = 2;
            break;
        default:
            break;
        }

        for (int block = 0; block < 2; ++block) {
            for (int game = 0; game < blockGames[block]; ++game) {
                if ((block & 1) == 0) {
                    this.addGameSlot(first, second, gameDay);
                } else {
                    this.addGameSlot(second, first, gameDay);
                }

                ++gameDay;
                ++gameDay;
            }
        }

    }

    /**
     * Moves the playoffs on after a load. It does nothing once a champion exists, or while the
     * user still has a game before seeding. Otherwise it counts the rounds in which every series
     * has both teams past that round, then seeds (when none is complete) or builds the next round.
     * It then saves and moves scheduleDay on as advancePlayoffs does.
     */
    private final void advanceDay() {
        boolean userIdle = true;
        int completedRounds = 0;
        if (this.pendingTeam != -1) {
            return;
        }
        if (this.findFirstGame(this.userTeam) != 0L && this.bracket[0][0][0] == -1) {
            return;
        }

        for (int round = 0; round < 4; ++round) {
            int[][] matches = this.bracket[round];
            // Series expected per round: 8, 4, 2 and 1.
            int expected = 1 << 3 - round;
            int finished = 0;

            for (int match = 0; match < 8; ++match) {
                if (matches[match][0] != -1 && matches[match][1] != -1 && this.teams[matches[match][0]].tick > round && this.teams[matches[match][1]].tick > round) {
                    ++finished;
                } else if (round == 3 && this.bracket[round][0][0] != -1 && this.bracket[round][4][0] != -1
                        && this.teams[this.bracket[round][0][0]].tick > round && this.teams[this.bracket[round][4][0]].tick > round) {
                    ++finished;
                }
            }

            if (finished < expected) {
                break;
            }

            completedRounds = round + 1;
        }

        boolean scheduled;
        if (completedRounds == 0) {
            this.seedPlayoffs();
            scheduled = true;
            if (this.teams[this.userTeam].tick == 1) {
                userIdle = false;
            }
        } else {
            scheduled = this.assignBracket(completedRounds);
            if (this.teams[this.userTeam].tick == this.playoffRound) {
                userIdle = false;
            }
        }

        if (scheduled) {
            this.beginSaveSequence();
        }

        // The days move on only with a newly scheduled round, as in advancePlayoffs.
        if (!scheduled) {
            return;
        }

        if (userIdle) {
            this.scheduleDay += (this.seriesLength << 1) + 4;
            return;
        }
        this.scheduleDay += 3 * this.seriesLength;
    }

    /**
     * A team is not eligible when its next game falls before allStarDay.
     */
    public final boolean isEligible(int team) {
        long nextGame;
        int day;
        // A team with no unplayed game counts as eligible.
        if ((day = (int) ((nextGame = this.findFirstGame(team)) >> 55) & 0x1ff) < this.allStarDay && nextGame != 0L) {
            return false;
        }
        return true;
    }

    /**
     * True when the user's last played game fell on or before allStarDay and day is at or past it.
     * It is false when the user has not played a game yet.
     */
    public final boolean canAdvance(int day) {
        int last;
        if ((last = this.countSlots(this.userTeam) - 1) == -1) {
            return false;
        }
        int entry;
        if ((this.gameSlots[this.userTeam][last] & 1) == 0) {
            entry = this.gameSlots[this.userTeam][last];
        } else {
            int opponent = this.gameSlots[this.userTeam][last] >> 1 & 0x1f;
            int opponentSlot = this.gameSlots[this.userTeam][last] >> 6 & 0x7f;
            entry = this.gameSlots[opponent][opponentSlot];
        }

        if ((entry >> 23 & 0x1ff) <= this.allStarDay && day >= this.allStarDay) {
            return true;
        }
        return false;
    }

    /**
     * Checks the day of the user's next unplayed game, at the index countSlots returns, with
     * canAdvance; false when the user has not played a game yet.
     */
    public final boolean hasEligibleGame() {
        int next;
        if ((next = this.countSlots(this.userTeam)) == 0) {
            return false;
        }
        int entry;
        if ((this.gameSlots[this.userTeam][next] & 1) == 0) {
            entry = this.gameSlots[this.userTeam][next];
        } else {
            int opponent = this.gameSlots[this.userTeam][next] >> 1 & 0x1f;
            int opponentSlot = this.gameSlots[this.userTeam][next] >> 6 & 0x7f;
            entry = this.gameSlots[opponent][opponentSlot];
        }

        return this.canAdvance(entry >> 23 & 0x1ff);
    }

    /**
     * Starts the merge transition and a run up to allStarDay, and sets flag 0x2000.
     */
    public final void startPlayoffRound() {
        this.animProgress = 0;
        this.setFocusGame(this.allStarDay);
        this.flags |= 0x2000;
    }

    /**
     * Each call handles one team, animProgress / 3, covering teams 0-29, and merges it into
     * teams[30] when its division's tierRanks value equals the user's. At 90 it checks whether any
     * of the 16 merged players carries the user's team code (first two bytes equal, third equal or
     * 0) and records the answer in flag 0x1000. It then finishes: teams[30] is released and flag
     * 0x800 is set.
     */
    private final void animateTransition() {
        AppNHL2007 app = AppNHL2007.instance;
        if (this.animProgress < 90) {
            int team = this.animProgress / 3;
            int tier;
            if ((tier = this.tierRanks[this.teams[this.userTeam].division]) == this.tierRanks[this.teams[team].division]) {
                this.teams[30] = app.mergeLineup(this.teams[30], this.teams[team], tier);
            }

            this.animProgress += 3;
        } else {
            boolean represented = false;

            for (int player = 0; !represented && player < 16; ++player) {
                if (this.teams[30].formation.teamCode[player][0] == this.teams[this.userTeam].nameBytes[0]
                        && this.teams[30].formation.teamCode[player][1] == this.teams[this.userTeam].nameBytes[1]
                        && (this.teams[30].formation.teamCode[player][2] == this.teams[this.userTeam].nameBytes[2] || this.teams[30].formation.teamCode[player][2] == 0)) {
                    represented = true;
                }
            }

            if (represented) {
                this.flags |= 0x1000;
            } else {
                this.flags &= ~0x1000;
            }

            this.animProgress = 100;
        }

        if (this.animProgress == 100) {
            this.clearTransition();
            this.flags |= 0x800;
        }

    }

    private final void clearTransition() {
        this.animProgress = -1;
        if (this.teams[30] != null) {
            this.teams[30].handleEvent(this.teams[30], 98765432, null, 0);
            this.teams[30] = null;
        }

    }

    /**
     * Returns the index of the team's first unplayed slot, which equals the number of games played
     * before it. The loop reads a slot's played flag only after stepping past it, hence the final
     * decrement. Example: two played games followed by an unplayed one give 2.
     */
    public final int countSlots(int team) {
        int slot = 0;
        int entry;

        for (boolean played = true; played && slot < 110; played = (entry >> 23 & 1) == 1, ++slot) {
            if ((this.gameSlots[team][slot] & 1) != 0) {
                entry = this.gameSlots[team][slot];
            } else {
                int opponent = this.gameSlots[team][slot] >> 1 & 0x1f;
                int opponentSlot = this.gameSlots[team][slot] >> 6 & 0x7f;
                entry = this.gameSlots[opponent][opponentSlot];
            }
        }

        --slot;
        return slot;
    }

    /**
     * Opens dialog 339 with items 340 and 341 under the given parent.
     */
    public final void showStandings(WidgetPanel parent) {
        AppNHL2007 app = AppNHL2007.instance;
        DialogPanel dialog = new DialogPanel(339, null, parent);
        dialog.addItemFromResource(340, 10);
        dialog.addItemFromResource(341, 11);
        app.addEntity(dialog);
    }
}
