/*
 * Drives the team screens by keys from the main menu: a carousel that cycles through the 30 teams,
 * the roster it opens, the player card, and the exhibition picker's two-team dialog. Each test
 * checks what is drawn against the roster resource file 28, read directly by player(). It also
 * checks screen pixels rendered into an offscreen image and the dialog's own labels and values.
 * The @Before method brings every test to the main menu first. openFromMainMenu moves the menu
 * cursor to the item whose anchorY equals the wanted action, then waits for the carousel to open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Teams: the team carousels, the roster browser and the player card, driven by keys from the main
// menu.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TeamsTest extends MidletHarness
{
    /**
     * Compared with pixel(), which drops the alpha byte, so only the 24 RGB bits must match.
     */
    static final int RED = 0xFF0000;

    @Before
    public void toMainMenu() throws Exception
    {
        boot();
        // The splash and the first-start language menu are passed only when boot leaves no entity
        // on top; otherwise the main menu must already be showing.
        if (app.topEntity() == null)
        {
            passSplash();
            press(SELECT); // first start: the language menu, language 1
            settle(MenuSprite.class);
        }
        assertEquals(737283, ((MenuSprite) app.topEntity()).levelId);
    }

    @Test
    public void a_carouselGoesThroughTheTeamsAndOpensTheRoster() throws Exception
    {
        PageCarousel carousel = openFromMainMenu(3, 1400836);
        // Thirty DOWN presses show T01 to T30 in turn, and one more wraps back to T01. UP from
        // there goes to T30, team index 29.
        for (int t = 1; t <= 30; t++)
        {
            assertEquals(String.format("T%02d", t), text(child(carousel, 10)));
            press(action(Canvas.DOWN));
        }
        assertEquals("T01", text(child(carousel, 10))); // wraps after the 30 teams
        press(action(Canvas.UP));
        assertEquals("T30", text(child(carousel, 10)));
        assertEquals(RED, pixelRight(child(carousel, 11))); // rating bar of the first panel

        press(SELECT);
        RosterScreen roster = settle(RosterScreen.class);
        assertEquals("T30", text(child(roster, 10)));
        assertRowsAreTeamPlayers(roster, 29);

        press(BACK);
        assertEquals("T30", text(child(settle(PageCarousel.class), 10))); // back on the chosen team
        press(BACK);
        settle(MenuSprite.class);
    }

    @Test
    public void b_rosterSelectShowsThePlayerCard() throws Exception
    {
        PageCarousel carousel = openFromMainMenu(3, 1400836);
        while (!"T05".equals(text(child(carousel, 10))))
            press(action(Canvas.DOWN));
        press(SELECT);
        RosterScreen roster = settle(RosterScreen.class);
        // Two DOWN presses select row 2, whose number, name and position cells are children 23, 33
        // and 53.
        press(action(Canvas.DOWN));
        press(action(Canvas.DOWN));
        String number = text(child(roster, 23)), name = text(child(roster, 33)), position = text(child(roster, 53));

        press(SELECT);
        Level card = (Level) field(roster, "statsPanel");
        assertEquals(name, text(child(card, 20)));
        assertEquals(number, text(child(card, 50)));
        assertEquals(position, text(child(card, 51)));
        // T05 is team index 4 in file 28. The position text is string 75 plus the stored position
        // code.
        String[] player = player(4, name);
        assertEquals(player[0], number);
        assertEquals(AppNHL2007.loadString(75 + Integer.parseInt(player[1])), position);
        assertEquals(AppNHL2007.loadString(67), text(child(card, 31)));
        assertEquals(RED, pixelLeft(child(card, 41)));

        press(BACK); // closes the card
        assertTrue(app.topEntity() == roster);
        press(BACK);
        press(BACK);
        settle(MenuSprite.class);
    }

    @Test
    public void c_exhibitionPickerAsksWhichOfTheTwoTeamsToPlay() throws Exception
    {
        PageCarousel carousel = openFromMainMenu(1, 2138117);
        press('0'); // a random pair
        String left = text(child(carousel, 10)), right = text(child(carousel, 20));
        assertTrue(left.matches("T\\d\\d") && right.matches("T\\d\\d"));
        assertNotEquals(left, right);
        press(action(Canvas.LEFT)); // the left panel (the right one has the focus after loading)
        press(action(Canvas.DOWN)); // the left panel's team
        assertNotEquals(left, text(child(carousel, 10)));
        assertEquals(right, text(child(carousel, 20)));
        left = text(child(carousel, 10));
        press(action(Canvas.RIGHT));
        press(action(Canvas.UP)); // now the right panel's team
        assertEquals(left, text(child(carousel, 10)));
        assertNotEquals(right, text(child(carousel, 20)));
        right = text(child(carousel, 20));

        press(SELECT);
        DialogPanel dialog = settle(DialogPanel.class);
        assertEquals(367, dialog.defaultTextId);
        assertEquals("Play as " + right, label(dialog, 0)); // value 1: startMatch(right, left, true)
        assertEquals(1, dialog.itemValues[0]);
        assertEquals("Play as " + left, label(dialog, 1));
        assertEquals(0, dialog.itemValues[1]);

        press(BACK); // cancels the dialog
        assertTrue(settle(PageCarousel.class) == carousel);
        press(BACK);
        settle(MenuSprite.class);
    }

    // ---------------------------------------------------------------------------------------------

    static PageCarousel openFromMainMenu(int action, int levelId)
    {
        MenuSprite menu = (MenuSprite) app.topEntity();
        // Menu items carry their action number in anchorY. DOWN is pressed until the selected item
        // carries the wanted one.
        while (menu.selected.anchorY != action)
            press(action(Canvas.DOWN));
        press(SELECT);
        PageCarousel carousel = settle(PageCarousel.class);
        assertEquals(levelId, carousel.levelId);
        return carousel;
    }

    static void press(char key)
    {
        // The char is widened to its code, so '0' is sent as 48.
        press((int) key);
    }

    // A dialog item's label as drawn: TextArea.setText(String) stops at the first 0 byte.
    static String label(DialogPanel dialog, int item)
    {
        String s = (String) dialog.labels[item];
        // indexOf(0) searches for the NUL character, and only the text before it is kept.
        return s.indexOf(0) < 0 ? s : s.substring(0, s.indexOf(0));
    }

    static Object field(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // Colour of the screen pixel a few pixels inside the left or right end of a bar sprite.
    static int pixelLeft(GameObject bar)
    {
        // Bounds and posY are 12-bit fixed point, so >> 12 gives pixels: bounds[0] of 40960 is x
        // 10, read at x 13.
        return pixel((bar.bounds[0] >> 12) + 3, bar.posY >> 12);
    }

    static int pixelRight(GameObject bar)
    {
        return pixel((bar.bounds[2] >> 12) - 4, bar.posY >> 12);
    }

    static int pixel(int x, int y)
    {
        // Each call paints the whole canvas into a new image the size of the screen and reads one
        // pixel from it.
        Image image = Image.createImage(app.screenWidth, app.screenHeight);
        app.canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    // The nine rows show the number, name and position of nine different players of the team, as
    // stored in roster file 28.
    static void assertRowsAreTeamPlayers(RosterScreen roster, int team) throws Exception
    {
        List<String> seen = new ArrayList<String>();
        for (int r = 0; r < 9; r++)
        {
            String name = text(child(roster, 31 + r));
            String[] player = player(team, name);
            assertEquals(player[0], text(child(roster, 21 + r)));
            assertEquals(AppNHL2007.loadString(75 + Integer.parseInt(player[1])), text(child(roster, 51 + r)));
            // Row r shows the number at child 21 + r, the name at 31 + r and the position at 51 +
            // r. A name seen in an earlier row fails the test.
            assertTrue(!seen.contains(name));
            seen.add(name);
        }
    }

    // {number, position} of the named player in the team's record of file 28 (Skeleton.load).
    static String[] player(int team, String name) throws Exception
    {
        DataInputStream in = new DataInputStream(TeamsTest.class.getResourceAsStream("/28"));
        byte[] data = new byte[in.available()];
        in.readFully(data);
        // A big-endian int at offset 4 locates a table of 4-byte big-endian offsets, one for each
        // team.
        int table = (data[4] & 0xFF) << 24 | (data[5] & 0xFF) << 16 | (data[6] & 0xFF) << 8 | (data[7] & 0xFF);
        int p = table + 4 * team;
        int pos = (data[p] & 0xFF) << 24 | (data[p + 1] & 0xFF) << 16 | (data[p + 2] & 0xFF) << 8 | (data[p + 3] & 0xFF);
        // A team's data opens with a player count byte. In each player entry, bytes 2 and 3 are
        // the number and the position code, and a length-prefixed name starts 10 bytes in.
        int count = data[pos++];
        for (int j = 0; j < count; j++)
        {
            int number = data[pos + 2], position = data[pos + 3];
            pos += 10;
            String n = new String(data, pos + 1, data[pos]);
            pos += data[pos] + 1;
            if (n.equals(name))
                return new String[] {String.valueOf(number), String.valueOf(position)};
        }
        // Reached when no player of the team has that name.
        throw new AssertionError(name + " is not a player of team " + team);
    }
}
