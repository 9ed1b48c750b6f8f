import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends MidletHarness
{
    @Test
    public void splashEndsOnTheLanguageMenu() throws Exception
    {
        boot();
        passSplash();
        assertEquals(4, app.currentPhase);
        assertTrue(top() instanceof MenuSprite);
        MenuSprite menu = (MenuSprite) top();
        assertEquals(540768, menu.levelId);
        TextArea first = (TextArea) menu.objects.elementAt(0);
        assertEquals("English", new String(first.text, 0, first.textLength).trim());

        // an entity added again while on the stack stays its top, counted once
        app.addEntity(menu);
        assertEquals(app.activeEntities.size, app.activeCount);
        assertSame(menu, app.topEntity());
        step(2);
        assertSame(menu, top());
    }
}
