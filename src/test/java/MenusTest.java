import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Menus driven by keys: language, options, erase, help/About, quit. The tests share one MIDlet and
// its stores, so they run in name order, each starting where the previous one left the app.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest extends MidletHarness
{
    /**
     * The levelId values the tests read for the main menu, Options and its Rules screen.
     */
    static final int MAIN = 737283, OPTIONS = 958470, RULES = 1032199;

    /**
     * Casts the top screen to Level, so it throws when no screen or a non-Level screen is on top.
     * The tests call it only where a menu is up.
     */
    static int levelId()
    {
        return ((Level) top()).levelId;
    }

    @Test
    public void a_languageChoiceSurvivesRestart() throws Exception
    {
        boot();
        passSplash();
        // On a first start the splash leads to the screen with levelId 540768. The Language item
        // of Options opens the same screen further down.
        assertEquals(540768, levelId());
        chooseAndLoad(3);                           // language 3
        assertEquals(MAIN, levelId());
        // settings[28] holds the language code exactly as it was chosen.
        assertEquals(3, app.settings[28]);
        assertEquals(44949605, app.resourceId);     // text table 101
        // The record stores outlive the restart, so the language read back from them is what skips
        // the language screen.
        restart();
        passSplash();
        assertEquals(MAIN, levelId());              // no language menu this time
        assertEquals(3, app.settings[28]);
        assertEquals(44949605, app.resourceId);
        assertEquals("Exhibition", text((GameObject) ((Level) top()).objects.elementAt(0)));
        chooseAndLoad(4);                           // Options
        chooseAndLoad(59);                          // Language, again
        assertEquals(540768, levelId());
        // Choosing a language from Options returns to Options, not to the main menu.
        chooseAndLoad(1);
        assertEquals(OPTIONS, levelId());           // back on Options, over the main menu
        assertEquals(1, app.settings[28]);
        assertEquals(42877027, app.resourceId);     // text table 99
        // A single Back reaches the main menu, so the language screen is not left on the stack.
        back();
        assertEquals(MAIN, levelId());
    }

    @Test
    public void b_optionValueChangesAndSurvivesRestart() throws Exception
    {
        // Starts where test a left the app, on the main menu.
        chooseAndLoad(4);                           // Options
        assertEquals(OPTIONS, levelId());
        assertEquals("On", value(0));               // sound, settings[0]
        press(action(Canvas.RIGHT));
        assertEquals("Off", value(0));
        chooseAndLoad(56);                          // Rules
        assertEquals(RULES, levelId());
        assertEquals("5 min", value(8));            // period length, settings[8] = 1
        // Two Rights step settings[8] from 1 to 3, shown as "5 min" becoming "20 min".
        press(action(Canvas.RIGHT));
        press(action(Canvas.RIGHT));
        assertEquals("20 min", value(8));
        // Rules, then Options. The settings are checked only once both are closed.
        back();
        back();
        assertEquals(MAIN, levelId());
        assertEquals(0, app.settings[0]);
        assertEquals(3, app.settings[8]);
        restart();
        passSplash();
        assertEquals(0, app.settings[0]);
        assertEquals(3, app.settings[8]);
        chooseAndLoad(4);
        assertEquals("Off", value(0));
        back();
    }

    @Test
    public void c_eraseRemovesTheStores() throws Exception
    {
        // no season.sav: a player who never started a season
        for (String name : new String[] {"savegame.sav", "coaching.sav"})
        {
            // One record each in two new stores. With the store the app already wrote, that makes
            // three.
            RecordStore rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(new byte[1], 0, 1);
            rs.closeRecordStore();
        }
        assertEquals(3, RecordStore.listRecordStores().length);
        chooseAndLoad(4);
        chooseAndLoad(72);                          // Delete saves
        assertEquals(OPTIONS, levelId());
        // MIDP's listRecordStores returns null when no store is left, so erasing also removed the
        // app's own store.
        assertEquals(null, RecordStore.listRecordStores());
        back();
    }

    @Test
    public void d_helpScrollsAndAboutShowsTheVersion() throws Exception
    {
        assertEquals(MAIN, levelId());
        chooseAndLoad(5);                           // More
        assertEquals(663633, levelId());
        chooseAndLoad(2);                           // How to play
        assertEquals("How to play", text(child(1000)));
        // keyPressed is called directly, without press(), so the key stays held over the ten
        // frames.
        app.canvas.keyPressed(action(Canvas.DOWN)); // held Down scrolls the text up
        step(10);
        app.canvas.keyReleased(action(Canvas.DOWN));
        // A negative offsetY means the text has moved up.
        assertTrue(((TextArea) child(1)).offsetY < 0);
        back();
        chooseAndLoad(4);                           // About
        assertEquals("About", text(child(1000)));
        // no manifest under the test: the code falls back to "1.0.0", padded to the token width
        assertTrue(text(child(1)), text(child(1)).startsWith("Hockey|Version 1.0.0    |"));
        back();
        assertEquals(663633, levelId());
        back();
    }

    @Test
    public void e_quitAsksAndEndsTheMidlet() throws Exception
    {
        assertEquals(MAIN, levelId());
        // Test b left the sound off. One Right turns it back on, which is what the saved record
        // shows after the quit.
        chooseAndLoad(4);                           // Options: the sound on again
        press(action(Canvas.RIGHT));
        back();
        // Back on the main menu opens the quit dialog, with No selected first.
        back();                                     // dialog 148: No, Yes
        assertEquals(958549, levelId());
        fire();                                     // No
        step(4);
        assertEquals(MAIN, levelId());
        assertTrue(app.running);
        back();
        chooseAndLoad(0);                           // Yes
        assertFalse(app.running);
        assertEquals(0, app.activeEntities.size);
        // Waits up to 200 × 50 ms = 10 s for the old instance to clear.
        for (int i = 0; i < 200 && AppNHL2007.instance != null; i++)
            Thread.sleep(50);                       // the game thread ends: destroyApp saves
        // Byte 0 of record 1 is settings[0], the sound, which is 1 again here.
        assertEquals(1, record("options.sav", 1)[0]);
        restart();
        passSplash();
        // The Quit item ends the app at once; no dialog needs an answer.
        chooseAndLoad(8);                           // Quit
        assertFalse(app.running);
    }

    @Test
    public void f_overtimeLengthSetOnTheRulesScreenRunsInOvertime() throws Exception
    {
        // Test e ended the MIDlet, so a fresh instance is needed.
        restart();
        passSplash();
        chooseAndLoad(4);                           // Options
        chooseAndLoad(56);                          // Rules
        // One Down moves from period length to overtime length.
        press(action(Canvas.DOWN));                 // overtime length, settings[9]
        assertEquals("5 min", value(9));
        press(action(Canvas.RIGHT));
        assertEquals("10 min", value(9));
        back();
        back();
        app.startMatch(3, 7, true, true);
        Game game = matchLoaded();
        // The third period's last second, tied: its box score, then overtime.
        live(game);
        game.period = 3;
        // One second left in a tied third period. The loop waits for its box score.
        game.periodClock = SECOND;
        for (int i = 0; i < 600 && !(top() instanceof ComparisonPanel); i++)
            step(1);
        step(2);
        fire();
        assertEquals(4, game.period);
        // 10 min = 10 × 60 × 4096 = 2457600 clock units.
        assertEquals(10 * 60 * SECOND, game.periodClock);
    }

    // Text entry in a dialog item (DialogPanel edits an item marked in itemDisabled; no dialog
    // marks one yet): Left at the start keeps the typed order; at maxLength (10) the key last
    // tapped still cycles its pending letter.
    @Test
    public void g_textEntryInADialogKeepsItsOrderAndCyclesAtTheLimit() throws Exception
    {
        restart();
        passSplash();
        // Between press and release the dialog is still queued in pendingEntities. The flag must
        // be set there, before the dialog becomes active.
        app.canvas.keyPressed(BACK);                // dialog 148: No, Yes
        ((DialogPanel) app.pendingEntities.last()).itemDisabled[0] = true;
        app.canvas.keyReleased(BACK);
        settleDialog(148);
        TextArea no = (TextArea) ((Level) top()).selected;
        fire();                                     // edit "No"
        // Puts the cursor ahead of "No", so the typed letters go in front of it.
        press(action(Canvas.LEFT));
        for (int i = 0; i < 9; i++)
        {
            // The keys are 2,3,2,3,2,3,2,3,3. Eight letters plus "No" make 10, the limit. The
            // ninth key repeats 3, so it cycles the pending d to e and adds nothing.
            press(i % 2 == 0 && i < 8 ? Canvas.KEY_NUM2 : Canvas.KEY_NUM3);
            if (i == 1)
                assertEquals("adNo", rawText(no));
        }
        assertEquals("adadadaeNo", rawText(no));    // the last 3 turned d into e
        fire();                                     // done: No
        step(4);
        assertEquals(MAIN, levelId());
    }

    // A help page's text with flag 0x200 (offset snapped to whole lines) set between two lines;
    // the line editor, a menu without a cursor sprite, with no item selected.
    @Test
    public void h_snappedTextAndAMenuWithoutCursorOrSelection() throws Exception
    {
        restart();
        passSplash();
        chooseAndLoad(5);
        chooseAndLoad(2);
        TextArea body = (TextArea) child(1);
        // The line pitch: font height shifted down by 12, plus one. A height of 12 << 12 gives 13.
        int line = (body.font.height >> 12) + 1;
        body.flags |= 0x200;
        // Asked for one unit past a line boundary, the snap pulls offsetY back to the boundary.
        body.setPosition(0, line + 1);
        assertEquals(line, body.offsetY);
        back();
        back();
        app.startMatch(3, 7, true, true);
        matchLoaded();
        // Back during a match opens the pause menu.
        back();                                     // the pause menu
        chooseAndLoad(3);
        chooseAndLoad(60);
        LineupScreen2 lines = settle(LineupScreen2.class);
        GameObject selected = lines.selected;
        // Runs centerOnTarget with nothing selected, then restores the selection for the screens
        // that follow.
        lines.selected = null;
        lines.centerOnTarget();
        lines.selected = selected;
    }
}
