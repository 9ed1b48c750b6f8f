/*
 * Plays one season of the league on a single running MIDlet, from creating it to returning to the
 * main menu. The tests run in name order, and each one starts from the screen and league state the
 * previous one left: app.league, the records of season.sav, and the static champion field. Only a_
 * boots the app, and d_ restarts it. The static helpers unpack the schedule's packed words and add
 * up each team's results. simulate and cursorTo step frames or press keys until the league or the
 * calendar reaches a wanted state. Reflection reaches private fields and methods of PlayoffBracket
 * and PlaybookScreen, so one goal deal or one save sequence can be run on its own.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The season jobs, in order on one MIDlet: a new season, simulation, a played game's hand-off,
// continuing after a restart, the all-star game, the playoffs, the awards, back to the menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeasonTest extends MidletHarness
{
    /**
     * f_ sets this from dialog 300 and h_ reads it, and -1 means no champion has been seen yet. It
     * is static because JUnit makes a new instance for each test method.
     */
    static int champion = -1;

    /**
     * This reads app.league on each call, so a test that keeps a local reference fetches it again
     * after a hand-off or a restart, as c_ and d_ do.
     */
    static PlayoffBracket league()
    {
        return app.league;
    }

    static String code(Coach team)
    {
        // The first three bytes of nameBytes, decoded with the default charset: the
        // three-character code the screens draw, such as "T05".
        return new String(team.nameBytes, 0, 3);
    }

    static int day(long game)
    {
        // Bits 55 to 63 of a game word, kept to nine bits (0 to 511) by the mask after the cast.
        // e_ passes a 32-bit slot entry shifted left by 32, so that entry's bits 23 to 31 land
        // here and give the same day as entry >> 23 & 0x1FF.
        return (int) (game >> 55) & 0x1FF;
    }

    static int results(int team)
    {
        // One team's wins, losses, ties and overtimes together. b_ expects each simulated game to
        // raise this sum by one for each of its two teams.
        PlayoffBracket lg = league();
        return lg.wins[team] + lg.losses[team] + lg.ties[team] + lg.overtimes[team];
    }

    static int allResults()
    {
        // Only indexes 0 to 29 are counted, so the all-star squads 30 and 31 never add to the
        // total.
        int n = 0;
        for (int t = 0; t < 30; t++)
            n += results(t);
        return n;
    }

    // Steps while the league simulates (one game a frame) and the season screen saves.
    static void simulate()
    {
        // The loop ends once no day is targeted (focusGame -1), no animation runs (animProgress
        // -1) and the save has reached step 100. The 3000-frame cap does not fail by itself; the
        // caller's asserts report a league that did not finish.
        for (int i = 0; i < 3000 && (league().focusGame != -1 || league().animProgress != -1
                || league().saveStep != 100); i++)
            step(1);
        // Two more frames let the screen catch up after the league goes quiet.
        step(2);
    }

    static int calendarField(PlaybookScreen calendar, String name) throws Exception
    {
        // getDeclaredField finds only fields declared on PlaybookScreen itself, and setAccessible
        // opens the private cursorIndex and windowStart.
        java.lang.reflect.Field f = PlaybookScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(calendar);
    }

    // Moves the calendar's cursor to a day with the arrow keys.
    static void cursorTo(PlaybookScreen calendar, int day) throws Exception
    {
        // Both fields are read again before each press, because a move past the visible rows can
        // shift windowStart. The cap is 60 presses.
        for (int i = 0; i < 60; i++)
        {
            int cursor = calendarField(calendar, "cursorIndex");
            int start = calendarField(calendar, "windowStart");
            // Rows are seven days wide and counted from windowStart. floorDiv keeps a day before
            // the window on a negative row instead of rounding it to row 0. Example: start 10,
            // cursor 12, day 30 gives row 0 and target 2, so DOWN is pressed.
            int row = Math.floorDiv(cursor - start, 7), target = Math.floorDiv(day - start, 7);
            if (row > target)
                press(action(Canvas.UP));
            else if (row < target)
                press(action(Canvas.DOWN));
            else if (cursor > day)
                press(action(Canvas.LEFT));
            else if (cursor < day)
                press(action(Canvas.RIGHT));
            else
                return;
        }
        fail("cursor did not reach day " + day);
    }

    @Test
    public void a_newSeasonIsCreatedAndSaved() throws Exception
    {
        boot();
        passSplash();
        fire(); // the first run's language menu: English
        settle(MenuSprite.class);
        // The main menu's level id, which h_ checks again at the end.
        assertEquals(737283, ((MenuSprite) top()).levelId);
        // A season save must not exist before the first season is created.
        assertFalse(app.hasSeasonSave());
        choose(2); // Season: the team picker
        settle(PageCarousel.class);
        // Two DOWN presses move the picker off the first team. The code is read before fire so the
        // league's user team can be compared with it.
        press(action(Canvas.DOWN));
        press(action(Canvas.DOWN));
        String picked = text(child(top(), 10));
        fire();
        settle(Command.class);
        PlayoffBracket lg = league();
        assertEquals(picked, code(lg.teams[lg.userTeam]));
        assertEquals(22, lg.maxGames); // settings[4] = 0: schedule 24
        // Every schedule row is read up to its first 0 word. Each of the 30 teams must hold 22
        // entries and no results yet.
        for (int t = 0; t < 30; t++)
        {
            int games = 0;
            while (lg.gameSlots[t][games] != 0)
                games++;
            assertEquals(22, games);
            assertEquals(0, results(t));
        }
        assertTrue(app.hasSeasonSave());
        // The save holds 33 records. Record 1 begins with the user team as an int at offset 0, and
        // record 33 begins with the signed byte -51.
        assertEquals(33, recordCount("season.sav"));
        assertEquals(lg.userTeam, AppNHL2007.readInt(record("season.sav", 1), 0));
        assertEquals(-51, record("season.sav", 33)[0]);
    }

    @Test
    public void b_simulatingToTheNextGameChangesTheStandings() throws Exception
    {
        PlayoffBracket lg = league();
        int user = lg.userTeam;
        // The day of the game findGame(user, 2) returns. countGamesUpTo gives the number of games
        // that simulating up to that day must play in the whole league.
        int nextDay = day(lg.findGame(user, 2));
        int games = lg.countGamesUpTo(nextDay);
        int before = allResults();
        choose(2); // simulate to the next game
        // Hub item 2 aims the simulation at nextDay straight away.
        assertEquals(nextDay, lg.focusGame);
        simulate();
        assertTrue(top() instanceof Command);
        assertEquals(1, results(user));
        // After the run the user has one result, every game up to nextDay added two, and the
        // user's first game findFirstGame now reports falls on nextDay.
        assertEquals(before + 2 * games, allResults());
        assertEquals(nextDay, day(lg.findFirstGame(user)));

        // the standings show the user's division with the new record
        choose(4);
        choose(1);
        settle(SelectionMenu.class);
        WidgetPanel standings = top();
        boolean found = false;
        // Row r keeps its code at child r*10, wins at r*10+1 and losses at r*10+2, so row 3 uses
        // children 30, 31 and 32. The user's team must be one of the five rows.
        for (int row = 1; row <= 5; row++)
            if (text(child(standings, row * 10)).equals(code(lg.teams[user])))
            {
                found = true;
                assertEquals(String.valueOf(lg.wins[user]), text(child(standings, row * 10 + 1)));
                assertEquals(String.valueOf(lg.losses[user]), text(child(standings, row * 10 + 2)));
            }
        assertTrue(found);
        press(BACK);
        settle(Command.class);
        // the league leaders: sub-menu item 3 asks skaters or goalies (dialog 133), then the table
        choose(3);
        settleDialog(133);
        fire(); // skaters
        settle(RosterPanel.class);
        assertEquals(text(child(top(), 2)), code(lg.teams[user])); // filtered to the user's team
        press(BACK);
        settleDialog(133);
        press(BACK);
        settle(Command.class);
        press(BACK); // league sub-menu back to the main mode
        step(2);

        // the calendar simulates to a future day (dialog 118); Back stops it (dialog 313)
        choose(3);
        settle(PlaybookScreen.class);
        PlaybookScreen calendar = (PlaybookScreen) top();
        // The cursor goes 70 days past nextDay. After confirming dialog 118, focusGame becomes the
        // following day: with nextDay 5 the cursor sits on 75 and focusGame is 76.
        cursorTo(calendar, nextDay + 70);
        fire();
        settleDialog(118);
        fire(); // Yes
        // Six frames let the calendar simulation start, so Back interrupts a run in progress.
        step(6);
        assertEquals(nextDay + 71, lg.focusGame);
        press(BACK);
        settleDialog(313);
        fire(); // Yes: stop
        step(3);
        assertEquals(-1, lg.focusGame);
        // Ten more frames add no result, so the stop has fully ended the run. The total must still
        // be above the first batch, so some days were played before the stop.
        int stopped = allResults();
        step(10);
        assertEquals(stopped, allResults());
        assertTrue(stopped > before + 2 * games);
        press(BACK);
        settle(Command.class);
        // Lets the save the run began finish before the hub is used again.
        simulate();
        // Back stops the hub's simulation too
        choose(2);
        step(2);
        // The hub's Back clears focusGame at once, with no frame stepped between the press and the
        // assert.
        assertTrue(lg.focusGame != -1);
        press(BACK);
        assertEquals(-1, lg.focusGame);
        assertTrue(top() instanceof Command);
        simulate();
    }

    static java.lang.reflect.Field field(String name) throws Exception
    {
        // Lookup of a private PlayoffBracket field by name, reused below for statTotals, gameHome
        // and gameAway.
        java.lang.reflect.Field f = PlayoffBracket.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int skill(Coach team, int player)
    {
        // Half of skillE plus a quarter each of skillF and skillA, using shifts. Example: 80, 60
        // and 40 give 40 + 15 + 10 = 65.
        return (team.skillE[player] >> 1) + (team.skillF[player] >> 2) + (team.skillA[player] >> 2);
    }

    @Test
    public void ba_simulatedGoalIsCreditedToTheSkaterItWasDealtTo() throws Exception
    {
        // With a random of 0, a simulated side's one even-strength shot and goal go to the first
        // line's best skater (of its first four, which the game sorts by skill).
        PlayoffBracket lg = league();
        // The real generator is kept so the finally block can put it back.
        java.util.Random random = app.random;
        // Only the no-argument nextInt is overridden, so nextInt(int) and the other methods still
        // draw from a real generator.
        app.random = new java.util.Random()
        {
            public int nextInt()
            {
                return 0;
            }
        };
        java.lang.reflect.Method deal = PlayoffBracket.class.getDeclaredMethod("distributeGoals", boolean.class);
        deal.setAccessible(true);
        // statTotals is modified in place. Column 0 of every row is cleared, then only the shot
        // row (0) and the goal row (6) get one each, so the call has exactly one shot and one goal
        // to hand out.
        int[][] totals = (int[][]) field("statTotals").get(lg);
        try
        {
            for (int t = 0; t < 30; t++)
            {
                Coach team = lg.teams[t];
                // Team t is home and the next index is away, wrapping from 29 to 0.
                field("gameHome").set(lg, team);
                field("gameAway").set(lg, lg.teams[(t + 1) % 30]);
                for (int[] total : totals)
                    total[0] = 0;
                totals[0][0] = 1; // shots
                totals[6][0] = 1; // goals
                int[] line = team.lineupSlots[0];
                int[] shots = new int[4], goals = new int[4];
                int best = 0;
                for (int p = 0; p < 4; p++)
                {
                    // attributeRatings columns 5 and 0 of the first line's four skaters are saved,
                    // and the best skill among them is kept.
                    shots[p] = team.attributeRatings[line[p]][5];
                    goals[p] = team.attributeRatings[line[p]][0];
                    best = Math.max(best, skill(team, line[p]));
                }
                deal.invoke(lg, true);
                int credited = -1;
                // The credited skater is the one whose column 5 grew by exactly one; if several
                // did, the last one wins. Skill values are compared rather than indexes, so a tie
                // for best still passes.
                for (int p = 0; p < 4; p++)
                    if (team.attributeRatings[line[p]][5] == shots[p] + 1)
                        credited = p;
                assertTrue("team " + t, credited != -1);
                assertEquals("team " + t, best, skill(team, line[credited]));
                assertEquals(goals[credited] + 1, team.attributeRatings[line[credited]][0]);
            }
        }
        finally
        {
            // The random is restored and gameHome and gameAway are cleared even when an assert
            // fails, so later tests run with the real generator and no game set.
            app.random = random;
            field("gameHome").set(lg, null);
            field("gameAway").set(lg, null);
        }
    }

    @Test
    public void c_playedGameIsRecordedForBothTeams() throws Exception
    {
        PlayoffBracket lg = league();
        int user = lg.userTeam;
        long game = lg.findFirstGame(user);
        // The game word keeps the host in bits 1 to 5, the visitor in bits 33 to 37 and the day
        // from bit 55 up; five bits cover teams 0 to 31.
        int host = (int) (game >> 1 & 31), visitor = (int) (game >> 33 & 31), day = day(game);
        int hostWins = lg.wins[host], visitorLosses = lg.losses[visitor];
        choose(1); // play the next game
        Game match = matchLoaded();
        assertEquals(host, match.homeCoach.index);
        assertEquals(visitor, match.awayCoach.index);
        // the host wins 2-0: the final box score closed hands the result on to the season
        scoreFor(match, match.homeCoach);
        scoreFor(match, match.homeCoach);
        playOut(match);
        fire();
        settle(Command.class);
        simulate();
        // The league is fetched again after the result is handed on.
        lg = league();
        assertEquals(hostWins + 1, lg.wins[host]);
        assertEquals(visitorLosses + 1, lg.losses[visitor]);
        int slot = 0;
        // The scan looks for the visitor's entry with bit 0 set and the host in bits 1 to 5. Its
        // bits 6 to 12 index the matching entry in the host's row: bits 6 to 12 equal to 9 lead to
        // gameSlots[host][9].
        while ((lg.gameSlots[visitor][slot] & 1) == 0 || (lg.gameSlots[visitor][slot] >> 1 & 31) != host)
            slot++;
        int back = lg.gameSlots[visitor][slot];
        int forward = lg.gameSlots[host][back >> 6 & 0x7F];
        assertEquals(1, back >> 23 & 1); // played
        // Bits 13 to 22 are a ten-bit goal count kept on each side's own entry: 0 for the visitor,
        // 2 for the host.
        assertEquals(0, back >> 13 & 0x3FF);
        assertEquals(2, forward >> 13 & 0x3FF);
        assertEquals(day, forward >> 23 & 0x1FF);

        // the calendar's past day shows the box score
        choose(3);
        settle(PlaybookScreen.class);
        cursorTo((PlaybookScreen) top(), day);
        fire();
        settle(ComparisonPanel.class);
        WidgetPanel box = top();
        // The box score keeps the host's code at child 10 and goals at 16, and the visitor's at 20
        // and 26.
        assertEquals(code(lg.teams[host]), text(child(box, 10)));
        assertEquals("2", text(child(box, 16)));
        assertEquals(code(lg.teams[visitor]), text(child(box, 20)));
        assertEquals("0", text(child(box, 26)));
        // Fire returns from the box score to the calendar.
        fire();
        settle(PlaybookScreen.class);
        press(BACK);
        settle(Command.class);
    }

    @Test
    public void d_seasonContinuesAfterRestart() throws Exception
    {
        PlayoffBracket lg = league();
        int user = lg.userTeam;
        // Copies are taken because the restart replaces the league, and the arrays read afterwards
        // come from the save.
        byte[] wins = lg.wins.clone(), losses = lg.losses.clone(), overtimes = lg.overtimes.clone();
        press(BACK); // the hub back to the main menu
        settle(MenuSprite.class);
        assertTrue(app.hasSeasonSave());

        restart();
        passSplash();
        settle(MenuSprite.class);
        assertEquals(737283, ((MenuSprite) top()).levelId);
        // a new season over the saved one asks first (dialog 346); No keeps it
        choose(2);
        settleDialog(147);
        press(action(Canvas.DOWN));
        fire(); // No: the team picker
        settle(PageCarousel.class);
        fire();
        settleDialog(346);
        fire(); // No
        settle(PageCarousel.class);
        press(BACK);
        settle(MenuSprite.class);
        // Both No answers left the saved season in place.
        assertTrue(app.hasSeasonSave());
        // continue the saved season (dialog 147, Yes)
        choose(2);
        settleDialog(147);
        fire();
        settle(Command.class);
        simulate();
        lg = league();
        assertEquals(user, lg.userTeam);
        assertArrayEquals(wins, lg.wins);
        assertArrayEquals(losses, lg.losses);
        assertArrayEquals(overtimes, lg.overtimes);
        // The restored userGameCount matches the user's results as rebuilt from the saved arrays.
        assertEquals(results(user), lg.userGameCount);
    }

    @Test
    public void e_allStarGameStartsWithTheMergedSquads() throws Exception
    {
        PlayoffBracket lg = league();
        // the calendar simulates past the all-star day; the break stops it (dialog 349) when
        // the user's team has an all-star
        choose(3);
        settle(PlaybookScreen.class);
        // The target is the day after allStarDay, so the run must pass the break.
        cursorTo((PlaybookScreen) top(), lg.allStarDay + 1);
        fire();
        settleDialog(118);
        fire();
        // The loop also stops on a dialog, because the break can interrupt the run.
        for (int i = 0; i < 3000 && !(top() instanceof DialogPanel) && (lg.focusGame != -1 || lg.animProgress != -1); i++)
            step(1);
        assertTrue((lg.flags & 0x800) != 0); // the all-star selection was made
        if ((lg.flags & 0x1000) != 0)
        {
            settleDialog(349);
            // Each entry with bit 0 clear has its day in bits 23 to 31, reached here through a
            // 32-bit shift. Its linked entry's bit 23 must be clear unless the day is before
            // allStarDay, so no game from the break onward was played before the stop.
            for (int t = 0; t < 30; t++)
                for (int slot = 0; lg.gameSlots[t][slot] != 0; slot++)
                {
                    int entry = lg.gameSlots[t][slot];
                    if ((entry & 1) == 0)
                        assertTrue(day((long) entry << 32) < lg.allStarDay
                                || (lg.gameSlots[entry >> 1 & 31][entry >> 6 & 0x7F] >> 23 & 1) == 0);
                }
            fire(); // Yes: stop at the break
            settle(PlaybookScreen.class);
            assertEquals(-1, lg.focusGame);
        }
        press(BACK);
        settle(Command.class);
        simulate();
        assertTrue(lg.hasEligibleGame());
        assertTrue((lg.flags & 0x800) != 0); // the selection was made
        if ((lg.flags & 0x1000) != 0)
        {
            choose(1); // play: the break asks first
            settleDialog(347);
            fire(); // Yes
        }
        else
        {
            choose(6); // the user's team has no all-star: the game is not offered
            settleDialog(371);
            fire();
            settle(Command.class);
            app.startGameSetup(); // what dialog 347's Yes does
        }
        Game match = matchLoaded();
        // An all-star match has bit 0x20000 of its flags set, and its two coaches are squads 30
        // and 31.
        assertTrue((match.flags & 0x20000) != 0);
        Set<Integer> squads = new HashSet<Integer>();
        squads.add(match.homeCoach.index);
        squads.add(match.awayCoach.index);
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(30, 31)), squads);
        for (Coach squad : new Coach[] { match.homeCoach, match.awayCoach })
        {
            // Both squads are built from the same resource, with 60 entries in pendingRecord and
            // 16 players.
            assertEquals(483370, squad.resourceId);
            assertEquals(60, squad.pendingRecord.length); // the palette, file 42
            assertEquals(16, squad.formation.partCount);
            for (int p = 0; p < 16; p++)
            {
                // squad 30 gathers divisions 0-2 (T01-T15), squad 31 divisions 3-5 (T16-T30)
                int team = Integer.parseInt(new String(squad.formation.teamCode[p], 1, 2)) - 1;
                assertEquals(squad.index == 30 ? 2 : 1, lg.tierRanks[team / 5]);
            }
        }
        // the match played out (a tie allowed): the final box score, then back to the season with
        // the result kept for the hub
        app.settings[10] = 0;
        playOut(match);
        fire();
        settle(Command.class);
        // The hand-off back to the season is stored in settings: 15 is 1, 21 and 16 hold the home
        // and away squad, 25 and 20 their goals.
        assertEquals(1, app.settings[15]);
        assertEquals(match.homeCoach.index, app.settings[21]);
        assertEquals(match.awayCoach.index, app.settings[16]);
        assertEquals(match.homeCoach.goals, app.settings[25]);
        assertEquals(match.awayCoach.goals, app.settings[20]);
        simulate();
    }

    @Test
    public void f_playoffsProduceOneChampion() throws Exception
    {
        PlayoffBracket lg = league();
        boolean seeded = false;
        // Each pass either answers a dialog, starts the next simulation from the hub, or steps one
        // frame. The cap is 3000 passes, and the loop ends once dialog 300 has named a champion.
        for (int i = 0; i < 3000 && champion == -1; i++)
        {
            // The seeding is checked once, on the first pass where round 0's first match has a
            // team.
            if (!seeded && lg.bracket[0][0][0] != -1)
            {
                seeded = true;
                Set<Integer> seeds = new HashSet<Integer>();
                for (int m = 0; m < 8; m++)
                    for (int s = 0; s < 2; s++)
                    {
                        seeds.add(lg.bracket[0][m][s]);
                        // matches 0-3 hold one conference, 4-7 the other
                        assertEquals(m < 4 ? 1 : 2, lg.tierRanks[lg.teams[lg.bracket[0][m][s]].division]);
                    }
                // The eight first-round matches hold 16 different teams, and every one of the 30
                // teams has played all 22 games by then.
                assertEquals(16, seeds.size());
                for (int t = 0; t < 30; t++)
                    assertEquals(22, results(t));
            }
            if (top() instanceof DialogPanel)
            {
                int id = ((DialogPanel) top()).defaultTextId;
                // Dialog 300 announces the champion, so pendingTeam is read before the OK clears
                // it.
                if (id == 300)
                    champion = lg.pendingTeam;
                if (id == 347)
                    press(action(Canvas.DOWN)); // not the all-star game now: simulate
                fire(); // 288, 291, 348, 371, 300: OK; 339: simulate 7 more days
                step(3);
            }
            else if (lg.focusGame == -1 && lg.animProgress == -1 && top() instanceof Command)
            {
                // While the user still has a game, hub item 2 drives the simulation. Otherwise the
                // test sets the target directly to seven days past scheduleDay.
                if (lg.findFirstGame(lg.userTeam) != 0)
                    choose(2); // simulate the user's next game
                else
                    lg.setFocusGame(lg.scheduleDay + 7);
            }
            else
                step(1);
        }
        assertTrue(champion >= 0 && champion < 30);
        assertEquals(champion, lg.pendingTeam);
        assertTrue(lg.bracket[3][0][0] == champion || lg.bracket[3][0][1] == champion);
        int finalist = lg.bracket[3][0][0] == champion ? lg.bracket[3][0][1] : lg.bracket[3][0][0];
        // Wins needed to take a series: with seriesLength 7, 7 >> 1 is 3, plus 1 gives 4. flags2
        // holds the series wins, so the champion shows 4 and the other finalist fewer.
        int toWin = (lg.seriesLength >> 1) + 1;
        assertEquals(7, lg.seriesLength);
        assertEquals(toWin, lg.teams[champion].flags2);
        assertTrue(lg.teams[finalist].flags2 < toWin);
        settle(Command.class);
        simulate();
        // The hub shows the champion's code at child 90.
        assertEquals(code(lg.teams[champion]), text(child(top(), 90)));

        // the bracket screen names the champion
        choose(4);
        choose(4);
        settle(SlidingPanel.class);
        assertEquals(code(lg.teams[champion]), text(child(top(), 110)));
        press(BACK);
        settle(Command.class);
        press(BACK);
        step(2);
    }

    @Test
    public void fa_playoffSaveStepsWriteOnlyTheirMatchesTeams() throws Exception
    {
        // The save sequence a new round starts (its step 0 writes the bracket and header) skips a
        // match whose teams stand at different ticks: the finalists' pages stay as they are.
        PlayoffBracket lg = league();
        // The last filled round is playoffRound - 1, and its match 0 holds the two finalists. Team
        // t's page is record t + 2.
        int[] finalists = lg.bracket[lg.playoffRound - 1][0];
        byte[] first = record("season.sav", finalists[0] + 2), second = record("season.sav", finalists[1] + 2);
        // One finalist's tick is raised so the two teams stand at different ticks, then lowered
        // again after the save has run.
        lg.teams[finalists[1]].tick++;
        java.lang.reflect.Method save = PlayoffBracket.class.getDeclaredMethod("beginSaveSequence");
        save.setAccessible(true);
        // beginSaveSequence is private. simulate then steps frames until saveStep reaches 100, so
        // every step of the sequence has run.
        save.invoke(lg);
        simulate();
        lg.teams[finalists[1]].tick--;
        assertArrayEquals(first, record("season.sav", finalists[0] + 2));
        assertArrayEquals(second, record("season.sav", finalists[1] + 2));
    }

    @Test
    public void g_awardsNamePlayersOfTheLeague() throws Exception
    {
        PlayoffBracket lg = league();
        Set<String> teams = new HashSet<String>(), players = new HashSet<String>();
        // Every team code is collected, along with each player's name prefixed by his team code,
        // from a roster built by createRoster and setupTeam and then released.
        for (int t = 0; t < 30; t++)
        {
            teams.add(code(lg.teams[t]));
            Coach roster = app.createRoster(t);
            roster.setupTeam(true, true);
            for (int p = 0; p < roster.formation.partCount; p++)
            {
                byte[] name = roster.formation.playerName[p];
                int n = 0;
                // playerName is zero-terminated, or runs to the array's end when no 0 byte is
                // found.
                while (n < name.length && name[n] != 0)
                    n++;
                players.add(code(lg.teams[t]) + " " + new String(name, 0, n));
            }
            roster.releaseFormation();
        }
        choose(8); // awards, shown once there is a champion
        settle(LineupScreen.class);
        WidgetPanel awards = top();
        Set<String> titles = new HashSet<String>();
        // The awards screen has 11 rows, and RIGHT moves to the next one. Child 71 holds the title
        // and child 72 the winner. Rows 7 to 9 name a team; the other rows name a player, matched
        // with his team code from child 73.
        for (int row = 0; row < 11; row++)
        {
            titles.add(text(child(awards, 71)));
            String winner = text(child(awards, 72));
            if (row >= 7 && row <= 9)
                assertTrue(winner, teams.contains(winner));
            else
                assertTrue(winner, players.contains(text(child(awards, 73)) + " " + winner));
            press(action(Canvas.RIGHT));
        }
        assertEquals(11, titles.size());
        press(BACK);
        settle(Command.class);
        // with no team in conference 1 its best-team row (8) stays blank
        int[] tiers = lg.tierRanks.clone();
        // Divisions 3 to 5 are ranked 2, so no team is ranked 1. The original ranks are restored
        // as soon as the screen opens, and row 8 stays blank after that, so the rows are built
        // when the screen opens.
        lg.tierRanks[3] = lg.tierRanks[4] = lg.tierRanks[5] = 2;
        choose(8);
        settle(LineupScreen.class);
        lg.tierRanks = tiers;
        // Eight RIGHT presses move from row 0 to row 8.
        for (int row = 0; row < 8; row++)
            press(action(Canvas.RIGHT));
        assertEquals("", text(child(top(), 72)));
        press(BACK);
        settle(Command.class);
    }

    @Test
    public void h_backToTheMainMenuWithTheSeasonSaved() throws Exception
    {
        press(BACK);
        settle(MenuSprite.class);
        assertEquals(737283, ((MenuSprite) top()).levelId);
        // Leaving the hub drops app.league but keeps the save's 33 records. Record 1 holds the
        // champion as an int at offset 20.
        assertNull(app.league);
        assertTrue(app.hasSeasonSave());
        assertEquals(33, recordCount("season.sav"));
        assertEquals(champion, AppNHL2007.readInt(record("season.sav", 1), 20));
    }
}
