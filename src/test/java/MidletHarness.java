import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

// Runs the real MIDlet headless in MicroEmulator inside the test JVM (the test's own class
// loader, so tests read the app's fields) and steps it by hand: the game thread is held paused
// and each step is one tick(50) plus one paint into an off-screen image.
public abstract class MidletHarness
{
    public static final int SELECT = -6; // physical left soft key, 524288 with flipped soft keys
    public static final int BACK = -7;   // physical right soft key, 262144
    public static final int SECOND = 4096; // one second of a match clock (Game.periodClock)

    protected static AppNHL2007 app;

    /**
     * Boots once per JVM. Later calls return the same instance.
     */
    protected static synchronized AppNHL2007 boot() throws Exception
    {
        if (app == null)
        {
            // Set before any AWT class loads.
            System.setProperty("java.awt.headless", "true");
            // The emulator runs on its own daemon thread, so boot() returns and the JVM can still
            // exit.
            Thread thread = new Thread(new Runnable()
            {
                public void run()
                {
                    Headless.main(new String[] {"--usesystemclassloader", "AppNHL2007"});
                }
            });
            thread.setDaemon(true);
            thread.start();
            // Waits up to 30 s for the MIDlet to be running with its canvas shown.
            long end = System.currentTimeMillis() + 30000;
            while ((AppNHL2007.instance == null || !AppNHL2007.instance.running
                    || !AppNHL2007.instance.canvas.isShown()) && System.currentTimeMillis() < end)
                Thread.sleep(20);
            app = AppNHL2007.instance;
            // Holds the game thread, so frames advance only through step().
            GameCanvas.paused = true;
            // Gives the game thread time to see the pause.
            Thread.sleep(200);
        }
        return app;
    }

    // Ends the MIDlet as the platform does (destroyApp) and starts a new instance in the same JVM,
    // whose RecordStores stay: a restart of the application. Call passSplash() next.
    protected static synchronized AppNHL2007 restart() throws Exception
    {
        app.destroyApp(true);
        // The old game thread wakes from its 50 ms sleep once more before it sees running false.
        Thread.sleep(200);
        // A new class load gives the soft-key codes their initial values (the GameCanvas
        // constructor swaps them once, for AppNHL2007.flipped).
        GameCanvas.leftSoftKey = -6;
        GameCanvas.altLeftSoftKey = 6;
        GameCanvas.rightSoftKey = -7;
        GameCanvas.altRightSoftKey = 7;
        // A new instance in the same JVM. The record stores stay as they were.
        app = new AppNHL2007();
        app.startApp();
        long end = System.currentTimeMillis() + 30000;
        while (!app.canvas.isShown() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        // Must come after the canvas is shown, since showNotify clears it.
        GameCanvas.paused = true; // showNotify un-pauses the new game thread; the test steps it
        Thread.sleep(200);
        return app;
    }

    // Runs the app through the splash to its first screen.
    protected static void passSplash()
    {
        // Up to 200 frames while the splash timer runs or no screen is up.
        for (int i = 0; i < 200 && (app.splashTimer != 0 || top() == null); i++)
            step(1);
        // Four more frames let the first screen finish coming in.
        step(4);
    }

    // The screen on top of the stack, the one that takes the keys.
    protected static WidgetPanel top()
    {
        // The last element of activeEntities is the top screen.
        return app.activeEntities.size == 0 ? null : (WidgetPanel) app.activeEntities.last();
    }

    protected static void step(int frames)
    {
        // One off-screen image for the whole call, sized to the app's screen.
        Image image = Image.createImage(app.screenWidth, app.screenHeight);
        for (int i = 0; i < frames; i++)
        {
            // Every frame is a tick of 50 followed by a paint, the order the game loop uses.
            app.tick(50);
            app.canvas.paint(image.getGraphics());
        }
    }

    protected static void press(int keyCode)
    {
        // Held for one frame, then two frames after release to let the screen react.
        app.canvas.keyPressed(keyCode);
        step(1);
        app.canvas.keyReleased(keyCode);
        step(2);
    }

    protected static int action(int gameAction)
    {
        // Asks the canvas, so the code follows the emulator's key mapping.
        return app.canvas.getKeyCode(gameAction);
    }

    protected static void fire()
    {
        press(action(Canvas.FIRE));
    }

    // Presses Back and lets the screen underneath come up.
    protected static void back()
    {
        press(BACK);
        step(4);
    }

    // Moves the selection of the menu or dialog on top to the entry whose action (anchorY; a
    // dialog item's value) is code and presses Fire.
    protected static void choose(int code)
    {
        // Moves only Down, at most 20 times. If the code is not reached, the assertion fails.
        for (int i = 0; i < 20 && ((Level) top()).selected.anchorY != code; i++)
            press(action(Canvas.DOWN));
        assertEquals(code, ((Level) top()).selected.anchorY);
        fire();
    }

    // choose(code), then steps while the next screen loads.
    protected static void chooseAndLoad(int code)
    {
        choose(code);
        step(6);
    }

    // Steps until the top screen is of this class and nothing is loading, queued or removed;
    // returns that screen.
    protected static <T> T settle(Class<T> c)
    {
        step(3);
        // At most 3000 frames. Then three more, so the screen that just arrived finishes its
        // entry.
        for (int i = 0; i < 3000 && !(c.isInstance(top()) && app.currentEntity == null
                && app.pendingEntities.size == 0 && app.removedEntities.size == 0); i++)
            step(1);
        step(3);
        assertTrue("expected " + c.getName() + " on top, not " + top(), c.isInstance(top()));
        return c.cast(top());
    }

    // settle(DialogPanel.class), and the dialog on top shows text id.
    protected static void settleDialog(int id)
    {
        settle(DialogPanel.class);
        assertEquals(id, ((DialogPanel) top()).defaultTextId);
    }

    // The child of the panel with this anchorX, or null.
    protected static GameObject child(WidgetPanel panel, int anchorX)
    {
        for (int i = 0; i < panel.children.size; i++)
        {
            GameObject o = (GameObject) panel.children.elements[i];
            if (o != null && o.anchorX == anchorX)
                return o;
        }
        return null;
    }

    // The child of the top screen with this anchorX, or null.
    protected static GameObject child(int anchorX)
    {
        return child(top(), anchorX);
    }

    // The trimmed text of a TextArea; "" when it has none.
    protected static String text(GameObject o)
    {
        TextArea t = (TextArea) o;
        // trim removes padding, such as the spaces in the About version.
        return t.text == null ? "" : new String(t.text, 0, t.textLength).trim();
    }

    // The text of a TextArea as it is, untrimmed.
    protected static String rawText(GameObject o)
    {
        TextArea t = (TextArea) o;
        // Unlike text(), a null text array throws here.
        return new String(t.text, 0, t.textLength);
    }

    // The value text of option slot k on the top OptionsScreen (it keeps the value in anchorX).
    protected static String value(int k) throws Exception
    {
        // optionSprites is private and is read by reflection, so a rename breaks this.
        java.lang.reflect.Field f = OptionsScreen.class.getDeclaredField("optionSprites");
        f.setAccessible(true);
        return text(((TextArea[]) f.get(top()))[k]);
    }

    // Record id of the record store name.
    protected static byte[] record(String name, int id) throws Exception
    {
        // With false, a missing store throws instead of being created. Record ids start at 1.
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(id);
        store.closeRecordStore();
        return data;
    }

    // The number of records in the record store name.
    protected static int recordCount(String name) throws Exception
    {
        RecordStore store = RecordStore.openRecordStore(name, false);
        int count = store.getNumRecords();
        store.closeRecordStore();
        return count;
    }

    // Steps until the match and its HUD are loaded, the HUD (TickerStrip) on top; returns the match.
    protected static Game matchLoaded()
    {
        step(3);
        // Up to 300 frames, until nothing is loading or queued.
        for (int i = 0; i < 300 && (app.currentEntity != null || !app.pendingEntities.isEmpty()); i++)
            step(1);
        assertTrue(top() instanceof TickerStrip);
        return app.currentMatch;
    }

    // Steps until live play (after the faceoff).
    protected static void live(Game game)
    {
        // Up to 600 frames to reach phase 32.
        for (int i = 0; i < 600 && game.phase != 32; i++)
            step(1);
        assertEquals(32, game.phase);
    }

    // A goal for the team: the puck leaves the carrier's stick (Player2.releasePuck, as in a
    // shot) just in front of the net the team attacks, heading in, with that net's goalie
    // stepped aside. Returns once the goal is in (celebration, phase 4096).
    protected static void scoreFor(Game game, Coach team)
    {
        live(game);
        if (game.puckCarrier == null)
            game.onPlayerSelected(team.players[1] == game.lastShooter ? team.players[2] : team.players[1]);
        shootIn(game, team);
        for (int i = 0; i < 10 && game.phase != 4096; i++)
            step(1);
        assertEquals(4096, game.phase);
    }

    private static void shootIn(Game game, Coach team)
    {
        // With flag 0x40 set, the release is at y 58 moving -200. Otherwise it is at 358 moving
        // +200, all shifted by 12.
        boolean up = (team.flags & 0x40) != 0;
        Player2 goalie = team.opponent.players[5];
        // The opposing goalie, players[5], moves 60 units aside.
        goalie.setPosition(goalie.posX + (60 << 12), goalie.posY, 0);
        game.puckCarrier.releasePuck(100 << 12, (up ? 58 : 358) << 12, 0, 0, (up ? -200 : 200) << 12, 0);
    }

    // Plays the match on to its final box score (returned), each period's clock run out at its
    // first frame of live play, the intermission box scores closed on the way.
    protected static ComparisonPanel playOut(Game game)
    {
        return playOut(game, null);
    }

    // The same, and in each shootout attempt of the given team its shooter puts the puck in at
    // the attempt's first frame, as scoreFor does.
    protected static ComparisonPanel playOut(Game game, Coach shooters)
    {
        // At most 20000 frames.
        for (int i = 0; i < 20000 && !(game.gameOver && top() instanceof ComparisonPanel); i++)
        {
            // Zeroing the clock on every live frame ends each period at its first live frame.
            if (game.phase == 32)
                game.periodClock = 0;
            // In a shootout (phase 65536), the carrier being activeEvent marks the attempt's
            // shooter.
            if (game.phase == 65536 && game.puckCarrier == game.activeEvent && game.activeEvent.team == shooters)
                shootIn(game, shooters);
            step(1);
            // Intermission box scores are closed with Fire. The final one, after gameOver, stays
            // up.
            if (!game.gameOver && top() instanceof ComparisonPanel)
            {
                step(2);
                fire();
            }
        }
        step(2);
        assertTrue(game.gameOver);
        return (ComparisonPanel) top();
    }
}
