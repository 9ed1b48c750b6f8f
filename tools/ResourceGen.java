import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the resource files of the MIDlet (file names are bare decimal numbers) into the folder
 * given as the only argument:
 *
 *   cd /work/main && java tools/ResourceGen.java src/main/resources
 *
 * Plain Java SE, no dependencies. Every byte layout follows the loaders in src/main/java:
 *   - resource id = (declared size << 12) | file name; a file must not exceed its declared size
 *     (AppNHL2007.openResource / getResourceSize);
 *   - sprites and fonts: a PNG stream with an mANM chunk before the first IDAT, one IDAT per
 *     image, read by AnimatedSprite.start / loadFromBytes / buildFrameImage;
 *   - text tables: 3 unused bytes, then u16 BE absolute offsets, entry k = [word k, word k+1)
 *     (AppNHL2007.loadResourceEntry);
 *   - layouts: an 18-byte header and 18-byte records (Level.start).
 * The program checks the rules it relies on and stops with an error when one is broken.
 */
public class ResourceGen {

    // =============================================================================================
    // 1. FONT: glyph pictures. '#' = ink, '.' = background. Each bank lists its characters in the
    //    first string; every following string is one pixel row with one token per character
    //    (tokens separated by a space). Rows 0-6 stand above the baseline, rows 7-8 are
    //    descenders; missing rows are blank. The glyph width is the token width.
    // =============================================================================================

    static final String[][] FONT_BANKS = {
        { "0123456789",
          ".###. ..#.. .###. .###. ...#. ##### ..##. ##### .###. .###.",
          "#...# .##.. #...# #...# ..##. #.... .#... ....# #...# #...#",
          "#..## ..#.. ....# ....# .#.#. ####. #.... ...#. #...# #...#",
          "#.#.# ..#.. ...#. ..##. #..#. ....# ####. ..#.. .###. .####",
          "##..# ..#.. ..#.. ....# ##### ....# #...# .#... #...# ....#",
          "#...# ..#.. .#... #...# ...#. #...# #...# .#... #...# ...#.",
          ".###. .###. ##### .###. ...#. .###. .###. .#... .###. .##..",
        },
        { "ABCDEFGHIJKLM",
          ".###. ####. .###. ####. ##### ##### .###. #...# ### ..### #...# #.... #...#",
          "#...# #...# #...# #...# #.... #.... #...# #...# .#. ...#. #..#. #.... ##.##",
          "#...# #...# #.... #...# #.... #.... #.... #...# .#. ...#. #.#.. #.... #.#.#",
          "##### ####. #.... #...# ####. ####. #.### ##### .#. ...#. ##... #.... #.#.#",
          "#...# #...# #.... #...# #.... #.... #...# #...# .#. #..#. #.#.. #.... #...#",
          "#...# #...# #...# #...# #.... #.... #...# #...# .#. #..#. #..#. #.... #...#",
          "#...# ####. .###. ####. ##### #.... .#### #...# ### .##.. #...# ##### #...#",
        },
        { "NOPQRSTUVWXYZ",
          "#...# .###. ####. .###. ####. .###. ##### #...# #...# #...# #...# #...# #####",
          "##..# #...# #...# #...# #...# #...# ..#.. #...# #...# #...# #...# #...# ....#",
          "#.#.# #...# #...# #...# #...# #.... ..#.. #...# #...# #...# .#.#. .#.#. ...#.",
          "#..## #...# ####. #...# ####. .###. ..#.. #...# #...# #.#.# ..#.. ..#.. ..#..",
          "#...# #...# #.... #.#.# #.#.. ....# ..#.. #...# #...# #.#.# .#.#. ..#.. .#...",
          "#...# #...# #.... #..#. #..#. #...# ..#.. #...# .#.#. ##.## #...# ..#.. #....",
          "#...# .###. #.... .##.# #...# .###. ..#.. .###. ..#.. #...# #...# ..#.. #####",
        },
        { "abcdefghijklm",
          "..... #.... ..... ....# ..... ..## ..... #.... .#. ..# #... ##. .....",
          "..... #.... ..... ....# ..... .#.. ..... #.... ... ... #... .#. .....",
          ".###. ####. .###. .#### .###. #### .#### ####. ##. .## #..# .#. ##.#.",
          "....# #...# #.... #...# #...# .#.. #...# #...# .#. ..# #.#. .#. #.#.#",
          ".#### #...# #.... #...# ##### .#.. #...# #...# .#. ..# ##.. .#. #.#.#",
          "#...# #...# #...# #...# #.... .#.. #...# #...# .#. ..# #.#. .#. #.#.#",
          ".#### ####. .###. .#### .###. .#.. .#### #...# ### ..# #..# ### #.#.#",
          "..... ..... ..... ..... ..... .... ....# ..... ... #.# .... ... .....",
          "..... ..... ..... ..... ..... .... .###. ..... ... .#. .... ... .....",
        },
        { "nopqrstuvwxyz",
          "..... ..... ..... ..... .... ..... .#.. ..... ..... ..... ..... ..... .....",
          "..... ..... ..... ..... .... ..... .#.. ..... ..... ..... ..... ..... .....",
          "#.##. .###. ####. .#### #.## .#### #### #...# #...# #...# #...# #...# #####",
          "##..# #...# #...# #...# ##.. #.... .#.. #...# #...# #...# .#.#. #...# ...#.",
          "#...# #...# #...# #...# #... .###. .#.. #...# #...# #.#.# ..#.. #...# ..#..",
          "#...# #...# #...# #...# #... ....# .#.. #..## .#.#. #.#.# .#.#. #...# .#...",
          "#...# .###. ####. .#### #... ####. ..## .##.# ..#.. .#.#. #...# .#### #####",
          "..... ..... #.... ....# .... ..... .... ..... ..... ..... ..... ....# .....",
          "..... ..... #.... ....# .... ..... .... ..... ..... ..... ..... .###. .....",
        },
        { "!\"#$%&'()*+,-./",
          "# #.# .#.#. ..#.. ##..# .##.. # ..# #.. ..... ..... .. .... . ....#",
          "# #.# .#.#. .#### ##..# #..#. # .#. .#. ..#.. ..#.. .. .... . ....#",
          "# ... ##### #.#.. ...#. #.#.. . #.. ..# #.#.# ..#.. .. .... . ...#.",
          "# ... .#.#. .###. ..#.. .#... . #.. ..# .###. ##### .. #### . ..#..",
          "# ... ##### ..#.# .#... #.#.# . #.. ..# #.#.# ..#.. .. .... . .#...",
          ". ... .#.#. ####. #..## #..#. . .#. .#. ..#.. ..#.. .# .... . #....",
          "# ... .#.#. ..#.. #..## .##.# . ..# #.. ..... ..... .# .... # #....",
          ". ... ..... ..... ..... ..... . ... ... ..... ..... #. .... . .....",
        },
        { ":;<=>?@[\\]^_`{|}~",
          ". .. ...# .... #... .###. .###. ### #.... ### ..#.. ..... #. ..# # #.. .....",
          ". .. ..#. .... .#.. #...# #...# #.. #.... ..# .#.#. ..... .# .#. # .#. .....",
          "# .# .#.. #### ..#. ....# #.### #.. .#... ..# #...# ..... .. .#. # .#. .##.#",
          ". .. #... .... ...# ...#. #.#.# #.. ..#.. ..# ..... ..... .. #.. # ..# #.##.",
          ". .. .#.. #### ..#. ..#.. #.### #.. ...#. ..# ..... ..... .. .#. # .#. .....",
          "# .# ..#. .... .#.. ..... #.... #.. ....# ..# ..... ..... .. .#. # .#. .....",
          ". #. ...# .... #... ..#.. .###. ### ....# ### ..... ..... .. ..# # #.. .....",
          ". .. .... .... .... ..... ..... ... ..... ... ..... ##### .. ... . ... .....",
        },
    };

    static final int GLYPH_ROWS = 9;          // 7 above the baseline + 2 descender rows
    static final int SPACE_GLYPH_WIDTH = 3;    // piece 32: the shared blank image

    // Font files: id, scale, ink colour, letter spacing (mANM originX), space advance (originY).
    // Text is drawn on black screens (Level.draw fills with colour 0) and on the dark dialog panel
    // (AppNHL2007.drawPanel, inner colour 0x0F0F0F), so the ink is light.
    static final int FONT_SMALL_ID = 29552662;    // file 22, AppNHL2007.arenaResourceId
    static final int FONT_TITLE_ID = 64606231;    // file 23, AppNHL2007.indicatorResourceId
    static final int INK_SMALL = 0xFFFFFF;        // white
    static final int INK_TITLE = 0xFFD040;        // light gold
    static final int TITLE_SCALE = 2;             // font 23 = font 22 glyphs drawn 2x

    // =============================================================================================
    // 2. TEXT TABLE (files 99, 100, 101). ASCII only. '|' forces a line break, '%' + one letter is
    //    a token replaced by the code, %VERSION% (entry 153) is replaced by the MIDlet version.
    //    Entries 400 and up are labels used only by the layouts below.
    // =============================================================================================

    static final Object[][] TEXTS = {
        // digits for TextArea.setNumber with flag 0x40
        { 3, "0" }, { 4, "1" }, { 5, "2" }, { 6, "3" }, { 7, "4" },
        { 8, "5" }, { 9, "6" }, { 10, "7" }, { 11, "8" }, { 12, "9" },
        // line names (LineupScreen2 rows, PlayerSelectScreen modes 0-2)
        { 40, "Line 1" }, { 41, "Line 2" }, { 42, "Line 3" },
        // stats table: skater columns (50 = title and dialog 133 item)
        { 50, "Skaters" }, { 51, "Team" }, { 52, "G" }, { 53, "PPG" }, { 54, "SHG" },
        { 55, "A" }, { 56, "GWG" }, { 57, "S" }, { 58, "S%" }, { 59, "FO%" }, { 60, "PIM" },
        // goalie columns (61 = title and dialog 133 item)
        { 61, "Goalies" }, { 62, "GA" }, { 63, "SA" }, { 64, "SV%" },
        { 65, "Final" },
        // player card ratings (67-74 skater, 75 goalie)
        { 67, "Skating" }, { 68, "Shooting" }, { 69, "Passing" }, { 70, "Checking" },
        { 71, "Puck control" }, { 72, "Defense" }, { 73, "Strength" }, { 74, "Endurance" },
        { 75, "Goaltending" },
        // positions 1..6
        { 76, "C" }, { 77, "LW" }, { 78, "RW" }, { 79, "LD" }, { 80, "RD" }, { 81, "G" },
        // team stats rows (CompareScreen 81+i)
        { 82, "Goals" }, { 83, "Hits" }, { 84, "Penalty min" }, { 85, "Shots" },
        { 86, "Faceoffs won" }, { 87, "Power play %" },
        // season hub, main mode (title 163)
        { 88, "Play next game" }, { 89, "Sim to next game" }, { 90, "Schedule" }, { 91, "League" },
        { 141, "Strategy" }, { 206, "All-Star game" }, { 372, "All-Star votes" }, { 220, "Awards" },
        { 163, "Season" },
        // season hub, league mode (title 91)
        { 93, "Standings" }, { 94, "Team stats" }, { 95, "Player stats" }, { 96, "Playoffs" },
        { 240, "Back" },
        // divisions (team byte "period" 0..5) and conferences (109: divisions 0-2, 110: 3-5)
        { 102, "Division 1" }, { 103, "Division 2" }, { 104, "Division 3" },
        { 105, "Division 4" }, { 106, "Division 5" }, { 107, "Division 6" }, { 108, "All-Stars" },
        { 109, "East Conference" }, { 110, "West Conference" },
        // dialogs (title = text id) and their items
        { 118, "Simulate games up to this day?" },
        { 128, "OT" },
        { 131, "Paused" },
        { 133, "Player stats" },
        { 134, "Back" }, { 135, "Exit" }, { 168, "Select" },
        { 143, "Yes" }, { 144, "No" }, { 145, "OK" },
        { 146, "Resume the saved exhibition game?" },
        { 147, "Continue the saved season?" },
        { 148, "Quit the game?" },
        { 219, "Reset all lines to the default?" },
        { 232, "Some slots are empty. Leave without saving?" },
        { 287, "The All-Star game is not available yet." },
        { 288, "The regular season is over. %s" },
        { 289, "Your team made the playoffs!" },
        { 290, "Your team missed the playoffs." },
        { 291, "Your team is out of the playoffs." },
        { 300, "%s wins the championship!" },
        { 313, "Stop simulating?" },
        { 337, "Creating season..." },
        { 339, "Simulation paused." },
        { 340, "Sim 7 more days" }, { 341, "Main menu" },
        { 346, "Start a new season? The saved season will be lost." },
        { 347, "Play the All-Star game now?" },
        { 348, "The All-Star game is ready." },
        { 349, "All-Star break. Stop the simulation here?" },
        { 367, "Which team do you control?" },
        { 368, "Play as %s" }, { 369, "Play as %s" },
        { 371, "No player from your team made the All-Star team." },
        { 377, "Please wait..." },
        // help pages (ScrollIndicator body / title)
        { 188, "How to play" },
        { 314, "Exhibition plays one game between two teams you pick. Season takes one team"
             + " through a schedule and the playoffs.||In the team picker, Up/Down changes the"
             + " team, Left/Right changes the side and 0 picks two teams at random.||In a season,"
             + " play or simulate the next game from the season menu and follow the standings"
             + " and the schedule." },
        { 149, "Rules" },
        { 315, "Score more goals than the other team. Period length, shootout, penalties and"
             + " offside are set in Options > Rules. Season length, playoff series, line changes"
             + " and fatigue are set in Options > Play options." },
        { 151, "About" },
        { 153, "Hockey|Version %VERSION%||A hockey game for mobile phones.||Up/Down scrolls this"
             + " page, Back closes it." },
        { 155, "Tips" },
        { 154, "Change lines before your skaters get tired. Set the team strategy and the lines"
             + " from the season menu. Check the calendar to see the next games." },
        // option values: text = base + value (OptionsScreen.refreshLabels)
        { 156, "Off" }, { 157, "On" },
        { 158, "Easy" }, { 159, "Normal" }, { 160, "Hard" },
        { 192, "2 min" }, { 193, "5 min" }, { 194, "10 min" }, { 195, "20 min" },
        { 196, "22 games" }, { 197, "36 games" }, { 198, "82 games" },
        { 199, "Best of 3" }, { 200, "Best of 5" }, { 201, "Best of 7" },
        { 202, "Off" }, { 203, "Auto" }, { 204, "Manual" },
        { 209, "Balanced" }, { 210, "Offensive" }, { 211, "Defensive" },
        // box score
        { 207, "Result" },
        // line editor titles (214 + type; 216/217 also PlayerSelectScreen modes 3/4)
        { 214, "Forward lines" }, { 215, "Defense pairs" }, { 216, "Power play" },
        { 217, "Penalty kill" },
        // awards (221 + row, row 10 = 365)
        { 221, "Top scorer" }, { 222, "Best forward" }, { 223, "MVP" },
        { 224, "Best defenseman" }, { 225, "Most goals" }, { 226, "Best newcomer" },
        { 227, "Best goalie" }, { 228, "1st place team" }, { 229, "2nd place team" },
        { 230, "3rd place team" }, { 365, "Top rated player" },
        // misc
        { 258, "Player" },
        { 268, "SO" },
        { 276, "Record %s-%s-%s-%s" },
        { 277, "%s-%s-%s-%s" },
        { 282, ":" }, { 283, "0%s" },
        { 292, "Simulating game" }, { 293, "vs" },
        { 302, "Series %s-%s" },
        { 305, "Simulating..." },
        { 309, ":" }, { 310, "." },
        { 335, "East All-Stars" }, { 336, "West All-Stars" },
        { 350, "All-Star" },
        { 351, "Shootout" },
        { 352, "End of period %s" },
        { 353, "PTS" },
        { 354, "L1" }, { 355, "L2" }, { 356, "L3" },
        { 361, "Extra" },

        // ---- labels used only by the layouts of section 4 ----
        { 400, "Language" },
        { 401, "English" }, { 402, "English (2)" }, { 403, "English (3)" },
        { 404, "Main Menu" },
        { 405, "Exhibition" }, { 406, "Season" }, { 407, "Teams" }, { 408, "Options" },
        { 409, "More" }, { 410, "Quit" },
        { 411, "Controls" },
        { 412, "Menus:|Up/Down or 2/8: move|Left/Right or 4/6: change|Fire or 5: select|"
             + "Soft keys: as labelled||In a game:|Arrows or 2/4/6/8: move|Fire or 5: action" },
        { 421, "Sound" }, { 422, "Vibration" },
        { 423, "Rules" }, { 424, "Play options" }, { 426, "Delete saves" },
        { 427, "Period length" }, { 428, "Shootout" }, { 429, "Penalties" }, { 430, "Offside" },
        { 431, "Difficulty" }, { 432, "Season length" }, { 433, "Playoff series" },
        { 434, "Line changes" }, { 435, "Fatigue" },
    };

    static final int TEXT_99 = 42877027;     // settings[28] 0/1
    static final int TEXT_100 = 46555236;    // settings[28] 2
    static final int TEXT_101 = 44949605;    // settings[28] 3

    // =============================================================================================
    // 3. SPRITES used by the layouts (new file names; id = (256 << 12) | name).
    //    Every sprite has at least 2 pieces so the loader takes the per-IDAT path.
    // =============================================================================================

    static final int SPR_ARROW = (256 << 12) | 200;   // ScrollIndicator arrows (anchorX 4/5)
    static final int SPR_CURSOR = (256 << 12) | 202;  // menu / dialog cursor (anchorX 100)
    static final int CURSOR_W = 168, CURSOR_H = 11, CURSOR_RGB = 0x204080;  // bar behind the item
    static final int ARROW_W = 7, ARROW_H = 3, ARROW_RGB = 0xC0C0C0;

    // Splash images (AppNHL2007 palette[0..3]): one pixel of the splash background colour.
    static final int[][] SPLASH = {
        // id         colour
        { 49778733, 0x000000 },   // file 45, phase 0
        { 17612846, 0xFFFFFF },   // file 46, phase 1
        { 8777772,  0x000000 },   // file 44, phase 2
        { 7598123,  0xA0A8D4 },   // file 43, phase 3
    };

    // =============================================================================================
    // 4. LAYOUTS (Level.start). Screen 176 x 220; the soft-key labels use the bottom 11 rows.
    //    Record: anchorX, id (sprite id for SPRITE, text id for TEXT, 0 = none), type, x, y, z,
    //    w, h, sortKey (non-zero = selectable, the action code of menus), background RGB, align.
    //    TEXT/BOX x,y = centre; SPRITE x,y = anchor.
    // =============================================================================================

    static final int SPRITE = 2, TEXT = 3, BOX = 5;
    static final int LT = 0x00, CT = 0x01, LC = 0x10, CC = 0x11, RC = 0x12;   // v<<4 | h

    static final List<Layout> LAYOUTS = new ArrayList<Layout>();

    static {
        // ---- 96: language menu, MenuSprite 540768; sortKey = language 1..3 (files 99/100/101)
        layout(540768, "language menu", 88, 110, 176, 220,
            //  anchorX  id          type    x    y   z    w    h  sort  rgb  align
            rec(1000,    400,        TEXT,   88,  14,  0, 172,  20,   0,   0,  CC),
            rec(100,     SPR_CURSOR, SPRITE, 88,  60, -1,   0,   0,   0,   0,  LT),
            rec(1,       401,        TEXT,   88,  60,  0, 140,  11,   1,   0,  CC),
            rec(2,       402,        TEXT,   88,  76,  0, 140,  11,   2,   0,  CC),
            rec(3,       403,        TEXT,   88,  92,  0, 140,  11,   3,   0,  CC));

        // ---- 3: main menu, MenuSprite 737283; anchorX = sortKey (dialog results use anchorX)
        layout(737283, "main menu", 88, 110, 176, 220,
            rec(1000,    404,        TEXT,   88,  14,  0, 172,  20,   0,   0,  CC),
            rec(100,     SPR_CURSOR, SPRITE, 88,  50, -1,   0,   0,   0,   0,  LT),
            rec(1,       405,        TEXT,   88,  50,  0, 140,  11,   1,   0,  CC),
            rec(2,       406,        TEXT,   88,  66,  0, 140,  11,   2,   0,  CC),
            rec(3,       407,        TEXT,   88,  82,  0, 140,  11,   3,   0,  CC),
            rec(4,       408,        TEXT,   88,  98,  0, 140,  11,   4,   0,  CC),
            rec(5,       409,        TEXT,   88, 114,  0, 140,  11,   5,   0,  CC),
            rec(8,       410,        TEXT,   88, 130,  0, 140,  11,   8,   0,  CC));

        // ---- 81: "more" submenu, MenuSprite 663633; 1 controls page, 2-5 help pages, 6 back
        layout(663633, "more submenu", 88, 110, 176, 220,
            rec(1000,    409,        TEXT,   88,  14,  0, 172,  20,   0,   0,  CC),
            rec(100,     SPR_CURSOR, SPRITE, 88,  50, -1,   0,   0,   0,   0,  LT),
            rec(1,       411,        TEXT,   88,  50,  0, 140,  11,   1,   0,  CC),
            rec(2,       188,        TEXT,   88,  66,  0, 140,  11,   2,   0,  CC),
            rec(3,       149,        TEXT,   88,  82,  0, 140,  11,   3,   0,  CC),
            rec(4,       151,        TEXT,   88,  98,  0, 140,  11,   4,   0,  CC),
            rec(5,       155,        TEXT,   88, 114,  0, 140,  11,   5,   0,  CC),
            rec(6,       134,        TEXT,   88, 130,  0, 140,  11,   6,   0,  CC));

        // ---- 82: controls page, plain Level 1179730 with flag 0x2000 (tall text wraps)
        layout(1179730, "controls page", 88, 110, 176, 220,
            rec(1000,    411,        TEXT,   88,  14,  0, 172,  20,   0,   0,  CC),
            rec(1,       412,        TEXT,   88, 118,  0, 168, 176,   0,   0,  LT));

        // ---- 86: ScrollIndicator 442454; body (1) must come before the arrows (4 = more above,
        //      hidden at start; 5 = more below); texts are set by the code
        layout(442454, "scroll page", 88, 110, 176, 220,
            rec(1,       0,          TEXT,   88, 117,  0, 168, 170,   0,   0,  LT),
            rec(1000,    0,          TEXT,   88,  14,  0, 172,  20,   0,   0,  CC),
            rec(4,       SPR_ARROW,  SPRITE, 88,  29,  0,   0,   0,   0,   0,  LT),
            rec(5,       SPR_ARROW,  SPRITE, 88, 205,  0,   0,   0,   0,   0,  LT));

        // ---- 85: DialogPanel 958549 (every dialog); title 50, items 1..10, cursor 100.
        //      Positions are recomputed by DialogPanel; w sets the dialog width (< 132 = 3/4
        //      screen), item h = row height, title h + 11 = title box height (4 lines fit).
        layout(958549, "dialog", 88, 110, 176, 220,
            rec(50,      0,          TEXT,   88,  60,  0, 128,  30,   0,   0,  CC),
            rec(100,     SPR_CURSOR, SPRITE, 88, 100, -1,   0,   0,   0,   0,  LT),
            rec(1,       0,          TEXT,   88, 100,  0, 128,  11,   1,   0,  CC),
            rec(2,       0,          TEXT,   88, 111,  0, 128,  11,   2,   0,  CC),
            rec(3,       0,          TEXT,   88, 122,  0, 128,  11,   3,   0,  CC),
            rec(4,       0,          TEXT,   88, 133,  0, 128,  11,   4,   0,  CC),
            rec(5,       0,          TEXT,   88, 144,  0, 128,  11,   5,   0,  CC),
            rec(6,       0,          TEXT,   88, 155,  0, 128,  11,   6,   0,  CC),
            rec(7,       0,          TEXT,   88, 166,  0, 128,  11,   7,   0,  CC),
            rec(8,       0,          TEXT,   88, 177,  0, 128,  11,   8,   0,  CC),
            rec(9,       0,          TEXT,   88, 188,  0, 128,  11,   9,   0,  CC),
            rec(10,      0,          TEXT,   88, 199,  0, 128,  11,  10,   0,  CC));

        // ---- 6: OptionsScreen 958470. Slot k: label anchorX k+1 (selectable), value anchorX
        //      1001+k (text set by the code). Actions: anchorX = sortKey 56 (file 7), 57 (file 8),
        //      59 (language menu), 72 (delete all saves). 2000 = frame box.
        layout(958470, "options", 88, 110, 176, 220,
            rec(1000,    408,        TEXT,   88,  14,  0, 172,  20,   0,   0,  CC),
            rec(2000,    0,          BOX,    88, 110,  0, 176, 220,   0,   0,  LT),
            rec(100,     SPR_CURSOR, SPRITE, 88,  48, -1,   0,   0,   0,   0,  LT),
            rec(1,       421,        TEXT,   88,  48,  0, 160,  11,   1,   0,  LC),  // slot 0 sound
            rec(1001,    0,          TEXT,  132,  48,  0,  72,  11,   0,   0,  RC),
            rec(2,       422,        TEXT,   88,  64,  0, 160,  11,   2,   0,  LC),  // slot 1 vibration
            rec(1002,    0,          TEXT,  132,  64,  0,  72,  11,   0,   0,  RC),
            rec(56,      423,        TEXT,   88,  88,  0, 160,  11,  56,   0,  LC),  // -> file 7
            rec(57,      424,        TEXT,   88, 104,  0, 160,  11,  57,   0,  LC),  // -> file 8
            rec(59,      400,        TEXT,   88, 120,  0, 160,  11,  59,   0,  LC),  // -> file 96
            rec(72,      426,        TEXT,   88, 136,  0, 160,  11,  72,   0,  LC)); // delete saves

        // ---- 7: OptionsScreen 1032199 "Rules": slots 8 (period length), 10 (shootout),
        //      11 (penalties), 13 (offside)
        layout(1032199, "options: rules", 88, 110, 176, 220,
            rec(1000,    423,        TEXT,   88,  14,  0, 172,  20,   0,   0,  CC),
            rec(2000,    0,          BOX,    88, 110,  0, 176, 220,   0,   0,  LT),
            rec(100,     SPR_CURSOR, SPRITE, 88,  48, -1,   0,   0,   0,   0,  LT),
            rec(9,       427,        TEXT,   88,  48,  0, 160,  11,   9,   0,  LC),  // slot 8
            rec(1009,    0,          TEXT,  132,  48,  0,  72,  11,   0,   0,  RC),
            rec(11,      428,        TEXT,   88,  64,  0, 160,  11,  11,   0,  LC),  // slot 10
            rec(1011,    0,          TEXT,  132,  64,  0,  72,  11,   0,   0,  RC),
            rec(12,      429,        TEXT,   88,  80,  0, 160,  11,  12,   0,  LC),  // slot 11
            rec(1012,    0,          TEXT,  132,  80,  0,  72,  11,   0,   0,  RC),
            rec(14,      430,        TEXT,   88,  96,  0, 160,  11,  14,   0,  LC),  // slot 13
            rec(1014,    0,          TEXT,  132,  96,  0,  72,  11,   0,   0,  RC));

        // ---- 8: OptionsScreen 1327112 "Play options": slots 3 (difficulty), 4 (season length),
        //      5 (playoff series), 6 (line changes), 7 (fatigue). Slot 6 = 0 disables the 5th
        //      selectable (objects[4]), which is the slot 7 label here.
        layout(1327112, "options: play", 88, 110, 176, 220,
            rec(1000,    424,        TEXT,   88,  14,  0, 172,  20,   0,   0,  CC),
            rec(2000,    0,          BOX,    88, 110,  0, 176, 220,   0,   0,  LT),
            rec(100,     SPR_CURSOR, SPRITE, 88,  48, -1,   0,   0,   0,   0,  LT),
            rec(4,       431,        TEXT,   88,  48,  0, 160,  11,   4,   0,  LC),  // slot 3
            rec(1004,    0,          TEXT,  132,  48,  0,  72,  11,   0,   0,  RC),
            rec(5,       432,        TEXT,   88,  64,  0, 160,  11,   5,   0,  LC),  // slot 4
            rec(1005,    0,          TEXT,  132,  64,  0,  72,  11,   0,   0,  RC),
            rec(6,       433,        TEXT,   88,  80,  0, 160,  11,   6,   0,  LC),  // slot 5
            rec(1006,    0,          TEXT,  132,  80,  0,  72,  11,   0,   0,  RC),
            rec(7,       434,        TEXT,   88,  96,  0, 160,  11,   7,   0,  LC),  // slot 6
            rec(1007,    0,          TEXT,  132,  96,  0,  72,  11,   0,   0,  RC),
            rec(8,       435,        TEXT,   88, 112,  0, 160,  11,   8,   0,  LC),  // slot 7
            rec(1008,    0,          TEXT,  132, 112,  0,  72,  11,   0,   0,  RC));
    }

    // =============================================================================================
    // Program
    // =============================================================================================

    static File outDir;
    static final Map<Integer, Integer> written = new TreeMap<Integer, Integer>();   // name -> bytes
    static final Map<Integer, Integer> declared = new TreeMap<Integer, Integer>();

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java tools/ResourceGen.java <output folder>");
            System.exit(2);
        }
        outDir = new File(args[0]);
        if (!outDir.isDirectory() && !outDir.mkdirs()) {
            throw new IOException("cannot create " + outDir);
        }
        Map<Integer, boolean[][]> glyphs = buildGlyphs();
        write(FONT_SMALL_ID, fontFile(glyphs, 1, INK_SMALL, 1, 3));
        write(FONT_TITLE_ID, fontFile(glyphs, TITLE_SCALE, INK_TITLE, TITLE_SCALE, 3 * TITLE_SCALE));

        byte[] text = textTable();
        write(TEXT_99, text);
        write(TEXT_100, text);
        write(TEXT_101, text);

        for (int[] s : SPLASH) {
            write(s[0], png(1, 1, 2, new byte[] { 0, (byte) (s[1] >> 16), (byte) (s[1] >> 8), (byte) s[1] }, null));
        }

        write(SPR_CURSOR, solidSprite(CURSOR_W, CURSOR_H, CURSOR_RGB, 2, false, CURSOR_W / 2, CURSOR_H / 2));
        write(SPR_ARROW, solidSprite(ARROW_W, ARROW_H, ARROW_RGB, 3, true, ARROW_W / 2, ARROW_H / 2));

        for (Layout l : LAYOUTS) {
            write(l.id, l.bytes());
        }
        checkLayoutReferences();

        System.out.println("file  bytes  declared");
        for (Map.Entry<Integer, Integer> e : written.entrySet()) {
            System.out.printf("%4d %6d %9d%n", e.getKey(), e.getValue(), declared.get(e.getKey()));
        }
    }

    static void fail(String msg) {
        throw new IllegalStateException(msg);
    }

    static void write(int id, byte[] data) throws IOException {
        int name = id & 0xFFF;
        int size = (id >> 12) & 0xFFFFF;
        if (data.length > size) {
            fail("file " + name + " is " + data.length + " bytes, over its declared size " + size);
        }
        if (written.containsKey(name)) {
            fail("file " + name + " written twice");
        }
        FileOutputStream out = new FileOutputStream(new File(outDir, String.valueOf(name)));
        try {
            out.write(data);
        } finally {
            out.close();
        }
        written.put(name, data.length);
        declared.put(name, size);
    }

    // ---------------------------------------------------------------------------------------------
    // Font
    // ---------------------------------------------------------------------------------------------

    /** Parses FONT_BANKS into char -> [row][column] ink pixels (GLYPH_ROWS rows). */
    static Map<Integer, boolean[][]> buildGlyphs() {
        Map<Integer, boolean[][]> glyphs = new TreeMap<Integer, boolean[][]>();
        for (String[] bank : FONT_BANKS) {
            String chars = bank[0];
            if (bank.length - 1 > GLYPH_ROWS) {
                fail("bank " + chars + " has too many rows");
            }
            int[] widths = new int[chars.length()];
            List<String[]> rows = new ArrayList<String[]>();
            for (int r = 1; r < bank.length; r++) {
                String[] tokens = bank[r].trim().split(" +");
                if (tokens.length != chars.length()) {
                    fail("bank " + chars + " row " + (r - 1) + ": " + tokens.length + " tokens");
                }
                for (int g = 0; g < tokens.length; g++) {
                    if (!tokens[g].matches("[.#]+")) {
                        fail("bank " + chars + " bad token " + tokens[g]);
                    }
                    if (r == 1) {
                        widths[g] = tokens[g].length();
                    } else if (widths[g] != tokens[g].length()) {
                        fail("bank " + chars + " glyph " + chars.charAt(g) + " row " + (r - 1) + " width");
                    }
                }
                rows.add(tokens);
            }
            for (int g = 0; g < chars.length(); g++) {
                boolean[][] px = new boolean[GLYPH_ROWS][widths[g]];
                for (int r = 0; r < rows.size(); r++) {
                    for (int x = 0; x < widths[g]; x++) {
                        px[r][x] = rows.get(r)[g].charAt(x) == '#';
                    }
                }
                if (glyphs.put((int) chars.charAt(g), px) != null) {
                    fail("glyph " + chars.charAt(g) + " defined twice");
                }
            }
        }
        for (int c = 33; c <= 126; c++) {
            if (!glyphs.containsKey(c)) {
                fail("glyph missing for '" + (char) c + "'");
            }
        }
        return glyphs;
    }

    /**
     * A font is a sprite of 255 frames, one piece each, piece c = glyph for byte c
     * (TextArea.draw uses pieceX[0][c], pieceY[0][c], imageIndex[c]; the advance is the width of
     * piece firstPiece[c], so firstPiece[c] = c). Pieces 0-31, 127 and 128-254 have width 0 and
     * share image 0 (blank), so every byte draws a non-null image. Image 0 is first used by piece
     * 32 (space), image i by piece 32+i, which is the IDAT order the loader expects.
     */
    static byte[] fontFile(Map<Integer, boolean[][]> glyphs, int scale, int ink, int spacing, int space) {
        int pieces = 255;
        int h = GLYPH_ROWS * scale;
        int[] imageIndex = new int[pieces];
        int[] w = new int[pieces];
        int[] hh = new int[pieces];
        int[] px = new int[pieces];
        int[] py = new int[pieces];
        List<byte[]> images = new ArrayList<byte[]>();
        List<int[]> imageSizes = new ArrayList<int[]>();
        // image 0: blank, at the size of piece 32
        images.add(indexedRows(new boolean[h][SPACE_GLYPH_WIDTH * scale]));
        imageSizes.add(new int[] { SPACE_GLYPH_WIDTH * scale, h });
        for (int c = 0; c < pieces; c++) {
            hh[c] = h;
            py[c] = h;        // glyph top = baseline - h = top of the line box
            px[c] = 0;
            if (c == 32) {
                w[c] = SPACE_GLYPH_WIDTH * scale;
                imageIndex[c] = 0;
            } else if (glyphs.containsKey(c)) {
                boolean[][] g = scaled(glyphs.get(c), scale);
                w[c] = g[0].length;
                imageIndex[c] = images.size();
                images.add(indexedRows(g));
                imageSizes.add(new int[] { w[c], h });
            } else {
                w[c] = 0;
                imageIndex[c] = 0;
            }
        }
        int[] frames = new int[pieces];
        int[] firstPiece = new int[pieces];
        for (int c = 0; c < pieces; c++) {
            frames[c] = 1;
            firstPiece[c] = c;
        }
        byte[] plte = { 0, 0, 0, (byte) (ink >> 16), (byte) (ink >> 8), (byte) ink };
        byte[] trns = { 0 };    // palette index 0 transparent, index 1 opaque ink
        return spriteFile(imageSizes.get(0)[0], h, 3, 1, new byte[][] { chunk("PLTE", plte), chunk("tRNS", trns) },
                5 * scale, h, spacing, space, frames, new int[pieces], firstPiece,
                imageIndex, w, hh, px, py, images, imageSizes, 4096);
    }

    static boolean[][] scaled(boolean[][] g, int s) {
        boolean[][] out = new boolean[g.length * s][g[0].length * s];
        for (int y = 0; y < out.length; y++) {
            for (int x = 0; x < out[0].length; x++) {
                out[y][x] = g[y / s][x / s];
            }
        }
        return out;
    }

    /** 1-bit indexed scanlines, filter 0. */
    static byte[] indexedRows(boolean[][] px) {
        int w = px[0].length;
        int stride = (w + 7) / 8;
        byte[] raw = new byte[px.length * (stride + 1)];
        for (int y = 0; y < px.length; y++) {
            for (int x = 0; x < w; x++) {
                if (px[y][x]) {
                    raw[y * (stride + 1) + 1 + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return raw;
    }

    // ---------------------------------------------------------------------------------------------
    // Sprites
    // ---------------------------------------------------------------------------------------------

    /**
     * A one-colour sprite of `frameCount` frames, one piece each, all on image 0 (w x h RGB).
     * With lastFrameHidden the last piece has size 0 and image index 1, which never receives an
     * IDAT, so that frame draws nothing (AnimatedSprite.draw skips a null image); ScrollIndicator
     * uses frame 2 of its arrows when there is nothing to scroll.
     */
    static byte[] solidSprite(int w, int h, int rgb, int frameCount, boolean lastFrameHidden, int ax, int ay) {
        int[] imageIndex = new int[frameCount];
        int[] pw = new int[frameCount];
        int[] ph = new int[frameCount];
        int[] px = new int[frameCount];
        int[] py = new int[frameCount];
        int[] pieceCount = new int[frameCount];
        int[] firstPiece = new int[frameCount];
        for (int f = 0; f < frameCount; f++) {
            pieceCount[f] = 1;
            firstPiece[f] = f;
            boolean hidden = lastFrameHidden && f == frameCount - 1;
            imageIndex[f] = hidden ? 1 : 0;
            pw[f] = hidden ? 0 : w;
            ph[f] = hidden ? 0 : h;
            px[f] = hidden ? 0 : ax;
            py[f] = hidden ? 0 : ay;
        }
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int o = y * (1 + 3 * w) + 1 + 3 * x;
                raw[o] = (byte) (rgb >> 16);
                raw[o + 1] = (byte) (rgb >> 8);
                raw[o + 2] = (byte) rgb;
            }
        }
        List<byte[]> images = new ArrayList<byte[]>();
        images.add(raw);
        List<int[]> sizes = new ArrayList<int[]>();
        sizes.add(new int[] { w, h });
        return spriteFile(w, h, 2, 8, new byte[0][], w, h, 0, 0, pieceCount, new int[frameCount], firstPiece,
                imageIndex, pw, ph, px, py, images, sizes, 256);
    }

    /**
     * Builds the sprite PNG stream: signature, IHDR (first chunk: buildFrameImage patches its
     * width/height at bytes 0x10-0x17), extra header chunks, mANM, one IDAT per image, IEND.
     * mANM body (AnimatedSprite.loadFromBytes): 0, cellW, cellH, j, L=1, originX, originY, 0,
     * pieceCount[j], delay[j], firstPiece[j] u16, imageIndex[P] u16, width[P] u16, height[P] u16,
     * pieceX[P] s8, pieceY[P] s8.
     */
    static byte[] spriteFile(int ihdrW, int ihdrH, int colourType, int bitDepth, byte[][] headerChunks,
            int cellW, int cellH, int originX, int originY, int[] pieceCount, int[] delay, int[] firstPiece,
            int[] imageIndex, int[] w, int[] h, int[] px, int[] py, List<byte[]> images, List<int[]> imageSizes,
            int declaredSize) {
        int j = pieceCount.length;
        int p = imageIndex.length;
        int sum = 0;
        for (int c : pieceCount) {
            sum += c;
        }
        if (j > 255 || sum != p || p < 2) {
            fail("bad sprite tables");
        }
        ByteArrayOutputStream anm = new ByteArrayOutputStream();
        anm.write(0);
        anm.write(cellW);
        anm.write(cellH);
        anm.write(j);
        anm.write(1);                 // one layer: pieceX[0] / pieceY[0] must exist
        anm.write(originX);
        anm.write(originY);
        anm.write(0);
        for (int v : pieceCount) anm.write(v);
        for (int v : delay) anm.write(v);
        for (int v : firstPiece) u16(anm, v);
        for (int v : imageIndex) u16(anm, v);
        for (int v : w) u16(anm, v);
        for (int v : h) u16(anm, v);
        for (int v : px) s8(anm, v);
        for (int v : py) s8(anm, v);
        byte[] anmBody = anm.toByteArray();
        if (anmBody.length != 8 + 4 * j + 6 * p + 2 * p) {
            fail("mANM length");
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] sig = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 };
        out.write(sig, 0, 8);
        byte[] ihdr = chunk("IHDR", ihdrBody(ihdrW, ihdrH, bitDepth, colourType));
        out.write(ihdr, 0, ihdr.length);
        int headerLen = 8 + ihdr.length;
        for (byte[] c : headerChunks) {
            out.write(c, 0, c.length);
            headerLen += c.length;
        }
        byte[] anmChunk = chunk("mANM", anmBody);
        out.write(anmChunk, 0, anmChunk.length);

        // IDAT order: replay the loader's choice (first piece in piece order whose image slot is
        // still empty and whose width is not 0) and check it picks the image written next.
        Image[] slots = new Image[p];
        for (int i = 0; i < images.size(); i++) {
            int chosen = -1;
            for (int k = 0; k < p; k++) {
                if (slots[imageIndex[k]] == null && w[k] != 0) {
                    chosen = k;
                    break;
                }
            }
            if (chosen < 0 || imageIndex[chosen] != i || w[chosen] != imageSizes.get(i)[0]
                    || h[chosen] != imageSizes.get(i)[1]) {
                fail("IDAT order rule broken at image " + i);
            }
            slots[i] = new Image();
            byte[] idat = chunk("IDAT", zlib(images.get(i)));
            // buildFrameImage needs signature + header chunks + this IDAT + 12 (IEND) bytes in a
            // buffer of min(declared size, 4096) bytes.
            if (headerLen + idat.length + 12 > Math.min(declaredSize, 4096)) {
                fail("IDAT " + i + " does not fit the 4096-byte working buffer");
            }
            out.write(idat, 0, idat.length);
        }
        for (int k = 0; k < p; k++) {
            if (imageIndex[k] >= p) {
                fail("image index past the frames array");
            }
        }
        byte[] iend = chunk("IEND", new byte[0]);
        out.write(iend, 0, iend.length);
        return out.toByteArray();
    }

    static final class Image { }

    // ---------------------------------------------------------------------------------------------
    // PNG helpers
    // ---------------------------------------------------------------------------------------------

    static byte[] png(int w, int h, int colourType, byte[] raw, byte[][] extra) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] sig = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 };
        out.write(sig, 0, 8);
        byte[] c = chunk("IHDR", ihdrBody(w, h, 8, colourType));
        out.write(c, 0, c.length);
        if (extra != null) {
            for (byte[] e : extra) out.write(e, 0, e.length);
        }
        c = chunk("IDAT", zlib(raw));
        out.write(c, 0, c.length);
        c = chunk("IEND", new byte[0]);
        out.write(c, 0, c.length);
        return out.toByteArray();
    }

    static byte[] ihdrBody(int w, int h, int bitDepth, int colourType) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        u32(b, w);
        u32(b, h);
        b.write(bitDepth);
        b.write(colourType);
        b.write(0);
        b.write(0);
        b.write(0);
        return b.toByteArray();
    }

    static byte[] chunk(String type, byte[] data) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        u32(b, data.length);
        byte[] t = type.getBytes();
        b.write(t, 0, 4);
        b.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        u32(b, (int) crc.getValue());
        return b.toByteArray();
    }

    static byte[] zlib(byte[] raw) {
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) {
            int n = d.deflate(buf);
            b.write(buf, 0, n);
        }
        d.end();
        return b.toByteArray();
    }

    static void u32(ByteArrayOutputStream b, int v) {
        b.write(v >>> 24);
        b.write(v >>> 16);
        b.write(v >>> 8);
        b.write(v);
    }

    static void u16(ByteArrayOutputStream b, int v) {
        if (v < 0 || v > 0xFFFF) fail("u16 out of range: " + v);
        b.write(v >>> 8);
        b.write(v);
    }

    static void s8(ByteArrayOutputStream b, int v) {
        if (v < -128 || v > 127) fail("s8 out of range: " + v);
        b.write(v);
    }

    static void u8(ByteArrayOutputStream b, int v) {
        if (v < 0 || v > 255) fail("u8 out of range: " + v);
        b.write(v);
    }

    // ---------------------------------------------------------------------------------------------
    // Text table
    // ---------------------------------------------------------------------------------------------

    static Map<Integer, String> textMap() {
        Map<Integer, String> m = new TreeMap<Integer, String>();
        for (Object[] row : TEXTS) {
            int id = (Integer) row[0];
            String s = (String) row[1];
            if (m.put(id, s) != null) {
                fail("text " + id + " defined twice");
            }
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c < 32 || c > 126) {
                    fail("text " + id + " has a non-ASCII character");
                }
            }
        }
        if (!m.get(153).contains("%VERSION%")) {
            fail("text 153 needs %VERSION%");
        }
        return m;
    }

    /** 3 unused bytes, (max+2) u16 BE absolute offsets, then the strings (no terminators). */
    static byte[] textTable() {
        Map<Integer, String> m = textMap();
        int max = ((TreeMap<Integer, String>) m).lastKey();
        int words = max + 2;
        int dataStart = 3 + 2 * words;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[words];
        for (int k = 0; k < words; k++) {
            offsets[k] = dataStart + data.size();
            String s = m.get(k);
            if (s != null) {
                byte[] b = s.getBytes();
                data.write(b, 0, b.length);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(0);
        for (int o : offsets) {
            if (o > 32767) fail("text offset past 32767 (read as a signed short)");
            u16(out, o);
        }
        byte[] d = data.toByteArray();
        out.write(d, 0, d.length);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // Layouts
    // ---------------------------------------------------------------------------------------------

    static final class Rec {
        int anchorX, id, type, x, y, z, w, h, sortKey, rgb, align;
    }

    static final class Layout {
        int id;
        String name;
        int pX, pY, vX, vY;
        Rec[] recs;

        byte[] bytes() {
            int maxRecs = (((id >> 12) & 0xFFFFF) - 18) / 18;
            if (recs.length > maxRecs || recs.length > 255) {
                fail("layout " + (id & 0xFFF) + " has " + recs.length + " records, at most " + maxRecs);
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // header: 0-1 unused, 2-5 background image id, 6 unused, 7 pX, 8 pY, 9 unused,
            // 10 vX, 11 vY, 12-16 unused, 17 record count
            b.write(0); b.write(0);
            u32(b, 0);
            b.write(0);
            u8(b, pX); u8(b, pY);
            b.write(0);
            u8(b, vX); u8(b, vY);
            for (int i = 0; i < 5; i++) b.write(0);
            u8(b, recs.length);
            for (Rec r : recs) {
                u16(b, r.anchorX);
                u32(b, r.id);
                u8(b, r.type);
                u8(b, r.x); u8(b, r.y); s8(b, r.z);
                u8(b, r.w); u8(b, r.h);
                u16(b, r.sortKey);
                b.write(r.rgb >> 16); b.write(r.rgb >> 8); b.write(r.rgb);
                u8(b, r.align);
            }
            return b.toByteArray();
        }
    }

    static void layout(int id, String name, int pX, int pY, int vX, int vY, Rec... recs) {
        Layout l = new Layout();
        l.id = id;
        l.name = name;
        l.pX = pX;
        l.pY = pY;
        l.vX = vX;
        l.vY = vY;
        l.recs = recs;
        LAYOUTS.add(l);
    }

    static Rec rec(int anchorX, int id, int type, int x, int y, int z, int w, int h, int sortKey, int rgb, int align) {
        Rec r = new Rec();
        r.anchorX = anchorX;
        r.id = id;
        r.type = type;
        r.x = x;
        r.y = y;
        r.z = z;
        r.w = w;
        r.h = h;
        r.sortKey = sortKey;
        r.rgb = rgb;
        r.align = align;
        return r;
    }

    /** Every text id in a layout must be in the table; every sprite must be a file written here. */
    static void checkLayoutReferences() {
        Map<Integer, String> texts = textMap();
        for (Layout l : LAYOUTS) {
            if (l.recs[0].type != SPRITE && l.recs[0].type != TEXT && l.recs[0].type != BOX) {
                fail("layout " + (l.id & 0xFFF) + ": unknown type in record 0");
            }
            for (Rec r : l.recs) {
                if (r.type == TEXT && r.id > 0 && !texts.containsKey(r.id)) {
                    fail("layout " + (l.id & 0xFFF) + " uses missing text " + r.id);
                }
                if (r.type == SPRITE && !written.containsKey(r.id & 0xFFF)) {
                    fail("layout " + (l.id & 0xFFF) + " uses missing sprite " + r.id);
                }
                if (r.anchorX == 1000 && r.type != TEXT) {
                    fail("anchorX 1000 must be a text record");
                }
            }
        }
    }
}
