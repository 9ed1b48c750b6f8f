import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Runs the real MIDlet headless in MicroEmulator inside the test JVM (the test's own class
// loader, so tests read the app's fields) and steps it by hand: the game thread is held paused
// and each step is one tick(50) plus one paint into an off-screen image.
public abstract class MidletHarness
{
    public static final int SELECT = -6; // physical left soft key, 524288 with flipped soft keys
    public static final int BACK = -7;   // physical right soft key, 262144

    protected static AppNHL2007 app;

    protected static synchronized AppNHL2007 boot() throws Exception
    {
        if (app == null)
        {
            System.setProperty("java.awt.headless", "true");
            Thread thread = new Thread(new Runnable()
            {
                public void run()
                {
                    Headless.main(new String[] {"--usesystemclassloader", "AppNHL2007"});
                }
            });
            thread.setDaemon(true);
            thread.start();
            long end = System.currentTimeMillis() + 30000;
            while ((AppNHL2007.instance == null || !AppNHL2007.instance.running
                    || !AppNHL2007.instance.canvas.isShown()) && System.currentTimeMillis() < end)
                Thread.sleep(20);
            app = AppNHL2007.instance;
            GameCanvas.paused = true;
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
        app = new AppNHL2007();
        app.startApp();
        long end = System.currentTimeMillis() + 30000;
        while (!app.canvas.isShown() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        GameCanvas.paused = true; // showNotify un-pauses the new game thread; the test steps it
        Thread.sleep(200);
        return app;
    }

    // Runs the app through the splash to its first screen.
    protected static void passSplash()
    {
        for (int i = 0; i < 200 && (app.splashTimer != 0 || top() == null); i++)
            step(1);
        step(4);
    }

    // The screen on top of the stack, the one that takes the keys.
    protected static WidgetPanel top()
    {
        return app.activeEntities.size == 0 ? null : (WidgetPanel) app.activeEntities.last();
    }

    protected static void step(int frames)
    {
        Image image = Image.createImage(app.screenWidth, app.screenHeight);
        for (int i = 0; i < frames; i++)
        {
            app.tick(50);
            app.canvas.paint(image.getGraphics());
        }
    }

    protected static void press(int keyCode)
    {
        app.canvas.keyPressed(keyCode);
        step(1);
        app.canvas.keyReleased(keyCode);
        step(2);
    }

    protected static int action(int gameAction)
    {
        return app.canvas.getKeyCode(gameAction);
    }

    protected static void fire()
    {
        press(action(Canvas.FIRE));
    }
}
