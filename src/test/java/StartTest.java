/*
 * Checks that a freshly booted app comes off the splash onto the language menu with "English"
 * first, that adding an entity already on the stack leaves it on top and not counted twice, and
 * that the controls page from the sub-menu has nothing to select in either direction.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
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
        // Only the first textLength bytes of the item's text are decoded, and the padding is
        // trimmed.
        assertEquals("English", new String(first.text, 0, first.textLength).trim());

        // an entity added again while on the stack stays its top, counted once
        app.addEntity(menu);
        assertEquals(app.activeEntities.size, app.activeCount);
        assertSame(menu, app.topEntity());
        // Two frames after the second add, the same menu must still be on top.
        step(2);
        assertSame(menu, top());
    }

    @Test
    public void theControlsPageHasNothingToSelect() throws Exception
    {
        boot();
        passSplash();
        fire(); // English
        settle(MenuSprite.class);
        choose(5); // the sub-menu
        settle(MenuSprite.class);
        choose(1); // the controls page: a plain Level whose records have no sort key
        Level page = settle(Level.class);
        assertEquals(1179730, page.levelId);
        assertNull(page.nextSelectable());
        assertNull(page.previousSelectable());
    }
}
