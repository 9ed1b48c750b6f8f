import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// Team strategy and lines (season hub item 5): a changed tactic and an edited forward line are
// written to coaching.sav when the strategy screen closes, survive a restart, and are what the
// user's next match loads (Coach.loadGame as Game.start calls it); Reset lines brings the
// default lines back.
public class StrategyTest extends MidletHarness
{
    // The season's next game (hub item 1) played out, back to the hub; returns the user's team as
    // that match built it (Game.start step 0 loads the saved tactic and lines).
    static Coach playNext(int team)
    {
        choose(1);
        Game game = matchLoaded();
        playOut(game);
        fire();
        settle(Command.class);
        // The user may be either side, so the coach is picked by index.
        return game.homeCoach.index == team ? game.homeCoach : game.awayCoach;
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
        int team = app.league.userTeam;
        // Kept to compare against the match after Reset lines.
        int[][] before = playNext(team).lineupSlots; // the lines a match plays before the edit
        Coach user = app.league.teams[team];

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
        // Team t's players are numbered from t * 16 + 1. For example, team 2's entry 0 is P033 and
        // its entry 3 is P036.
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
        // Right on an empty slot takes the first free player from the left.
        press(action(Canvas.RIGHT)); // the first free one from the left: entry 0
        assertEquals(c1, text(child(2)));
        press(action(Canvas.UP));
        press(action(Canvas.LEFT)); // the only free one: entry 3
        assertEquals(lw1, text(child(1)));
        press(BACK);
        settle(OptionsScreen.class);
        // The swap is stored as roster entries: slot 0 now holds entry 3, slot 1 entry 0.
        assertEquals(3, user.lineupSlots[0][0]);
        assertEquals(0, user.lineupSlots[0][1]);
        press(BACK); // closing saves
        settle(Command.class);

        assertEquals(4, recordCount("coaching.sav"));
        byte[] r1 = record("coaching.sav", 1), r2 = record("coaching.sav", 2);
        // Record 1 is team, tactic, edited-lines flag; record 2 holds the line slots.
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
        // The team is read again, because the restart built a new league.
        user = app.league.teams[team];
        assertEquals(1, user.tactic);
        assertEquals(3, user.lineupSlots[0][0]);
        assertEquals(0, user.lineupSlots[0][1]);

        // The next match plays them.
        Coach match = playNext(team);
        assertEquals(1, match.tactic);
        assertTrue((match.flags & 0x1000) != 0);
        assertArrayEquals(user.lineupSlots, match.lineupSlots);

        // Reset lines: dialog 219, Yes; the saved lines are the default ones again.
        choose(5);
        settle(OptionsScreen.class);
        assertEquals("Offensive", value(0));
        choose(64);
        settleDialog(219);
        fire(); // Yes
        settle(OptionsScreen.class);
        // Reset puts roster entry 0 back in the first slot.
        assertEquals(0, app.league.teams[team].lineupSlots[0][0]);
        press(BACK);
        settle(Command.class);
        assertEquals(0, record("coaching.sav", 1)[2]);
        match = playNext(team);
        assertEquals(1, match.tactic);
        // After Reset the match plays the lines from before the edit, and the tactic stays
        // offensive.
        assertArrayEquals(before, match.lineupSlots);
    }
}
