import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends MidletHarness
{
    @Test
    public void splashEndsOnTheLanguageMenu() throws Exception
    {
        boot();
        passSplash();
        assertEquals(0, app.splashTimer);
        assertTrue(app.currentEntity instanceof MenuSprite);
        assertEquals(540768, ((MenuSprite) app.currentEntity).levelId);
    }
}
