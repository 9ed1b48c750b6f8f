import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

// Team strategy and lines (season hub item 5): a changed tactic and an edited forward line are
// written to coaching.sav when the strategy screen closes, survive a restart, and are what the
// user's next match loads (Coach.loadGame as Game.start calls it); Reset lines brings the
// default lines back.
public class StrategyTest extends MidletHarness
{
    static byte[] record(int id) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore("coaching.sav", false);
        assertEquals(4, rs.getNumRecords());
        byte[] b = rs.getRecord(id);
        rs.closeRecordStore();
        return b;
    }

    // The user's team as the next match builds it: Game.start step 0.
    static Coach matchCoach(int team)
    {
        Coach c = new Coach(team, 483370);
        c.start(0);
        c.setupTeam(true, true);
        c.loadGame();
        return c;
    }

    @Test
    public void tacticAndLinesAreSavedAndPlayed() throws Exception
    {
        boot();
        passSplash();
        press(SELECT); // first start: language 1
        settle(MenuSprite.class);
        choose(2); // Season
        settle(PageCarousel.class);
        fire(); // the first team
        settle(Command.class);
        PlayoffBracket league = app.league;
        int team = league.userTeam;
        Coach user = league.teams[team];

        choose(5); // Strategy
        settle(OptionsScreen.class);
        assertEquals(1032282, ((Level) top()).levelId);
        assertEquals(null, child(2)); // pull the goalie: only in a match
        assertEquals("Balanced", value(0));
        press(action(Canvas.RIGHT));
        assertEquals("Offensive", value(0));

        choose(60); // forward lines
        settle(LineupScreen2.class);
        LineupScreen2 lines = (LineupScreen2) top();
        assertEquals("Forward lines", text(child(1000)));
        String c1 = String.format("P%03d", team * 16 + 1), lw1 = String.format("P%03d", team * 16 + 4);
        assertEquals(c1, text(child(1))); // line 1 C: roster entry 0
        assertEquals(lw1, text(child(2))); // line 1 LW: roster entry 3
        assertEquals("LW", text(child(22)));
        assertEquals("Line 1", text(child(11)));
        press(SELECT); // the player card of line 1's centre
        assertTrue((lines.flags & 0x20000) != 0);
        press(BACK);
        assertTrue((lines.flags & 0x20000) == 0);
        assertTrue(top() == lines);
        // Swap the first two: empty slot 1 (nobody free to its right), ask to leave, stay.
        press(action(Canvas.RIGHT));
        assertEquals("", text(child(1)));
        press(BACK);
        settleDialog(232);
        press(action(Canvas.DOWN));
        fire(); // No: stay
        settle(LineupScreen2.class);
        press(action(Canvas.DOWN));
        press(action(Canvas.RIGHT)); // slot 2 empty too
        press(action(Canvas.RIGHT)); // the first free one from the left: entry 0
        assertEquals(c1, text(child(2)));
        press(action(Canvas.UP));
        press(action(Canvas.LEFT)); // the only free one: entry 3
        assertEquals(lw1, text(child(1)));
        press(BACK);
        settle(OptionsScreen.class);
        assertEquals(3, user.lineupSlots[0][0]);
        assertEquals(0, user.lineupSlots[0][1]);
        press(BACK); // closing saves
        settle(Command.class);

        byte[] r1 = record(1), r2 = record(2);
        assertEquals(team, r1[0]);
        assertEquals(1, r1[1]); // offensive
        assertEquals(1, r1[2]); // edited lines
        assertEquals(3, r2[0]);
        assertEquals(0, r2[1]);
        assertEquals(user.lineupSlots[2][4], r2[14]);

        // Restart and continue the season: the team keeps the tactic and the lines.
        restart();
        passSplash();
        settle(MenuSprite.class);
        choose(2);
        settleDialog(147);
        fire(); // Yes: continue
        settle(Command.class);
        user = app.league.teams[team];
        assertEquals(1, user.tactic);
        assertEquals(3, user.lineupSlots[0][0]);
        assertEquals(0, user.lineupSlots[0][1]);

        // The next match (k = 0 in a season) plays them; its default lines differ.
        Coach fresh = new Coach(team, 483370);
        fresh.start(0);
        fresh.setupTeam(true, true);
        assertEquals(0, fresh.lineupSlots[0][0]);
        Coach match = matchCoach(team);
        assertEquals(1, match.tactic);
        assertTrue((match.flags & 0x1000) != 0);
        for (int r = 0; r < 5; r++)
            for (int c = 0; c < 5; c++)
                assertEquals(user.lineupSlots[r][c], match.lineupSlots[r][c]);

        // Reset lines: dialog 219, Yes; the saved lines are the default ones again.
        choose(5);
        settle(OptionsScreen.class);
        assertEquals("Offensive", value(0));
        choose(64);
        settleDialog(219);
        fire(); // Yes
        settle(OptionsScreen.class);
        assertEquals(0, app.league.teams[team].lineupSlots[0][0]);
        press(BACK);
        settle(Command.class);
        assertEquals(0, record(1)[2]);
        match = matchCoach(team);
        assertEquals(1, match.tactic);
        assertEquals(0, match.lineupSlots[0][0]);
        assertEquals(3, match.lineupSlots[0][1]);
    }
}
