import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The pause menu of a match (Game.openMenu) and a match left and resumed (Game.leaveMatch, main
// menu item 1 -> dialog 146 -> Yes). The tests share one MIDlet and its stores, in name order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest extends MidletHarness
{
    /**
     * Shared by the tests in order. resume() replaces it with the restored match.
     */
    private static Game game;

    // The pause menu, open on top of the match.
    private static void paused()
    {
        assertTrue(top() instanceof DialogPanel);
        assertEquals(131, ((DialogPanel) top()).defaultTextId);
        // Second from the top is the HUD, so the menu sits over the match.
        assertTrue(app.activeEntities.get(app.activeEntities.size - 2) instanceof TickerStrip);
    }

    // Back in the match: the HUD on top, the clock running again in live play.
    private static void resumed()
    {
        assertTrue(top() instanceof TickerStrip);
        // The clock is read before live play is reached. Ten more frames must lower it.
        int clock = game.periodClock;
        live(game);
        step(10);
        assertTrue(game.periodClock < clock);
    }

    private static Coach user()
    {
        return app.currentRoster();
    }

    // What a resumed match must show again.
    private static int[] snapshot()
    {
        // Index 1 is the clock, which test d overwrites. The 0xd4400 mask keeps 0x4000, set in
        // test b, and drops 0x8000.
        return new int[] {game.period, game.periodClock, game.homeCoach.goals, game.awayCoach.goals,
                game.homeCoach.statusFlags, game.awayCoach.statusFlags, game.homeCoach.index,
                game.awayCoach.index, game.flags & 0xd4400, game.homeCoach.flags & 0x40,
                game.homeCoach.tacticValues[0][0] + game.awayCoach.tacticValues[0][0]};
    }

    // Closes the app as the platform does (destroyApp saves the match: releaseResources ->
    // leaveMatch) and starts it again. The old game thread is given time to end before the next
    // MIDlet un-pauses the shared GameCanvas.paused: run() ticks once more after its sleep.
    private static void close() throws Exception
    {
        app.destroyApp(true);
        Thread.sleep(200);
        restart();
        passSplash();
    }

    // After a restart: main menu item 1 (Exhibition) asks with dialog 146, Yes resumes the match.
    private static void resume(int[] left) throws Exception
    {
        close();
        assertEquals(737283, ((Level) top()).levelId);
        chooseAndLoad(1);
        assertEquals(146, ((DialogPanel) top()).defaultTextId);
        // Yes carries code 1 in dialog 146.
        chooseAndLoad(1);                               // Yes
        game = matchLoaded();
        // A resumed match always starts at a faceoff.
        assertEquals(1024, game.phase);                 // a faceoff, the clock stopped
        int[] now = snapshot();
        for (int i = 0; i < left.length; i++)
            assertEquals("value " + i, left[i], now[i]);
        assertEquals("" + left[2], rawText(game.homeCoach.scoreboard));
        assertEquals("" + left[3], rawText(game.awayCoach.scoreboard));
        assertFalse(app.matchRestart);
        // The save marker is cleared once the match is resumed, so it is offered only once.
        assertFalse(app.checkSaveSlot(0));              // offered once: the marker is cleared
        live(game);
    }

    @Test
    public void a_thePauseMenuOpensEachScreenAndReturnsToTheMatch() throws Exception
    {
        boot();
        passSplash();
        press(SELECT);                                  // first start: language 1
        step(4);
        // 120 s periods let test b run a period out quickly, and test d's 120 × 4096 depends on
        // this.
        app.settings[8] = 0;                            // 2-minute periods
        app.settings[6] = 2;                            // manual line changes
        app.startMatch(3, 7, true, true);
        game = matchLoaded();
        // The match made savegame.sav (Game.start -> checkSaveSlot): ten records to write into.
        assertEquals(10, recordCount("savegame.sav"));
        live(game);

        // The soft key pauses; Resume.
        back();
        paused();
        chooseAndLoad(0);
        resumed();

        // Hiding the app pauses too; the options, without the items a match hides.
        app.onHide();
        step(4);
        paused();
        chooseAndLoad(2);
        assertEquals(958470, ((Level) top()).levelId);
        for (int i = 0; i < ((Level) top()).objects.size(); i++)
        {
            int code = ((GameObject) ((Level) top()).objects.elementAt(i)).anchorY;
            // Codes 56 (Rules) and 59 (Language) and 57 must not appear during a match.
            assertTrue("action " + code, code != 56 && code != 57 && code != 59);
        }
        back();
        resumed();

        // The team's coaching: the tactic changes the user's team.
        back();
        chooseAndLoad(3);
        assertEquals(1032284, ((Level) top()).levelId);
        assertEquals(0, user().tactic);
        press(action(Canvas.RIGHT));
        back();
        assertEquals(1, user().tactic);
        resumed();
        // In a shootout (flag 0x8000) the lines-only variant, without the tactic and the goalie.
        back();
        // Set by hand only for this check, and cleared again before play goes on.
        game.flags |= 0x8000;
        chooseAndLoad(3);
        assertEquals(663561, ((Level) top()).levelId);
        assertEquals(5, ((Level) top()).objects.size());
        back();
        game.flags &= ~0x8000;
        resumed();

        // The line picker: the next line is the user's.
        back();
        chooseAndLoad(4);
        assertTrue(top() instanceof PlayerSelectScreen);
        int mode = user().positionMode;
        press(action(Canvas.RIGHT));
        fire();
        step(4);
        // positionMode cycles through five values, so 4 wraps to 0.
        assertEquals((mode + 1) % 5, user().positionMode);
        resumed();

        // The statistics of both teams: skaters, then goalies.
        for (int kind = 0; kind < 2; kind++)
        {
            back();
            chooseAndLoad(5);
            assertEquals(133, ((DialogPanel) top()).defaultTextId);
            chooseAndLoad(kind);
            assertTrue(top() instanceof RosterPanel);
            back();
            resumed();
        }

        // The box score so far; closing it does not end the period.
        int period = game.period;
        back();
        chooseAndLoad(6);
        assertTrue(top() instanceof ComparisonPanel);
        fire();
        step(4);
        assertEquals(period, game.period);
        resumed();
    }

    @Test
    public void b_aMatchQuitFromThePauseMenuComesBackAfterARestart() throws Exception
    {
        // On to the second period, with a goal for each team in it.
        game.periodClock = 2 * SECOND;
        for (int i = 0; i < 2000 && !(top() instanceof ComparisonPanel); i++)
            step(1);
        step(2);
        fire();
        assertEquals(2, game.period);
        scoreFor(game, game.awayCoach);
        scoreFor(game, game.homeCoach);
        live(game);
        step(40);
        // Set after the goals so the snapshot, and then the save, carry it.
        game.flags |= 0x4000;                           // a playoff game (startMatch's bits)
        int[] left = snapshot();

        back();
        chooseAndLoad(1);                               // Quit match
        // MenuSprite on top means the main menu is back.
        for (int i = 0; i < 20 && !(top() instanceof MenuSprite); i++)
            step(1);
        assertNull(app.currentMatch);
        assertEquals(737283, ((Level) top()).levelId);
        // The marker, the 12-byte header [user is home, home, away] and the state.
        assertTrue(app.checkSaveSlot(0));
        byte[] header = record("savegame.sav", 2);
        assertEquals(12, header.length);
        assertEquals(1, AppNHL2007.readInt(header, 0));
        assertEquals(3, AppNHL2007.readInt(header, 4));
        assertEquals(7, AppNHL2007.readInt(header, 8));
        // A 12-byte header plus two blocks of 456 bytes, 924 in all.
        assertEquals(12 + 2 * 456, record("savegame.sav", 3).length);

        resume(left);
    }

    @Test
    public void c_aMatchLeftByClosingTheAppComesBackAfterARestart() throws Exception
    {
        scoreFor(game, game.homeCoach);
        live(game);
        step(60);
        int[] left = snapshot();
        // Leaving by closing runs destroyApp, which saves the match that is in progress.
        resume(left);                                   // the restart closes the app first
    }

    @Test
    public void d_aMatchLeftInTheIntermissionComesBackInTheNextPeriod() throws Exception
    {
        game.periodClock = 2 * SECOND;
        for (int i = 0; i < 2000 && !(top() instanceof ComparisonPanel); i++)
            step(1);
        // At the intermission, period already reads as the next one.
        assertEquals(3, game.period);                   // the box score of period 2 is up
        int[] left = snapshot();
        // The next period resumes whole: 120 × 4096 = 491520 with 2-minute periods.
        left[1] = 120 * SECOND;                         // the third period, whole
        resume(left);
    }

    @Test
    public void e_aMatchLeftWithAPenaltyRunningPlaysOnPastItsEnd() throws Exception
    {
        // A hard check away from the puck: a minor, with ten seconds of it left when the app closes.
        Coach team = game.puckCarrier.team.opponent;
        Player2 victim = team.opponent.players[2] == game.puckCarrier ? team.opponent.players[3] : team.opponent.players[2];
        victim.handleEvent(victim, 10005, team.players[1], 12);
        live(game);
        // Ten seconds of penalty. The 20 frames before the close use part of it.
        team.players[1].penaltyTimer = 10 * SECOND;
        step(20);
        boolean home = team == game.homeCoach;
        resume(snapshot());
        // The match is a new object after resume, so the team is found again by its side.
        team = home ? game.homeCoach : game.awayCoach;
        Player2 boxed = team.players[1];
        assertEquals(65541, boxed.state);
        // Up to 1000 frames while flag 0x400000 stays set.
        for (int i = 0; i < 1000 && (boxed.flags & 0x400000) != 0; i++)
            step(1);
        // Back on the ice, and on through the zones with the clock running.
        assertTrue((boxed.flags & 2) != 0);
        int clock = game.periodClock;
        step(200);
        live(game);
        assertTrue(game.periodClock < clock);
        assertTrue(boxed.zone >= 0);
    }
}
