import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

// The match (class Game), started as the exhibition team picker starts it (AppNHL2007.startMatch)
// and stepped frame by frame with no key pressed: the user's player stands, the rest is AI.
public class MatchTest extends MidletHarness
{
    // A new exhibition, home team 3 (the user's) against 7, with periods of settings[8]
    // (0 = 2 minutes, 2 = 10 minutes), once the match and its HUD are on the stack.
    private static Game newMatch(int periodLength) throws Exception
    {
        boot();
        if (app.splashTimer != 0)
            passSplash();
        app.settings[8] = (byte) periodLength;
        app.startMatch(3, 7, true, true);
        return matchLoaded();
    }

    @Test
    public void aMatchPlayedToItsEndEndsWithTheGoalsScored() throws Exception
    {
        Game game = newMatch(0);
        app.settings[9] = 0;
        app.settings[10] = 0;
        // Goals counted as they happen: the team attacking the net the puck went into.
        int[] goals = new int[2];
        int intermissions = 0;
        ComparisonPanel box = null;
        // The frame cap ends a stuck match with a failure rather than a hang.
        for (int i = 0; i < 30000 && box == null; i++)
        {
            int phase = game.phase;
            step(1);
            // Only the frame that enters phase 4096 counts, so a celebration lasting many frames
            // adds one goal.
            if (game.phase == 4096 && phase != 4096)
            {
                // 851968 is centre ice (208 px with 12 fraction bits), so a goal in the top half
                // went into the top net, and it counts for the home team only while the home
                // team's 0x40 flag is set.
                boolean top = game.puck.posY < 851968;
                goals[top == ((game.homeCoach.flags & 0x40) != 0) ? 0 : 1]++;
            }
            if (top() instanceof ComparisonPanel)
            {
                step(2);
                if (game.gameOver)
                {
                    box = (ComparisonPanel) top();
                }
                else
                {
                    // The intermission box score; closing it starts the next period (resetPlay).
                    intermissions++;
                    assertEquals(8192, game.phase);
                    int ends = game.homeCoach.flags & 0x40;
                    fire();
                    assertEquals(1024, game.phase);
                    // With settings[8] = 0 every period starts at two minutes.
                    assertEquals(120 * SECOND, game.periodClock);
                    // Closing the intermission box swaps the ends the teams attack.
                    assertTrue(ends != (game.homeCoach.flags & 0x40));
                }
            }
        }
        assertTrue(box != null);
        // Each period but the last ends in an intermission box.
        assertTrue(game.period >= 3 && intermissions == game.period - 1);
        assertEquals(131072, game.phase);
        // The score, the HUD and the final box score agree with the goals seen.
        assertEquals(goals[0], game.homeCoach.goals);
        assertEquals(goals[1], game.awayCoach.goals);
        assertEquals("" + goals[0], rawText(game.homeCoach.scoreboard));
        assertEquals("" + goals[1], rawText(game.awayCoach.scoreboard));
        // Children 16 and 26 hold the home and away totals.
        assertEquals("" + goals[0], rawText(child(box, 16)));
        assertEquals("" + goals[1], rawText(child(box, 26)));
        // The period columns (overtime shown only when it has a goal) add up to the totals.
        for (int team = 0; team < 2; team++)
        {
            int sum = 0;
            // Home period columns are children 11 to 14 and away columns are 21 to 24, the fourth
            // being overtime; flag 2 marks a shown column.
            for (int p = 0; p < 4; p++)
                if ((child(box, 11 + 10 * team + p).flags & 2) != 0)
                    sum += Integer.parseInt(rawText(child(box, 11 + 10 * team + p)));
            assertEquals(goals[team], sum);
        }
        // Three stars, then back to the main menu.
        assertTrue(app.selectedSlots != null && ((TextArea) child(box, 60)).textLength > 0);
        fire();
        // The return to the menu can take several frames.
        for (int i = 0; i < 30 && !(top() instanceof MenuSprite); i++)
            step(1);
        assertNull(app.currentMatch);
        assertTrue(top() instanceof MenuSprite);
    }

    @Test
    public void aGoalCountsOnTheScoreTheHudAndThePeriodScore() throws Exception
    {
        Game game = newMatch(1);
        // The home team attacks the top net in the first period.
        scoreFor(game, game.homeCoach);
        assertEquals(1, game.homeCoach.goals);
        assertEquals(0, game.awayCoach.goals);
        assertEquals("1", rawText(game.homeCoach.scoreboard));
        assertEquals(1, game.homeCoach.statusFlags & 0xff);
        assertEquals(1, game.homeCoach.tacticValues[0][0]);
        // After the celebration the play restarts with a centre faceoff.
        for (int i = 0; i < 100 && game.phase == 4096; i++)
            step(1);
        assertEquals(1024, game.phase);
        // Centre ice, 104 px by 208 px in 12-bit fixed point.
        assertEquals(425984, game.formationOriginX);
        assertEquals(851968, game.formationOriginY);
        live(game);
    }

    @Test
    public void aTieAfterRegulationGoesToOvertimeAndThenToTheShootout() throws Exception
    {
        Game game = newMatch(0);
        app.settings[9] = 0;
        app.settings[10] = 1;
        // A goal each, then no time left in the third period and in overtime: still tied, the
        // shootout, where each of the user's shooters scores, which gives its winner one goal.
        scoreFor(game, game.homeCoach);
        scoreFor(game, game.awayCoach);
        playOut(game, game.homeCoach);
        Coach winner = game.homeCoach.goals > game.awayCoach.goals ? game.homeCoach : game.awayCoach;
        assertEquals(1, winner.goals - winner.opponent.goals);
        // Three periods, overtime as 4, the shootout as 5.
        assertEquals(5, game.period);
        assertTrue((game.flags & 0x8000) != 0);
        assertEquals(winner.statusFlags >>> 24, winner.opponent.statusFlags >>> 24);
        // The top byte holds the tied score before the shootout, so 1-1 becomes a final of 2 for
        // the winner and both bytes read 1.
        assertEquals(winner.goals - 1, winner.statusFlags >>> 24);
    }

    @Test
    public void aPenalisedPlayerSitsInTheBoxForTwoMinutesOfPlay() throws Exception
    {
        Game game = newMatch(2);
        live(game);
        // A hard check away from the puck by the team without it (Player2's foul rule, event
        // 10005, raises the penalty).
        Coach team = game.puckCarrier.team.opponent;
        Player2 hitter = team.players[1];
        // The victim is never the puck carrier, so the hit lands away from the puck.
        Player2 victim = team.opponent.players[2] == game.puckCarrier ? team.opponent.players[3] : team.opponent.players[2];
        victim.handleEvent(victim, 10005, hitter, 12);
        assertTrue((hitter.flags & 0x400000) != 0);
        assertSame(hitter, team.penalizedA);
        assertEquals(1, team.engagements);
        assertEquals(16384, game.phase);
        // The faceoff follows in the offending team's zone, with the player in the box.
        live(game);
        assertEquals(65541, hitter.state);
        assertFalse((hitter.flags & 2) != 0);
        int start = game.periodClock;
        // Checking again from the box stops play but sends nobody off twice: one place, one man off.
        victim.handleEvent(victim, 10005, hitter, 12);
        assertEquals(16384, game.phase);
        assertNull(team.penalizedB);
        assertEquals(1, team.engagements);
        // A goal on the power play counts as one for the other team.
        scoreFor(game, team.opponent);
        assertEquals(1, team.opponent.tacticValues[0][1]);
        assertEquals(0, team.opponent.tacticValues[0][2]);
        // and for its scorer, the last of the team's players to carry the puck.
        short[] scorer = team.opponent.attributeRatings[((Player2) team.opponent.recentPlayers.lastElement()).slotIndex];
        assertEquals(1, scorer[1]);
        assertEquals(0, scorer[2]);
        for (int i = 0; i < 8000 && (hitter.flags & 0x400000) != 0; i++)
        {
            int phase = game.phase;
            step(1);
            // The penalty clock is shown on every running frame while the hitter is still
            // penalised.
            if (phase == 32 && game.phase == 32 && (hitter.flags & 0x400000) != 0)
                assertTrue((app.currentPanel.shotMinutes.flags & 2) != 0);
        }
        // Back on the ice after two minutes of the game clock.
        assertTrue(Math.abs(start - game.periodClock - 120 * SECOND) <= 205);
        assertTrue((hitter.flags & 2) != 0);
        assertNull(team.penalizedA);
        assertEquals(1, hitter.state);
    }

    @Test
    public void aFightStartedByTheUsersCheckEndsWithMajorsAndAFaceoff() throws Exception
    {
        Game game = newMatch(2);
        // First at centre ice, where the user's player is still in its check dive as it reaches
        // its spot; then by the goalie's net, with a team-mate of the goalie beside it.
        for (int round = 0; round < 2; round++)
        {
            live(game);
            Player2 hitter = game.controlledPlayer;
            Player2 goalie = hitter.team.opponent.players[5];
            if (round == 1)
            {
                int side = (goalie.team.flags & 0x40) == 0 ? 1 : -1;
                // The hitter starts 8 px off the goalie along the rink's length, on the side that
                // follows the team's direction of attack.
                hitter.setPosition(goalie.posX, goalie.posY + (side * 8 << 12), 0);
                // The first round's fight put players in the box, so the mate is players[1] only
                // if it is still on the ice.
                Player2 mate = goalie.team.players[(goalie.team.players[1].flags & 0x400000) == 0 ? 1 : 2];
                mate.setPosition(goalie.posX - (34 << 12), goalie.posY - (side * 15 << 12), 0);
            }
            // The check dive (key 1 without the puck), then a hard hit on the goalie (Player2's
            // collision sends event 10005; strength 8 and up by the user's player starts a fight).
            hitter.handleEvent(hitter, 10004, null, 0);
            goalie.handleEvent(goalie, 10005, hitter, 8);
            assertEquals(16384, game.phase);
            Player2 a = game.fighterA, b = game.fighterB;
            assertTrue(a == hitter || b == hitter);
            for (int i = 0; i < 2000 && game.fighterA != null; i++)
                step(1);
            assertNull(game.fighterA);
            assertTrue(a.state == 65539 || b.state == 65539);
            // Both fighters get a five-minute major.
            assertEquals(300 * SECOND, a.penaltyTimer);
            assertEquals(300 * SECOND, b.penaltyTimer);
            assertTrue((a.flags & b.flags & 0x400000) != 0);
        }
        live(game);
    }

    @Test
    public void theRinkAndTheSpritesMoveByTheirOwnNumbers() throws Exception
    {
        Game game = newMatch(2);
        live(game);
        // The puck running into a still skater: the bounce swaps their speeds along the line
        // between them.
        MovableSprite puck = game.puck;
        Player2 b = game.homeCoach.players[2];
        // The puck leaves 300, 200 px at 10 px per step along x.
        game.puckCarrier.releasePuck(300 << 12, 200 << 12, 0, 10 << 12, 0, 0);
        b.setPosition(305 << 12, 200 << 12, 0);
        b.velX = b.velY = 0;
        puck.bounce(b);
        // Equal masses swap speeds, so the puck stops and the skater takes its 10 px.
        assertEquals(0, puck.velX);
        assertEquals(10 << 12, b.velX);
        // A loose slow puck at centre ice, nothing near: the boards' test leaves it where it is.
        puck.setPosition(425984, 851968, 0);
        puck.stepX = 1024;
        puck.stepY = 2048;
        game.rink.collidesWith(puck);
        assertEquals(425984, puck.posX);
        assertEquals(851968, puck.posY);
        // A puck that went 40 px in its last step passed through a still skater 30 px back.
        puck.stepX = 40 << 12;
        b.stepX = b.stepY = 0;
        int c = 100 << 12, r = puck.radius, q = b.radius;
        puck.hitBox = new int[] {c - r, c - r, c + r, c + r};
        b.hitBox = new int[] {c - (30 << 12) - q, c - q, c - (30 << 12) + q, c + q};
        assertTrue(puck.collidesWith(b));
        // With the view scrolled so the rink's left edge lies 40 px into the screen, nothing is
        // drawn left of it.
        Image image = Image.createImage(176, 220);
        // posX is put back so that later frames draw at the real scroll.
        int x = game.posX;
        game.posX = 40 << 12;
        game.rink.draw(image.getGraphics());
        game.posX = x;
        int[] row = new int[2];
        // This reads the pixels at x = 39 and x = 40 on row 100. A new mutable image is white
        // (-1), so only the pixel from the edge inward is drawn.
        image.getRGB(row, 0, 2, 39, 100, 2, 1);
        assertEquals(-1, row[0]);
        assertTrue(row[1] != -1);
    }

    @Test
    public void aGoalieLeavesAFarPuckAloneAndATiredSkaterSlows() throws Exception
    {
        Game game = newMatch(2);
        live(game);
        // The goalie of the team attacking up (the home team in period 1), playing the loose puck
        // (action step 5) when it lies 24 px aside of the net: it keeps to its crease.
        Player2 goalie = game.homeCoach.players[5];
        game.puckCarrier.releasePuck(goalie.posX + (24 << 12), goalie.posY - (4 << 12), 0, 0, 0, 0);
        // actionStep is private and can only be set through reflection.
        java.lang.reflect.Field step = Player2.class.getDeclaredField("actionStep");
        step.setAccessible(true);
        step.setInt(goalie, 5);
        // This makes the goalie work out its target again from the new puck position.
        goalie.pathDirty = true;
        step(1);
        // hitInfo[0] is the goalie's target x, and it does not follow the puck.
        assertTrue(goalie.hitInfo[0] != game.puck.posX);
        // Fatigue on (settings 6, 7): a tired skater (stamina under 61440) skates at three
        // quarters of its speed.
        Player2 user = game.controlledPlayer;
        user.stamina = 30000;
        // The skater heads toward centre ice, so the boards do not stop it during the 30 frames.
        int key = action(user.posX < 425984 ? Canvas.RIGHT : Canvas.LEFT);
        app.canvas.keyPressed(key);
        for (int i = 0; i < 30; i++)
        {
            step(1);
            int[] rating = game.puckCarrier == user ? user.team.formation.carrySpeed : user.team.formation.skateSpeed;
            // The limit is the slot's full rating for carrying or skating, and a tired skater must
            // stay below it.
            assertTrue(Math.abs(user.velX) < rating[user.slotIndex]);
        }
        app.canvas.keyReleased(key);
    }
}
