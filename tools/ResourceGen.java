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
 * The program stops with an error when a file is over its declared size.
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
        { 55, "A" }, { 56, "PIM" }, { 57, "S" }, { 58, "S%" }, { 59, "FO%" }, { 60, "+/-" },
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
        // (CompareScreen gives each label two 28-px columns: at most 9 characters)
        { 82, "Goals" }, { 83, "PP goals" }, { 84, "SH goals" }, { 85, "Shots" },
        { 86, "PIM" }, { 87, "FO %" },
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
             + " and the schedule.||Options: Sound and Vibration switch on or off. Rules and Play"
             + " options set the period length, shootout, penalties, offside, difficulty, season"
             + " length, playoff series, line changes and fatigue. Language chooses the language."
             + " Delete saves erases the saved season, game, lines and options at once." },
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
        { 224, "Best defenseman" }, { 225, "Most goals" }, { 226, "Most wins, goalie" },
        { 227, "Best goalie" }, { 228, "1st place team" }, { 229, "Best West team" },
        { 230, "Best East team" }, { 365, "Top rated player" },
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
        { 350, "ASG" },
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
        { 434, "Line changes" }, { 435, "Fatigue" }, { 436, "Overtime length" },
        // team carousels (bars = Coach.strengths[0..5]; the order follows the situations in
        // PlayoffBracket.expectedGoalsFor) and roster column headers
        { 440, "Overall" }, { 441, "Offense" }, { 442, "Defense" }, { 443, "Power play" },
        { 444, "Penalty kill" }, { 445, "Goalie" },
        { 446, "No" }, { 447, "Name" }, { 448, "Pos" },
        // season screens: calendar legend, standings heads, arrows, votes, leaders hint, box score
        { 470, "Home" }, { 471, "Away" }, { 472, "W" }, { 473, "L" }, { 474, "T" }, { 475, "OTL" },
        { 476, "<" }, { 477, ">" }, { 478, "Votes" }, { 479, "#/*: change team" },
        { 480, "Tot" }, { 481, "Three stars" }, { 482, "Period" },
        // match: ticker messages (the token is a player name) and the pause menu items
        { 490, "Goal! %s" }, { 491, "Penalty: %s" }, { 492, "Penalty shot: %s" },
        { 493, "Fight: %s" }, { 494, "Resume" }, { 495, "Quit match" },
        { 496, "Change line" }, { 497, "Box score" },
        // strategy screen (layout 90): tactic, pull the goalie (in a match), reset the lines
        { 500, "Tactic" }, { 501, "Pull goalie" }, { 502, "Reset lines" }, { 503, "Lines" },
    };

    /**
     * The same table goes to all three files, so it must fit the smallest declared size: 10468
     * bytes for file 99.
     */
    static final int TEXT_99 = 42877027;     // settings[28] 0/1
    static final int TEXT_100 = 46555236;    // settings[28] 2
    static final int TEXT_101 = 44949605;    // settings[28] 3

    // =============================================================================================
    // 3. SPRITES used by the layouts (new file names; id = (256 << 12) | name).
    //    Every sprite has at least 2 pieces so the loader takes the per-IDAT path.
    // =============================================================================================

    static final int SPR_ARROW = (256 << 12) | 200;   // ScrollIndicator arrows (anchorX 4/5)
    static final int SPR_CURSOR = (256 << 12) | 202;  // menu / dialog cursor (anchorX 100)
    static final int SPR_DIALOG_SIDE = 1908750;       // file 14: DialogPanel's side panel (never shown)
    static final int CURSOR_W = 168, CURSOR_H = 11, CURSOR_RGB = 0x204080;  // bar behind the item
    static final int ARROW_W = 7, ARROW_H = 3, ARROW_RGB = 0xC0C0C0;

    // Splash images (AppNHL2007 splashImageIds[0..3]): one pixel of the splash background colour.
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

    /**
     * Filled by the static blocks in textual order, before main runs.
     */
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
        //      1001+k (text set by the code). Actions (sortKey): 56 (file 7), 57 (file 8), 59
        //      (language menu), 72 (delete all saves). A match hides anchorX 56-58
        //      (OptionsScreen:257-265), so the three sub-screens, the language menu among them
        //      (its rebuild of the stack would drop the match), carry anchorX 56, 57, 58.
        //      2000 = frame box.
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
            rec(58,      400,        TEXT,   88, 120,  0, 160,  11,  59,   0,  LC),  // -> file 96
            rec(72,      426,        TEXT,   88, 136,  0, 160,  11,  72,   0,  LC)); // delete saves

        // ---- 7: OptionsScreen 1032199 "Rules": slots 8 (period length), 9 (overtime length),
        //      10 (shootout), 11 (penalties), 13 (offside)
        layout(1032199, "options: rules", 88, 110, 176, 220,
            rec(1000,    423,        TEXT,   88,  14,  0, 172,  20,   0,   0,  CC),
            rec(2000,    0,          BOX,    88, 110,  0, 176, 220,   0,   0,  LT),
            rec(100,     SPR_CURSOR, SPRITE, 88,  48, -1,   0,   0,   0,   0,  LT),
            rec(9,       427,        TEXT,   88,  48,  0, 160,  11,   9,   0,  LC),  // slot 8
            rec(1009,    0,          TEXT,  132,  48,  0,  72,  11,   0,   0,  RC),
            rec(10,      436,        TEXT,   88,  64,  0, 160,  11,  10,   0,  LC),  // slot 9
            rec(1010,    0,          TEXT,  132,  64,  0,  72,  11,   0,   0,  RC),
            rec(11,      428,        TEXT,   88,  80,  0, 160,  11,  11,   0,  LC),  // slot 10
            rec(1011,    0,          TEXT,  132,  80,  0,  72,  11,   0,   0,  RC),
            rec(12,      429,        TEXT,   88,  96,  0, 160,  11,  12,   0,  LC),  // slot 11
            rec(1012,    0,          TEXT,  132,  96,  0,  72,  11,   0,   0,  RC),
            rec(14,      430,        TEXT,   88, 112,  0, 160,  11,  14,   0,  LC),  // slot 13
            rec(1014,    0,          TEXT,  132, 112,  0,  72,  11,   0,   0,  RC));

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
    // 5. TEAMS AND ROSTERS: main resource 27 (formation tables 0 and 1, team records in table 2),
    //    roster resource 28, team logos 47-76, and the team screens' layouts 4, 5, 83, 95 with
    //    their sprites (rating-bar track, current-panel marker).
    // =============================================================================================

    static final int MAIN_27 = 20205595;       // AppNHL2007.mainResourceId
    static final int ROSTER_28 = 38195228;     // AppNHL2007.rosterResourceId
    /**
     * 4194304 = 1024 << 12, so it adds 1024 to the declared size and leaves the name 47.
     */
    static final int LOGO_47 = 3276847 + 4194304;   // getOrCreateSprite(n): id + n, file 47 + n, 1824 B
    static final int LEAGUE_TEAMS = 30;        // AppNHL2007.teamCount (the team count)

    // Team colour, one per record: 0..29 the league (division = index / 5), 30 and 31 the
    // all-star squads (divisions 6 and 7, AppNHL2007.mergeLineup builds Coach 30 / 31).
    static final int[] TEAM_RGB = {
        0xC02020, 0x2040C0, 0x20A040, 0xE0A000, 0x8020A0,   // division 0: T01-T05
        0x20A0C0, 0xE06020, 0x606060, 0xA02060, 0x4080FF,   // division 1: T06-T10
        0x80C020, 0x804020, 0x00A080, 0xC0C000, 0x6040C0,   // division 2: T11-T15
        0xFF4040, 0x2060A0, 0x40C080, 0xC08040, 0xA040A0,   // division 3: T16-T20
        0x20C0C0, 0xC04000, 0x808080, 0xE04080, 0x2020A0,   // division 4: T21-T25
        0x60A020, 0xA06000, 0x008060, 0xE0E040, 0x8060E0,   // division 5: T26-T30
        0xD02020, 0x2020D0,                                 // all-stars: T31 (div 6), T32 (div 7)
    };
    static final int WHITE = 0xF0F0F0, DARK = 0x202020;

    // Formation table 0 (Coach.readLineupEntry / readRoleEntry / readSubEntry): one 33-byte
    // record, 11 slot x, 11 slot y (units of 11 px from the faceoff reference), 11 lineup columns
    // (1-based, must be 1..5). Table 1 (Coach.readTeamByte): tactic key -> table-0 record; the
    // team records' 30 playerSlots keys are all 0.
    static final int[][] FORMATION = {
        //  skater  0   1   2   3   4   5   6   7   8   9  10
        {           0, -5,  5, -3,  3,  0,  0,  0,  0,  0,  0 },   // slot x
        {           1,  2,  2,  4,  4,  9,  0,  0,  0,  0,  0 },   // slot y (+ = own end)
        {           1,  2,  3,  4,  5,  1,  1,  1,  1,  1,  1 },   // lineup column
    };
    /**
     * One tactic key, 0, which maps to formation record 0.
     */
    static final int[] TACTIC_TO_FORMATION = { 0 };

    // Roster record: 16 players in the group order AppNHL2007.mergeLineup expects
    // (1-3 forwards C/LW/RW, 4-5 defence, 6 goalie), numbers 1..16, names P001..P512
    // (serial over the league, so every team's players differ).
    static final int[] ROSTER_POSITIONS = { 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4, 5, 5, 5, 6 };

    /** Rating nibble k (0..7) of player j of team t: 5..15, i.e. 62..100 % (Skeleton.load). */
    static int ratingNibble(int t, int j, int k) {
        // The sum mod 11 is 0..10, so values stay 5..15 and fit a nibble. t = 0, j = 0, k = 1
        // gives 5 + 7 = 12.
        return 5 + (t * 5 + j * 3 + k * 7) % 11;
    }

    static final int SPR_BAR = (256 << 12) | 203;     // rating bar track; bar length = its width
    static final int SPR_PANEL = (256 << 12) | 204;   // PageCarousel 101/102: marks the current panel
    static final int BAR_W = 40, BAR_H = 6, BAR_RGB = 0x303030;
    static final int LOGO_W = 32, LOGO_H = 32;

    static {
        // ---- 4: PageCarousel 1400836, one panel (season team pick, team browser). 10 name,
        //      19 logo box (top-left = logo position), 101/102 current-panel marks (moved to the
        //      panel's x), 11..16 bars = Coach.strengths[0..5]. Other anchorX 1..999 would throw.
        layout(1400836, "team carousel", 88, 110, 176, 220,
            rec(1000,    407,        TEXT,   88,  14,  0, 172,  20,   0,   0,  CC),
            rec(10,      0,          TEXT,   88,  38,  0, 120,  11,   0,   0,  CC),
            rec(19,      0,          BOX,    88,  66,  0,  32,  32,   0,   0,  LT),
            rec(101,     SPR_PANEL,  SPRITE, 72,  46,  0,   0,   0,   0,   0,  LT),
            rec(102,     SPR_PANEL,  SPRITE, 72,  84,  0,   0,   0,   0,   0,  LT),
            rec(11,      SPR_BAR,    SPRITE, 108, 104, 0,   0,   0,   0,   0,  LT),
            rec(12,      SPR_BAR,    SPRITE, 108, 118, 0,   0,   0,   0,   0,  LT),
            rec(13,      SPR_BAR,    SPRITE, 108, 132, 0,   0,   0,   0,   0,  LT),
            rec(14,      SPR_BAR,    SPRITE, 108, 146, 0,   0,   0,   0,   0,  LT),
            rec(15,      SPR_BAR,    SPRITE, 108, 160, 0,   0,   0,   0,   0,  LT),
            rec(16,      SPR_BAR,    SPRITE, 108, 174, 0,   0,   0,   0,   0,  LT),
            rec(0,       440,        TEXT,   60, 104,  0,  88,  11,   0,   0,  RC),
            rec(0,       441,        TEXT,   60, 118,  0,  88,  11,   0,   0,  RC),
            rec(0,       442,        TEXT,   60, 132,  0,  88,  11,   0,   0,  RC),
            rec(0,       443,        TEXT,   60, 146,  0,  88,  11,   0,   0,  RC),
            rec(0,       444,        TEXT,   60, 160,  0,  88,  11,   0,   0,  RC),
            rec(0,       445,        TEXT,   60, 174,  0,  88,  11,   0,   0,  RC));

        // ---- 5: PageCarousel 2138117, two panels (exhibition): as 4, plus 20 / 29 / 21..26 for
        //      the right panel. Left bars (red) fill from their right end, so both grow outward
        //      from the labels in the middle.
        layout(2138117, "exhibition carousel", 88, 110, 176, 220,
            rec(1000,    405,        TEXT,   88,  14,  0, 172,  20,   0,   0,  CC),
            rec(10,      0,          TEXT,   44,  38,  0,  84,  11,   0,   0,  CC),
            rec(20,      0,          TEXT,  132,  38,  0,  84,  11,   0,   0,  CC),
            rec(19,      0,          BOX,    44,  66,  0,  32,  32,   0,   0,  LT),
            rec(29,      0,          BOX,   132,  66,  0,  32,  32,   0,   0,  LT),
            rec(101,     SPR_PANEL,  SPRITE, 28,  46,  0,   0,   0,   0,   0,  LT),
            rec(102,     SPR_PANEL,  SPRITE, 28,  84,  0,   0,   0,   0,   0,  LT),
            rec(0,       293,        TEXT,   88,  66,  0,  24,  11,   0,   0,  CC),
            rec(11,      SPR_BAR,    SPRITE,  4, 104,  0,   0,   0,   0,   0,  LT),
            rec(12,      SPR_BAR,    SPRITE,  4, 118,  0,   0,   0,   0,   0,  LT),
            rec(13,      SPR_BAR,    SPRITE,  4, 132,  0,   0,   0,   0,   0,  LT),
            rec(14,      SPR_BAR,    SPRITE,  4, 146,  0,   0,   0,   0,   0,  LT),
            rec(15,      SPR_BAR,    SPRITE,  4, 160,  0,   0,   0,   0,   0,  LT),
            rec(16,      SPR_BAR,    SPRITE,  4, 174,  0,   0,   0,   0,   0,  LT),
            rec(21,      SPR_BAR,    SPRITE, 132, 104, 0,   0,   0,   0,   0,  LT),
            rec(22,      SPR_BAR,    SPRITE, 132, 118, 0,   0,   0,   0,   0,  LT),
            rec(23,      SPR_BAR,    SPRITE, 132, 132, 0,   0,   0,   0,   0,  LT),
            rec(24,      SPR_BAR,    SPRITE, 132, 146, 0,   0,   0,   0,   0,  LT),
            rec(25,      SPR_BAR,    SPRITE, 132, 160, 0,   0,   0,   0,   0,  LT),
            rec(26,      SPR_BAR,    SPRITE, 132, 174, 0,   0,   0,   0,   0,  LT),
            rec(0,       440,        TEXT,   88, 104,  0,  80,  11,   0,   0,  CC),
            rec(0,       441,        TEXT,   88, 118,  0,  80,  11,   0,   0,  CC),
            rec(0,       442,        TEXT,   88, 132,  0,  80,  11,   0,   0,  CC),
            rec(0,       443,        TEXT,   88, 146,  0,  80,  11,   0,   0,  CC),
            rec(0,       444,        TEXT,   88, 160,  0,  80,  11,   0,   0,  CC),
            rec(0,       445,        TEXT,   88, 174,  0,  80,  11,   0,   0,  CC));

        // ---- 83: RosterScreen 2728019 (one team's roster, from the carousel). 10 title = team
        //      code (title font), 19 logo box, 9 rows: 21.. number, 31.. name (selectable,
        //      sortKey = row 1..9), 51.. position; 100 = row highlight behind the name.
        List<Rec> roster = new ArrayList<Rec>();
        roster.add(rec(10,       0,          TEXT,   66,  14,  0, 124,  20,   0,   0,  LC));
        roster.add(rec(19,       0,          BOX,   152,  20,  0,  32,  32,   0,   0,  LT));
        roster.add(rec(100,      SPR_CURSOR, SPRITE, 84,  56, -1,   0,   0,   0,   0,  LT));
        roster.add(rec(0,        446,        TEXT,   20,  40,  0,  28,  11,   0,   0,  CC));
        roster.add(rec(0,        447,        TEXT,   84,  40,  0,  90,  11,   0,   0,  LC));
        roster.add(rec(0,        448,        TEXT,  150,  40,  0,  30,  11,   0,   0,  CC));
        // Rows are 15 px apart from y 56, so row 9 sits at 176.
        for (int r = 0; r < 9; r++) {
            int y = 56 + 15 * r;
            roster.add(rec(21 + r,   0,      TEXT,   20,   y,  0,  28,  11,   0,   0,  CC));
            roster.add(rec(31 + r,   0,      TEXT,   84,   y,  0,  90,  11, r + 1, 0,  LC));
            roster.add(rec(51 + r,   0,      TEXT,  150,   y,  0,  30,  11,   0,   0,  CC));
        }
        // The roster layout has 6 + 27 = 33 records.
        layout(2728019, "team roster", 88, 110, 176, 220, roster.toArray(new Rec[0]));

        // ---- 95: PlayerStatsPanel 1548383 (player card, drawn over the roster). 10 frame box,
        //      20 name, 50 number, 51 position, 31..38 rating labels, 41..48 bars (all 8 used).
        List<Rec> card = new ArrayList<Rec>();
        card.add(rec(10,         0,          BOX,    88, 112,  0, 164, 148,   0,   0,  LT));
        card.add(rec(20,         0,          TEXT,   88,  50,  0, 150,  11,   0,   0,  CC));
        card.add(rec(50,         0,          TEXT,   52,  66,  0,  60,  11,   0,   0,  CC));
        card.add(rec(51,         0,          TEXT,  124,  66,  0,  60,  11,   0,   0,  CC));
        // Eight rating rows, 12 px apart, from y 84 to 168.
        for (int k = 0; k < 8; k++) {
            int y = 84 + 12 * k;
            card.add(rec(31 + k, 0,          TEXT,   54,   y,  0,  84,  11,   0,   0,  LC));
            card.add(rec(41 + k, SPR_BAR,    SPRITE, 104,  y,  0,   0,   0,   0,   0,  LT));
        }
        layout(1548383, "player card", 88, 110, 176, 220, card.toArray(new Rec[0]));
    }

    /**
     * Main resource 27 (AppNHL2007.parseMainResourceIndex): 4 unused bytes, T0..T3 (BE offsets of
     * the three index tables; each table's entries are absolute BE record offsets), then the
     * records of table 0, table 1, table 2 in that order (a record ends where the next starts;
     * the last one at the declared size).
     */
    static byte[] mainResource() {
        List<byte[]> formations = new ArrayList<byte[]>();
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        for (int[] row : FORMATION) {
            // Each value is one signed byte, in the row order x, y, column: 3 x 11 = 33 bytes.
            for (int v : row) s8(f, v);
        }
        formations.add(f.toByteArray());
        List<byte[]> tactics = new ArrayList<byte[]>();
        for (int v : TACTIC_TO_FORMATION) {
            // A table-1 record is one byte: the table-0 record selected by that tactic key.
            tactics.add(new byte[] { (byte) v });
        }
        List<byte[]> teams = new ArrayList<byte[]>();
        for (int t = 0; t < TEAM_RGB.length; t++) {
            teams.add(teamRecord(t));
        }
        List<List<byte[]>> tables = new ArrayList<List<byte[]>>();
        tables.add(formations);
        tables.add(tactics);
        tables.add(teams);
        // The header is 4 unused bytes plus T0..T3, 20 bytes, so table 0's index starts right
        // after it.
        int indexStart = 20;
        // Each record has one 4-byte offset: 1 formation + 1 tactic + 32 teams = 34 entries.
        // Records therefore start at 20 + 136 = 156.
        int recordStart = indexStart + 4 * (formations.size() + tactics.size() + teams.size());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u32(out, 0);
        int t = indexStart;
        for (List<byte[]> table : tables) {
            u32(out, t);
            t += 4 * table.size();
        }
        // T3 marks the end of table 2's index and equals recordStart. The four words are 20, 24,
        // 28 and 156.
        u32(out, t);
        int offset = recordStart;
        // Offsets are absolute and follow the same table order as the bytes written below. The
        // formation is at 156 (33 bytes), the tactic at 189, and team t at 190 + 69t.
        for (List<byte[]> table : tables) {
            for (byte[] r : table) {
                u32(out, offset);
                offset += r.length;
            }
        }
        for (List<byte[]> table : tables) {
            for (byte[] r : table) {
                out.write(r, 0, r.length);
            }
        }
        return out.toByteArray();
    }

    /**
     * Team record (Coach.loadFromBytes): u8 L0 + L0 skipped bytes, u8 nameLen + code (3 letters:
     * nameBytes holds 4 and must stay 0-terminated), homeStart and tint1..tint9 RGB, division,
     * 2 unused, default tactic, 30 playerSlots (table-1 keys).
     */
    static byte[] teamRecord(int t) {
        int c = TEAM_RGB[t];
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // L0 = 0, so no bytes are skipped.
        b.write(0);
        // The codes run "T01".."T32". They are always 3 characters, leaving the fourth nameBytes
        // byte for the terminator.
        String code = String.format("T%02d", t + 1);
        b.write(code.length());
        b.write(code.getBytes(), 0, code.length());
        // home: team colour with white trim; away (tint5..9): white with team-colour trim
        int[] colours = { c, c, WHITE, DARK, WHITE, WHITE, WHITE, c, DARK, c };
        // Ten colours of 3 bytes each, high byte first. write keeps only the low 8 bits of each
        // shift.
        for (int rgb : colours) {
            b.write(rgb >> 16);
            b.write(rgb >> 8);
            b.write(rgb);
        }
        // League teams get divisions 0..5 from t / 5, so team 12 is in division 2. Records 30 and
        // 31 get divisions 6 and 7.
        b.write(t < LEAGUE_TEAMS ? t / 5 : 6 + (t - LEAGUE_TEAMS));
        // Two unused bytes, then default tactic 0, the only table-1 key.
        b.write(0);
        b.write(0);
        b.write(0);
        // The 30 playerSlots keys, all 0. The record totals 1 + 4 + 30 + 1 + 3 + 30 = 69 bytes.
        for (int i = 0; i < 30; i++) b.write(0);
        return b.toByteArray();
    }

    /**
     * Roster resource 28 (AppNHL2007.parseRosterIndex, Skeleton.load): 4 unused bytes, BE table
     * offset, BE count, count BE record offsets; record = u8 playerCount, then per player:
     * 2 unused, s8 number, s8 position, 1 unused, 4 bytes of rating nibbles, 1 unused,
     * u8 nameLen, name (at most 15 characters).
     */
    static byte[] rosterResource() {
        List<byte[]> records = new ArrayList<byte[]>();
        for (int t = 0; t < TEAM_RGB.length; t++) {
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            // playerCount is 16.
            r.write(ROSTER_POSITIONS.length);
            for (int j = 0; j < ROSTER_POSITIONS.length; j++) {
                r.write(0);
                r.write(0);
                // Jersey numbers run j + 1, so 1..16.
                r.write(j + 1);
                r.write(ROSTER_POSITIONS[j]);
                r.write(0);
                // Eight nibbles fill four bytes, with nibble k high and k + 1 low. For t = 0, j =
                // 0 the first nibbles are 5 and 12, giving byte 0x5C.
                for (int k = 0; k < 8; k += 2) {
                    r.write(ratingNibble(t, j, k) << 4 | ratingNibble(t, j, k + 1));
                }
                r.write(0);
                // Names are P001..P512 from t * 16 + j + 1, unique across the 32 records. At 4
                // characters they are well under the 15-character limit.
                String name = String.format("P%03d", t * ROSTER_POSITIONS.length + j + 1);
                r.write(name.length());
                r.write(name.getBytes(), 0, name.length());
            }
            records.add(r.toByteArray());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        u32(out, 0);
        // Table offset 12 points just past the header, at the list of record offsets.
        u32(out, 12);
        u32(out, records.size());
        // Records follow the 32 offsets, the first at 12 + 128 = 140. Each is 1 + 16 * 15 = 241
        // bytes.
        int offset = 12 + 4 * records.size();
        for (byte[] r : records) {
            u32(out, offset);
            offset += r.length;
        }
        for (byte[] r : records) out.write(r, 0, r.length);
        return out.toByteArray();
    }

    static void writeTeams() throws IOException {
        write(MAIN_27, mainResource());
        write(ROSTER_28, rosterResource());
        for (int n = 0; n < LEAGUE_TEAMS; n++) {
            // Adding n changes only the name bits, since 47..76 stays under 4096. Every logo keeps
            // the same declared size.
            write(LOGO_47 + n, solidSprite(LOGO_W, LOGO_H, TEAM_RGB[n], 2, false, 0, 0));
        }
        // Bars anchor at their left edge and vertical middle (0, 3).
        write(SPR_BAR, solidSprite(BAR_W, BAR_H, BAR_RGB, 2, false, 0, BAR_H / 2));
        // The panel marker is a 32 x 2 strip, as wide as a logo.
        write(SPR_PANEL, solidSprite(LOGO_W, 2, 0xFFD040, 2, false, 0, 0));
    }

    // =============================================================================================
    // 6. SEASON: schedules 24/25/26, the all-star palette 42 and the season screens' layouts
    //    77 (hub), 78 (bracket), 79 (calendar), 80 (standings), 84 and 98 (all-star rosters),
    //    87 (awards), 97 (league leaders).
    // =============================================================================================

    // Schedules (PlayoffBracket.loadSchedule): BE32 game count, then per game u8 day, u8 first
    // team (holds the forward link and the day), u8 second team. One round of a circle-method
    // round robin of the 30 teams per game day, so every team plays once a day and exactly the
    // season's number of games; days 1..255, the all-star day (PlayoffBracket.allStarDay: 123
    // for file 26, else 116) falls between two game days and stays free.
    //    id        games  first day  days apart  all-star day
    static final int[][] SCHEDULES = {
        { 4071448,   22,    1,         10,         116 },   // file 24, settings[4] = 0
        { 6651929,   36,    1,          6,         116 },   // file 25, settings[4] = 1
        { 15130650,  82,    2,          2,         123 },   // file 26, settings[4] = 2
    };

    // All-star palette (Coach.loadStream reads 60 bytes: a PNG PLTE chunk of 16 colours, whose
    // team entries it overwrites with the squad's colours and whose CRC it recomputes).
    static final int PALETTE_42 = 483370;
    /**
     * Entry 7 is TEAM_ENTRY, the one the player sprites paint.
     */
    static final int[] PALETTE_RGB = {
        0x000000, 0xFFFFFF, 0x808080, 0xC02020, 0x2040C0, 0xF0C8A0, 0x603020, 0xC02020,
        0x600000, 0x202020, 0x901818, 0x601010, 0x2040C0, 0x600000, 0x102060, 0xF0F0F0,
    };

    static final int SLOT_W = 24, SLOT_H = 12;   // bracket slot; SlidingPanel spreads column c by c*(w+3)

    static {
        // ---- 77: season hub, Command 1327181 (a MenuSprite). 1..8 menu items (sortKey = action
        //      = anchorX; the code retitles items 1..6 for the league sub-menu, hides 8 until there
        //      is a champion and 1, 2, 5 after it), 9 back to the main menu; next game: 10 / 20
        //      team codes (title font), 11 / 21 their records, 80 "vs" (hidden with no next game);
        //      90 the champion (title font, shown once the final is over).
        List<Rec> hub = new ArrayList<Rec>();
        hub.add(rec(1000,    163,        TEXT,   88,  12,  0, 172,  20,   0,   0,  CC));
        hub.add(rec(100,     SPR_CURSOR, SPRITE, 88,  82, -1,   0,   0,   0,   0,  LT));
        hub.add(rec(10,      0,          TEXT,   40,  40,  0,  72,  20,   0,   0,  CC));
        hub.add(rec(11,      0,          TEXT,   40,  60,  0,  72,  11,   0,   0,  CC));
        hub.add(rec(80,      293,        TEXT,   88,  40,  0,  24,  11,   0,   0,  CC));
        hub.add(rec(20,      0,          TEXT,  136,  40,  0,  72,  20,   0,   0,  CC));
        hub.add(rec(21,      0,          TEXT,  136,  60,  0,  72,  11,   0,   0,  CC));
        hub.add(rec(90,      0,          TEXT,   88,  48,  0, 172,  20,   0,   0,  CC));
        int[] hubItems = { 88, 89, 90, 91, 141, 206, 372, 220, 341 };
        // Items sit at y 82 + 13(k - 1), from 82 to 186. anchorX = sortKey = k; item 9 is "Main
        // menu" (341).
        for (int k = 1; k <= hubItems.length; k++) {
            hub.add(rec(k,   hubItems[k - 1], TEXT, 88, 82 + 13 * (k - 1), 0, 150, 11, k, 0, CC));
        }
        layout(1327181, "season hub", 88, 110, 176, 220, hub.toArray(new Rec[0]));

        // ---- 79: calendar, PlaybookScreen 2728015. 1..21 the days of three weeks (7 a row; the
        //      cell shows the opponent, the code colours it), only anchorX 1 is selectable (the
        //      selected day is cursor + anchorX - 1); 40 record / series line; 50 / 51 legend.
        List<Rec> cal = new ArrayList<Rec>();
        cal.add(rec(1000,    90,         TEXT,   88,  12,  0, 172,  20,   0,   0,  CC));
        for (int i = 0; i < 21; i++) {
            // Cells are 24 px apart in x (14..158) and 26 px in y (44, 70, 96). Only cell 1 gets
            // sortKey 1.
            cal.add(rec(i + 1, 0,        TEXT, 14 + 24 * (i % 7), 44 + 26 * (i / 7), 0, 22, 22,
                    i == 0 ? 1 : 0, 0, CC));
        }
        cal.add(rec(40,      0,          TEXT,   88, 132,  0, 168,  11,   0,   0,  CC));
        cal.add(rec(50,      471,        TEXT,   60, 152,  0,  40,  11,   0,   0,  CC));
        cal.add(rec(51,      470,        TEXT,  116, 152,  0,  40,  11,   0,   0,  CC));
        layout(2728015, "calendar", 88, 110, 176, 220, cal.toArray(new Rec[0]));

        // ---- 80: standings, SelectionMenu 3317840. 1 division name, 2 conference name; rows
        //      1..5 (anchorX row*10 + column): team, W, L, T, OTL, points.
        List<Rec> st = new ArrayList<Rec>();
        int[] stX = { 28, 70, 92, 114, 136, 160 };
        int[] stW = { 48, 22, 22, 22, 22, 28 };
        int[] stHead = { 51, 472, 473, 474, 475, 353 };
        st.add(rec(1000,     93,         TEXT,   88,  12,  0, 172,  20,   0,   0,  CC));
        st.add(rec(1,        0,          TEXT,   88,  34,  0, 172,  11,   0,   0,  CC));
        for (int c = 0; c < 6; c++) {
            st.add(rec(0,    stHead[c],  TEXT, stX[c],  50, 0, stW[c], 11,  0,   0,  CC));
        }
        for (int r = 1; r <= 5; r++) {
            for (int c = 0; c < 6; c++) {
                // anchorX is r * 10 + c, so row 2's points cell is 25. Rows are 14 px apart, from
                // 64 to 120.
                st.add(rec(r * 10 + c, 0, TEXT, stX[c], 64 + 14 * (r - 1), 0, stW[c], 11, 0, 0, CC));
            }
        }
        st.add(rec(2,        0,          TEXT,   88, 150,  0, 172,  11,   0,   0,  CC));
        layout(3317840, "standings", 88, 110, 176, 220, st.toArray(new Rec[0]));

        // ---- 78: playoff bracket, SlidingPanel 2728014. Slot anchorX = column*10 + row
        //      (columns 1-8 = rounds 0,1,2,3,3,2,1,0; the side is the anchorX parity), all
        //      placed in column 1's x: the code moves column c by c*(w+3) px and scrolls them
        //      inside the 120 box. 110 the champion (title font), 130 / 131 scroll hints.
        List<Rec> br = new ArrayList<Rec>();
        br.add(rec(1000,     96,         TEXT,   88,  12,  0, 172,  20,   0,   0,  CC));
        br.add(rec(120,      0,          BOX,    88, 100,  0, 160, 140,   0,   0,  LT));
        // Each later round sits at the midpoints of the slots it joins: (40 + 56) / 2 = 48, (48 +
        // 80) / 2 = 64, (64 + 128) / 2 = 96.
        int[][] slotY = {
            { 40, 56, 72, 88, 104, 120, 136, 152 },   // round 0: 8 slots
            { 48, 80, 112, 144 },                      // round 1
            { 64, 128 },                               // round 2
            { 96 },                                    // final: one slot per half
        };
        for (int column = 1; column <= 8; column++) {
            // Columns mirror each other: 1..4 are rounds 0..3 and 5..8 rounds 3..0, so column 6 is
            // round 2.
            int round = column <= 4 ? column - 1 : 8 - column;
            for (int row = 1; row <= slotY[round].length; row++) {
                // Every slot sits at x 14, the centre of a 24-px slot starting at x 2. Column 8,
                // row 8 is anchorX 88. With SLOT_W 24, the column step is 27 px.
                br.add(rec(column * 10 + row, 0, TEXT, 2 + SLOT_W / 2, slotY[round][row - 1], 0,
                        SLOT_W, SLOT_H, 0, 0, CC));
            }
        }
        br.add(rec(110,      0,          TEXT,   88, 124,  0,  40,  20,   0,   0,  CC));
        br.add(rec(130,      476,        TEXT,    6, 190,  0,  10,  11,   0,   0,  CC));
        br.add(rec(131,      477,        TEXT,  170, 190,  0,  10,  11,   0,   0,  CC));
        layout(2728014, "playoff bracket", 88, 110, 176, 220, br.toArray(new Rec[0]));

        // ---- 84: all-star roster of one conference, RosterScreen 3391572 (sub-menu items 5 / 6).
        //      10 title (title font), 19 logo box, 9 rows: 21.. number, 31.. name (selectable,
        //      sortKey = row), 41.. team, 51.. position.
        List<Rec> as = new ArrayList<Rec>();
        as.add(rec(10,       0,          TEXT,   88,  14,  0, 172,  20,   0,   0,  CC));
        as.add(rec(19,       0,          BOX,   152,  20,  0,  32,  32,   0,   0,  LT));
        as.add(rec(100,      SPR_CURSOR, SPRITE, 88,  56, -1,   0,   0,   0,   0,  LT));
        as.add(rec(0,        446,        TEXT,   14,  40,  0,  24,  11,   0,   0,  CC));
        as.add(rec(0,        447,        TEXT,   58,  40,  0,  52,  11,   0,   0,  LC));
        as.add(rec(0,        51,         TEXT,  108,  40,  0,  40,  11,   0,   0,  CC));
        as.add(rec(0,        448,        TEXT,  152,  40,  0,  30,  11,   0,   0,  CC));
        for (int r = 0; r < 9; r++) {
            int y = 56 + 15 * r;
            as.add(rec(21 + r,   0,      TEXT,   14,   y,  0,  24,  11,   0,   0,  CC));
            as.add(rec(31 + r,   0,      TEXT,   58,   y,  0,  52,  11, r + 1, 0,  LC));
            as.add(rec(41 + r,   0,      TEXT,  108,   y,  0,  40,  11,   0,   0,  CC));
            as.add(rec(51 + r,   0,      TEXT,  152,   y,  0,  30,  11,   0,   0,  CC));
        }
        layout(3391572, "all-star roster", 88, 110, 176, 220, as.toArray(new Rec[0]));

        // ---- 98: all-star votes, RosterScreen 3686498 in league mode (hub item 7): three tabs
        //      (Left / Right). 10 title, 19 logo box, 9 rows: 31.. name (selectable), 41.. team,
        //      51.. position, 61.. vote score (required in league mode).
        List<Rec> votes = new ArrayList<Rec>();
        votes.add(rec(10,    0,          TEXT,   66,  14,  0, 124,  11,   0,   0,  LC));
        votes.add(rec(19,    0,          BOX,   152,  20,  0,  32,  32,   0,   0,  LT));
        votes.add(rec(100,   SPR_CURSOR, SPRITE, 88,  56, -1,   0,   0,   0,   0,  LT));
        votes.add(rec(0,     447,        TEXT,   40,  40,  0,  60,  11,   0,   0,  LC));
        votes.add(rec(0,     51,         TEXT,   96,  40,  0,  36,  11,   0,   0,  CC));
        votes.add(rec(0,     448,        TEXT,  128,  40,  0,  28,  11,   0,   0,  CC));
        votes.add(rec(0,     478,        TEXT,  158,  40,  0,  32,  11,   0,   0,  CC));
        for (int r = 0; r < 9; r++) {
            int y = 56 + 15 * r;
            votes.add(rec(31 + r, 0,     TEXT,   40,   y,  0,  60,  11, r + 1, 0,  LC));
            votes.add(rec(41 + r, 0,     TEXT,   96,   y,  0,  36,  11,   0,   0,  CC));
            votes.add(rec(51 + r, 0,     TEXT,  128,   y,  0,  28,  11,   0,   0,  CC));
            votes.add(rec(61 + r, 0,     TEXT,  158,   y,  0,  32,  11,   0,   0,  CC));
        }
        layout(3686498, "all-star votes", 88, 110, 176, 220, votes.toArray(new Rec[0]));

        // ---- 87: season awards, LineupScreen 589911 (hub item 8 after the final): 71 award
        //      (several lines), 72 winner, 73 his team; Left / Right change the award.
        layout(589911, "awards", 88, 110, 176, 220,
            rec(1000,    220,        TEXT,   88,  14,  0, 172,  20,   0,   0,  CC),
            rec(71,      0,          TEXT,   88,  60,  0, 140,  24,   0,   0,  CC),
            rec(72,      0,          TEXT,   88,  90,  0, 150,  11,   0,   0,  CC),
            rec(73,      0,          TEXT,   88, 106,  0, 150,  11,   0,   0,  CC),
            rec(0,       476,        TEXT,   10,  60,  0,  10,  11,   0,   0,  CC),
            rec(0,       477,        TEXT,  166,  60,  0,  10,  11,   0,   0,  CC));

        // ---- 97: league leaders table, RosterPanel 2801761 (dialog 133 -> 377). 1 title,
        //      2 team filter, 3..5 headers of the three visible data columns, 6 filter hint,
        //      7 panel box, 8 row highlight (x, w, h), 9 column highlight (y, w, h);
        //      cells (row+1)*10 + column: 0 rank, 1 name, 2 team, 3..5 data; 50..53 arrows
        //      (up, down, left, right).
        List<Rec> lead = new ArrayList<Rec>();
        int[] ldX = { 12, 44, 80, 106, 132, 158 };
        int[] ldW = { 18, 40, 28, 24, 24, 24 };
        lead.add(rec(7,      0,          BOX,    88, 100,  0, 172, 188,   0,   0,  LT));
        lead.add(rec(8,      0,          BOX,    88,  60,  0, 172,  14,   0,   0,  LT));
        lead.add(rec(9,      0,          BOX,   132,  44,  0,  24,  12,   0,   0,  LT));
        lead.add(rec(1,      0,          TEXT,   88,  14,  0, 172,  11,   0,   0,  CC));
        lead.add(rec(2,      0,          TEXT,   88,  28,  0, 172,  11,   0,   0,  CC));
        // Only data columns 3..5 get a header record.
        for (int c = 3; c <= 5; c++) {
            lead.add(rec(c,  0,          TEXT, ldX[c],  44,  0, ldW[c], 11,  0,   0,  CC));
        }
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 6; c++) {
                // Cells run from 10..15 in the first row to 40..45 in the fourth, 16 px apart.
                lead.add(rec((r + 1) * 10 + c, 0, TEXT, ldX[c], 60 + 16 * r, 0, ldW[c], 14, 0, 0,
                        c == 1 ? LC : CC));
            }
        }
        lead.add(rec(6,      479,        TEXT,   88, 150,  0, 172,  11,   0,   0,  CC));
        lead.add(rec(50,     SPR_ARROW,  SPRITE, 88,  52,  0,   0,   0,   0,   0,  LT));
        lead.add(rec(51,     SPR_ARROW,  SPRITE, 88, 120,  0,   0,   0,   0,   0,  LT));
        lead.add(rec(52,     SPR_ARROW,  SPRITE, 92,  44,  0,   0,   0,   0,   0,  LT));
        lead.add(rec(53,     SPR_ARROW,  SPRITE, 172, 44,  0,   0,   0,   0,   0,  LT));
        layout(2801761, "league leaders", 88, 110, 176, 220, lead.toArray(new Rec[0]));

        // ---- 88: box score, ComparisonPanel 2728024 (a past day of the calendar, the all-star
        //      result, and the match's summaries). 1..5 column heads (periods 1-3, OT, shootout),
        //      6 total head; 10 / 20 team, 11..14 / 21..24 goals per column, 15 / 25 shootout,
        //      16 / 26 total; 7..9 period and clock (pause summary only), 80 status line;
        //      40, 60..62, 70..72 three stars (with setOverrides); 41 / 42 panel frames (41 with
        //      the three stars, 42 without).
        List<Rec> box = new ArrayList<Rec>();
        int[] bxX = { 28, 60, 79, 98, 117, 136, 155 };
        int[] bxW = { 44, 18, 18, 18, 18, 18, 18 };
        // Text ids 4, 5 and 6 are the digit entries "1", "2" and "3" (id 3 + d holds d). bxHead[0]
        // is never read, since the heads start at column 1.
        int[] bxHead = { 0, 4, 5, 6, 128, 268, 480 };
        box.add(rec(42,      0,          BOX,    88,  72,  0, 172,  84,   0,   0,  LT));
        box.add(rec(41,      0,          BOX,    88, 100,  0, 172, 140,   0,   0,  LT));
        box.add(rec(80,      0,          TEXT,   88,  42,  0, 160,  11,   0,   0,  CC));
        for (int c = 1; c <= 6; c++) {
            box.add(rec(c,   bxHead[c],  TEXT, bxX[c],  58,  0, bxW[c], 11,  0,   0,  CC));
        }
        for (int c = 0; c <= 6; c++) {
            // anchorX 10..16 and 20..26 line up with heads 1..6 by column.
            box.add(rec(10 + c, 0,       TEXT, bxX[c],  72,  0, bxW[c], 11,  0,   0,  CC));
            box.add(rec(20 + c, 0,       TEXT, bxX[c],  86,  0, bxW[c], 11,  0,   0,  CC));
        }
        box.add(rec(7,       482,        TEXT,   50, 104,  0,  60,  11,   0,   0,  CC));
        box.add(rec(8,       0,          TEXT,   92, 104,  0,  20,  11,   0,   0,  CC));
        box.add(rec(9,       0,          TEXT,  128, 104,  0,  40,  11,   0,   0,  CC));
        box.add(rec(40,      481,        TEXT,   88, 112,  0, 160,  11,   0,   0,  CC));
        for (int k = 0; k < 3; k++) {
            // The three stars sit at y 126, 139 and 152.
            box.add(rec(60 + k, 0,       TEXT,   66, 126 + 13 * k, 0, 80, 11, 0,  0,  LC));
            box.add(rec(70 + k, 0,       TEXT,  136, 126 + 13 * k, 0, 40, 11, 0,  0,  CC));
        }
        layout(2728024, "box score", 88, 110, 176, 220, box.toArray(new Rec[0]));
    }

    /** A circle-method round robin: round r pairs team 29 with r and (r+k) % 29 with (r-k) % 29. */
    static byte[] schedule(int games, int firstDay, int daysApart) {
        int n = LEAGUE_TEAMS;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each round has 15 pairs. 22 rounds give 330 games, 990 bytes after the count.
        u32(out, games * n / 2);
        for (int round = 0; round < games; round++) {
            // File 24 plays days 1, 11 ... 211, file 25 days 1, 7 ... 211, and file 26 days 2, 4
            // ... 164. Day 116 falls between 111 and 121 (and between 115 and 121), and day 123 is
            // odd, so no game lands on an all-star day. Every day fits the u8.
            int day = firstDay + daysApart * round;
            // With 30 teams one cycle is 29 rounds. The 82-game season runs cycles 0, 1 and 2, and
            // only cycle 1 is swapped.
            int r = round % (n - 1);
            boolean swap = (round / (n - 1)) % 2 == 1;    // the next cycle swaps the sides
            for (int k = 0; k < n / 2; k++) {
                // k = 0 pairs the fixed team 29 with r. For k = 1..14, r + k and r - k differ mod
                // 29 because 29 is prime and 2k < 29, so all 30 teams appear once. Round 0 is (29,
                // 0), (1, 28), (2, 27) and so on.
                int a = k == 0 ? n - 1 : (r + k) % (n - 1);
                int b = k == 0 ? r : (r - k + (n - 1)) % (n - 1);
                // The parity of r + k alternates which team is listed first, and the swap reverses
                // that in odd cycles.
                boolean first = ((r + k) % 2 == 0) != swap;
                u8(out, day);
                u8(out, first ? a : b);
                u8(out, first ? b : a);
            }
        }
        return out.toByteArray();
    }

    /** 60 bytes: a complete PLTE chunk of 16 colours (length, type, 48 RGB bytes, CRC). */
    static byte[] palette() {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        for (int rgb : PALETTE_RGB) {
            p.write(rgb >> 16);
            p.write(rgb >> 8);
            p.write(rgb);
        }
        // 16 colours * 3 = 48 data bytes, plus length, type and CRC, makes the 60 bytes
        // Coach.loadStream reads.
        return chunk("PLTE", p.toByteArray());
    }

    static void writeSeason() throws IOException {
        for (int[] s : SCHEDULES) {
            // s[4], the all-star day, is not passed on; it only records the free day.
            write(s[0], schedule(s[1], s[2], s[3]));
        }
        write(PALETTE_42, palette());
    }

    // =============================================================================================
    // 7. MATCH (class Game): the player sprites 29 and 41, the HUD bar image 30, the HUD layout
    //    (ScoreClock), the line picker layout 94 (PlayerSelectScreen), the rink map and its tile
    //    strip (TileBarrier), the puck and net sprites, the AMR clips. New names 210-216,
    //    id = (size << 12) | name.
    // =============================================================================================

    static final int GOALIE_29 = 19292189;     // Coach.spawnPlayers, slot 5
    static final int SKATER_41 = 68116521;     // Coach.spawnPlayers, slots 0-4 and the spare
    static final int HUD_BAR_30 = 3911710;     // AppNHL2007.leftBarImageId: ScoreClock second-row image
    static final int HUD_210 = (252 << 12) | 210;       // Game: ScoreClock layout, 13 records
    static final int RINK_211 = (4104 << 12) | 211;     // Game: TileBarrier map
    static final int TILES_212 = (256 << 12) | 212;     // Game: the map's tile strip (PNG)
    static final int PUCK_213 = (256 << 12) | 213;      // Game: the puck
    static final int NET_214 = (256 << 12) | 214;       // Game: both nets (ChaseController)
    static final int GOAL_215 = (7 << 12) | 215;        // Game: the goal clip (AudioPlayer)
    static final int HORN_216 = (7 << 12) | 216;        // Game: the horn that ends a period
    // The smallest AMR file: its magic and one silent frame (frame type 15, no data).
    static final byte[] SILENT_AMR = {'#', '!', 'A', 'M', 'R', '\n', 0x7C};

    // Animations are group * 8 + facing: a skater needs 80 (boost group 9 is 72-79 and is used
    // only when frameCount >= 80), the goalie 72 (groups 0-8). Two pieces at 8 per second, so
    // every animation ends with event 201 after 250 ms.
    static final int SKATER_FRAMES = 80, SKATER_W = 10, SKATER_H = 12;
    static final int GOALIE_FRAMES = 72, GOALIE_W = 14, GOALIE_H = 14;
    static final int PLAYER_DELAY = 8;
    static final int TEAM_ENTRY = 7;           // palette entry 7 = homeStart (home) / tint5 (away)

    // Rink map: 26 x 52 cells of 8 pixels = 208 x 416 (the rink Player2 plays on). Boards 8 px in
    // from the sides and 16 from the ends (Game sets TileBarrier.boardBounds to match), corner arcs
    // of 36 px, goal lines at 56 / 360, zone lines at 152 / 264, centre line at 208.
    static final int CELL = 8, COLUMNS = 26, ROWS = 52;
    // Tile strip, 1-based: 1 ice, 2 boards, 3 red line at the top of the cell, 4 blue line at the
    // top, 5 blue line at the bottom, 6 red line at the bottom.
    static final int ICE = 0xC8D8E8, BOARDS = 0x404858, RED = 0xC02020, BLUE = 0x2040C0;
    static final int[][] TILE_STRIPES = {
        // colour, first row, rows
        { ICE, 0, 0 }, { BOARDS, 0, 8 }, { RED, 0, 2 }, { BLUE, 0, 3 }, { BLUE, 5, 3 }, { RED, 6, 2 },
    };

    static {
        // ---- HUD: ScoreClock (Game). A full-screen overlay (a smaller view would make Level
        //      clip it to the first row) drawing a bar as high as image 30 at the top: 10 / 20
        //      team codes, 11 / 21 scores, 30 period, 40-44 clock (M M : S S; under a minute
        //      S S . tenth). Second row (over image 30 while a penalty runs): 60-62 penalty time
        //      (M S S; the colon is drawn in image 30).
        layout(HUD_210, "match HUD", 88, 110, 176, 220,
            rec(10,      0,          TEXT,   24,   6,  0,  36,  11,   0,   0,  CC),
            rec(11,      0,          TEXT,   50,   6,  0,  14,  11,   0,   0,  CC),
            rec(20,      0,          TEXT,   78,   6,  0,  36,  11,   0,   0,  CC),
            rec(21,      0,          TEXT,  104,   6,  0,  14,  11,   0,   0,  CC),
            rec(30,      0,          TEXT,  122,   6,  0,  16,  11,   0,   0,  CC),
            rec(40,      0,          TEXT,  138,   6,  0,   7,  11,   0,   0,  CC),
            rec(41,      0,          TEXT,  144,   6,  0,   7,  11,   0,   0,  CC),
            rec(42,      0,          TEXT,  149,   6,  0,   4,  11,   0,   0,  CC),
            rec(43,      0,          TEXT,  154,   6,  0,   7,  11,   0,   0,  CC),
            rec(44,      0,          TEXT,  160,   6,  0,   7,  11,   0,   0,  CC),
            rec(60,      0,          TEXT,  146,  18,  0,   7,  11,   0,   0,  CC),
            rec(61,      0,          TEXT,  155,  18,  0,   7,  11,   0,   0,  CC),
            rec(62,      0,          TEXT,  161,  18,  0,   7,  11,   0,   0,  CC));

        // ---- 94: PlayerSelectScreen 1548382 (line picker, key 0 with manual lines). A popup
        //      view (smaller than the screen, so the match stays drawn around it): 90 frame
        //      (sets the popup's size and place), 80 line name, 1..5 numbers, 11..15 names.
        List<Rec> pick = new ArrayList<Rec>();
        pick.add(rec(90,     0,          BOX,    88, 110,  0, 150, 100,   0,   0,  LT));
        pick.add(rec(80,     0,          TEXT,   88,  72,  0, 140,  11,   0,   0,  CC));
        for (int k = 0; k < 5; k++) {
            // Popup rows sit at y 90 to 142.
            pick.add(rec(1 + k,  0,      TEXT,   40,  90 + 13 * k, 0, 20, 11, 0,  0,  CC));
            pick.add(rec(11 + k, 0,      TEXT,  100,  90 + 13 * k, 0, 90, 11, 0,  0,  LC));
        }
        // A 152 x 100 view around (88, 110).
        layout(1548382, "line picker", 88, 110, 152, 100, pick.toArray(new Rec[0]));
    }

    /**
     * A player sprite: `frames` animations of 2 pieces, all on one w x h box of palette entry
     * TEAM_ENTRY, anchored at its centre. The 16-entry PLTE is the 60-byte chunk of record 42, so
     * the team palette (Player2.extraData) can be pasted over it byte for byte.
     */
    static byte[] playerSprite(int frames, int w, int h) {
        // Animation f uses pieces 2f and 2f + 1: 160 pieces for the skater, 144 for the goalie.
        int p = frames * 2;
        int[] pieceCount = new int[frames];
        int[] delay = new int[frames];
        int[] firstPiece = new int[frames];
        for (int f = 0; f < frames; f++) {
            pieceCount[f] = 2;
            delay[f] = PLAYER_DELAY;
            firstPiece[f] = 2 * f;
        }
        // imageIndex stays all 0, so every piece shows the single image and only one IDAT is
        // written.
        int[] imageIndex = new int[p];
        int[] pw = new int[p];
        int[] ph = new int[p];
        int[] px = new int[p];
        int[] py = new int[p];
        for (int k = 0; k < p; k++) {
            pw[k] = w;
            ph[k] = h;
            px[k] = w / 2;
            py[k] = h / 2;
        }
        // 8-bit indexed rows are a filter byte 0 (the array default), then w bytes of entry 7. A
        // 10 x 12 skater is 12 * 11 = 132 raw bytes.
        byte[] raw = new byte[h * (1 + w)];
        for (int y = 0; y < h; y++) {
            Arrays.fill(raw, y * (1 + w) + 1, (y + 1) * (1 + w), (byte) TEAM_ENTRY);
        }
        List<byte[]> images = new ArrayList<byte[]>();
        images.add(raw);
        // The PLTE here is the same 60-byte chunk that is written as file 42.
        return spriteFile(w, h, 3, 8, new byte[][] { palette() }, w, h, 0, 0, pieceCount, delay, firstPiece,
                imageIndex, pw, ph, px, py, images);
    }

    /** An RGB PNG of one colour, with white dots at the (x, y) pairs given. */
    static byte[] plainPng(int w, int h, int rgb, int... dots) {
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int o = y * (1 + 3 * w) + 1 + 3 * x;
                raw[o] = (byte) (rgb >> 16);
                raw[o + 1] = (byte) (rgb >> 8);
                raw[o + 2] = (byte) rgb;
            }
        }
        // Dots are x, y pairs and must lie inside the image. An odd count leaves the last value
        // unpaired and throws.
        for (int i = 0; i < dots.length; i += 2) {
            int o = dots[i + 1] * (1 + 3 * w) + 1 + 3 * dots[i];
            raw[o] = raw[o + 1] = raw[o + 2] = (byte) 0xFF;
        }
        return png(w, h, 2, raw, null);
    }

    /** The tile strip: one 8 x 8 tile per TILE_STRIPES row, ice with a coloured band. */
    static byte[] tileStrip() {
        // One 8-px tile per stripe, side by side: 6 tiles make a 48 x 8 strip, the sheet width
        // rinkMap writes.
        int w = CELL * TILE_STRIPES.length;
        byte[] raw = new byte[CELL * (1 + 3 * w)];
        for (int y = 0; y < CELL; y++) {
            for (int x = 0; x < w; x++) {
                int[] t = TILE_STRIPES[x / CELL];
                // Rows outside the band are ice. ICE's empty band gives a plain tile, and BOARDS'
                // 8 rows fill its whole tile.
                int rgb = y >= t[1] && y < t[1] + t[2] ? t[0] : ICE;
                int o = y * (1 + 3 * w) + 1 + 3 * x;
                raw[o] = (byte) (rgb >> 16);
                raw[o + 1] = (byte) (rgb >> 8);
                raw[o + 2] = (byte) rgb;
            }
        }
        return png(w, CELL, 2, raw, null);
    }

    /** Tile of the rink cell (c, r), by the centre of the cell. */
    static int rinkTile(int c, int r) {
        int x = c * CELL + CELL / 2;
        int y = r * CELL + CELL / 2;
        // A cell whose centre lies outside x 8..199 or y 16..399 is boards tile 2.
        if (x < 8 || x >= 200 || y < 16 || y >= 400) return 2;
        // outside a corner arc (centres 36 px in from the corners of the boards)
        int ax = x < 44 ? 44 : x > 164 ? 164 : x;
        int ay = y < 52 ? 52 : y > 364 ? 364 : y;
        if ((x - ax) * (x - ax) + (y - ay) * (y - ay) > 36 * 36) return 2;
        // The board checks run first, so a line row keeps boards at its ends.
        if (r == 6) return 6;          // goal line 54-56
        if (r == 45 || r == 26) return 3;   // goal line 360-362, centre line 208-210
        if (r == 19) return 4;         // zone line 152-155
        if (r == 32) return 5;         // zone line 261-264
        return 1;
    }

    /**
     * TileBarrier map (TileBarrier.start): LE32 total length (counting itself), then u16le sheet
     * width and height, s8 cell width and height, 2 unused, u16le tile limit, u16le layers,
     * 8 unused, an empty 0-terminated name padded to offset 24, 2 unused, u16le palette size,
     * u16le columns, u16le rows, 12 unused, then tiles, attributes and shades (columns * rows
     * bytes each, each table on a 4-byte boundary).
     */
    static byte[] rinkMap() {
        int n = COLUMNS * ROWS;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The file is a 4-byte length, 44 header bytes, then three tables of 26 * 52 = 1352 bytes.
        // 4 + 44 + 4056 = 4104, exactly the declared size of file 211. 1352 is a multiple of 4, so
        // every table stays 4-byte aligned after the 48-byte header.
        int length = 4 + 44 + 3 * n;
        // The length is little-endian, unlike the big-endian u32 used by the other files.
        b.write(length);
        b.write(length >> 8);
        b.write(length >> 16);
        b.write(length >> 24);
        // The sheet is the tile strip (48 x 8) and the tile limit is its 6 tiles, on one layer.
        le16(b, CELL * TILE_STRIPES.length);
        le16(b, CELL);
        s8(b, CELL);
        s8(b, CELL);
        b.write(0); b.write(0);
        le16(b, TILE_STRIPES.length);
        le16(b, 1);
        for (int i = 0; i < 8; i++) b.write(0);
        for (int i = 0; i < 4; i++) b.write(0);        // empty name, padded: next offset 24
        b.write(0); b.write(0);
        // The palette size is 0.
        le16(b, 0);
        le16(b, COLUMNS);
        le16(b, ROWS);
        for (int i = 0; i < 12; i++) b.write(0);
        // Tiles go row by row, columns within a row, with values 1..6 as 1-based strip indices.
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLUMNS; c++) {
                b.write(rinkTile(c, r));
            }
        }
        // The attribute and shade tables are all zero.
        for (int i = 0; i < 2 * n; i++) b.write(0);
        return b.toByteArray();
    }

    /**
     * The low byte goes first; only the low 16 bits of v are written.
     */
    static void le16(ByteArrayOutputStream b, int v) {
        b.write(v);
        b.write(v >>> 8);
    }

    static void writeMatch() throws IOException {
        write(GOALIE_29, playerSprite(GOALIE_FRAMES, GOALIE_W, GOALIE_H));
        write(SKATER_41, playerSprite(SKATER_FRAMES, SKATER_W, SKATER_H));
        // The penalty clock's colon (M:SS) sits in this image, between fields 60 and 61 (x 150):
        // the code writes only the digits, and the image shows only while they do.
        write(HUD_BAR_30, plainPng(48, 12, 0x602020, 22, 4, 22, 7));
        write(RINK_211, rinkMap());
        write(TILES_212, tileStrip());
        // The puck is 3 x 3, centred at (1, 1).
        write(PUCK_213, solidSprite(3, 3, 0x101010, 2, false, 1, 1));
        // The net is 32 x 8, anchored at its top middle (16, 0).
        write(NET_214, solidSprite(32, 8, 0xC01010, 2, false, 16, 0));
        // Both clips are the same 7 bytes, exactly their declared size of 7.
        write(GOAL_215, SILENT_AMR);
        write(HORN_216, SILENT_AMR);
    }

    // =============================================================================================
    // 8. STRATEGY AND LINES: layout 90 (OptionsScreen 1032282, season hub item 5) and layout 91
    //    (LineupScreen2 3022939, the line editor opened by its items 60-63); the pause menu's
    //    coaching popups 92 (OptionsScreen 1032284) and 9 (OptionsScreen 663561).
    // =============================================================================================

    static {
        // ---- 90: OptionsScreen 1032282. Slot 0 = Coach.tactic (label anchorX 1, value 1001 shows
        //      209 + tactic), slot 1 = awaitingReturn (pull the goalie; 2 / 1002 are hidden outside
        //      a match). Actions: anchorX = sortKey 60-63 line editors (forward lines, defence
        //      pairs, power play, penalty kill), 64 reset the lines (dialog 219 once they were
        //      edited). 2000 = frame box. 13 records at most.
        layout(1032282, "strategy", 88, 110, 176, 220,
            //  anchorX  id          type    x    y   z    w    h  sort  rgb  align
            rec(1000,    141,        TEXT,   88,  14,  0, 172,  20,   0,   0,  CC),
            rec(2000,    0,          BOX,    88, 110,  0, 176, 220,   0,   0,  LT),
            rec(100,     SPR_CURSOR, SPRITE, 88,  48, -1,   0,   0,   0,   0,  LT),
            rec(1,       500,        TEXT,   88,  48,  0, 160,  11,   1,   0,  LC),  // slot 0 tactic
            rec(1001,    0,          TEXT,  132,  48,  0,  72,  11,   0,   0,  RC),
            rec(2,       501,        TEXT,   88,  64,  0, 160,  11,   2,   0,  LC),  // slot 1 (match)
            rec(1002,    0,          TEXT,  132,  64,  0,  72,  11,   0,   0,  RC),
            rec(60,      214,        TEXT,   88,  88,  0, 160,  11,  60,   0,  LC),
            rec(61,      215,        TEXT,   88, 104,  0, 160,  11,  61,   0,  LC),
            rec(62,      216,        TEXT,   88, 120,  0, 160,  11,  62,   0,  LC),
            rec(63,      217,        TEXT,   88, 136,  0, 160,  11,  63,   0,  LC),
            rec(64,      502,        TEXT,   88, 160,  0, 160,  11,  64,   0,  LC));

        // ---- 91: LineupScreen2 3022939. 1000 title (214 + type, set by the code); one row per
        //      slot s = 0..8 (slots past the type's count are removed by the code): 11+s row label
        //      (40.. "Line n", set by the code; 20 px or wider, narrower switches to 354.. "L1"),
        //      21+s position (76.., set by the code), 1+s player name (selectable, sortKey = slot
        //      number s+1), 31+s jersey number. No cursor sprite: MenuSprite frames the selected
        //      name. The penalty kill moves its last row down by half a row. 37 records (<= 40).
        List<Rec> lines = new ArrayList<Rec>();
        lines.add(rec(1000,      0,          TEXT,   88,  14,  0, 172,  20,   0,   0,  CC));
        for (int s = 0; s < 9; s++) {
            // Rows are 16 px apart, from y 42 to 170.
            int y = 42 + 16 * s;
            lines.add(rec(11 + s, 0,         TEXT,   24,   y,  0,  40,  11,   0,   0,  LC));
            lines.add(rec(21 + s, 0,         TEXT,   58,   y,  0,  24,  11,   0,   0,  CC));
            lines.add(rec(1 + s,  0,         TEXT,  112,   y,  0,  80,  11, s + 1, 0,  LC));
            lines.add(rec(31 + s, 0,         TEXT,  162,   y,  0,  20,  11,   0,   0,  CC));
        }
        layout(3022939, "line editor", 88, 110, 176, 220, lines.toArray(new Rec[0]));

        // ---- 92: OptionsScreen 1032284, the team's coaching from the pause menu (Game). As 90
        //      (slot 0 tactic, slot 1 pull the goalie, 60-63 line editors, 64 reset), but a popup
        //      (flag 0x800: no fill; the view is smaller than the screen, so the match stays
        //      drawn around it) whose frame 2000 is the panel.
        layout(1032284, "match strategy", 88, 112, 168, 168,
            //  anchorX  id          type    x    y   z    w    h  sort  rgb  align
            rec(2000,    0,          BOX,    88, 112,  0, 168, 168,   0,   0,  LT),
            rec(1000,    141,        TEXT,   88,  42,  0, 160,  20,   0,   0,  CC),
            rec(100,     SPR_CURSOR, SPRITE, 88,  64, -1,   0,   0,   0,   0,  LT),
            rec(1,       500,        TEXT,   88,  64,  0, 152,  11,   1,   0,  LC),  // slot 0 tactic
            rec(1001,    0,          TEXT,  128,  64,  0,  72,  11,   0,   0,  RC),
            rec(2,       501,        TEXT,   88,  78,  0, 152,  11,   2,   0,  LC),  // slot 1 goalie
            rec(1002,    0,          TEXT,  128,  78,  0,  72,  11,   0,   0,  RC),
            rec(60,      214,        TEXT,   88,  98,  0, 152,  11,  60,   0,  LC),
            rec(61,      215,        TEXT,   88, 112,  0, 152,  11,  61,   0,  LC),
            rec(62,      216,        TEXT,   88, 126,  0, 152,  11,  62,   0,  LC),
            rec(63,      217,        TEXT,   88, 140,  0, 152,  11,  63,   0,  LC),
            rec(64,      502,        TEXT,   88, 160,  0, 152,  11,  64,   0,  LC));

        // ---- 9: OptionsScreen 663561, the coaching variant Game opens in a shootout or a
        //      penalty shot: the line editors and the reset only (its slots would edit
        //      settings[], OptionsScreen:79/123/145, so no tactic and no goalie). Popup as 92.
        layout(663561, "match lines", 88, 112, 168, 132,
            rec(2000,    0,          BOX,    88, 112,  0, 168, 132,   0,   0,  LT),
            rec(1000,    503,        TEXT,   88,  60,  0, 160,  20,   0,   0,  CC),
            rec(100,     SPR_CURSOR, SPRITE, 88,  82, -1,   0,   0,   0,   0,  LT),
            rec(60,      214,        TEXT,   88,  82,  0, 152,  11,  60,   0,  LC),
            rec(61,      215,        TEXT,   88,  96,  0, 152,  11,  61,   0,  LC),
            rec(62,      216,        TEXT,   88, 110,  0, 152,  11,  62,   0,  LC),
            rec(63,      217,        TEXT,   88, 124,  0, 152,  11,  63,   0,  LC),
            rec(64,      502,        TEXT,   88, 144,  0, 152,  11,  64,   0,  LC));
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
        // An existing folder is used as it is. A name taken by a file makes mkdirs fail and stops
        // the run.
        if (!outDir.isDirectory() && !outDir.mkdirs()) {
            throw new IOException("cannot create " + outDir);
        }
        Map<Integer, boolean[][]> glyphs = buildGlyphs();
        // Font 22 has 1 px between letters and a space advance of 3. Font 23 uses the same glyphs
        // at 2x, with spacing 2 and space 6.
        write(FONT_SMALL_ID, fontFile(glyphs, 1, INK_SMALL, 1, 3));
        write(FONT_TITLE_ID, fontFile(glyphs, TITLE_SCALE, INK_TITLE, TITLE_SCALE, 3 * TITLE_SCALE));

        // One table serves all three language files.
        byte[] text = textTable();
        write(TEXT_99, text);
        write(TEXT_100, text);
        write(TEXT_101, text);

        for (int[] s : SPLASH) {
            // A 1 x 1 RGB image: filter byte 0, then the splash colour.
            write(s[0], png(1, 1, 2, new byte[] { 0, (byte) (s[1] >> 16), (byte) (s[1] >> 8), (byte) s[1] }, null));
        }

        // The cursor is anchored at its centre (84, 5).
        write(SPR_CURSOR, solidSprite(CURSOR_W, CURSOR_H, CURSOR_RGB, 2, false, CURSOR_W / 2, CURSOR_H / 2));
        // Three frames with the last one hidden: frames 0 and 1 show the arrow, frame 2 draws
        // nothing. The anchor is (3, 1).
        write(SPR_ARROW, solidSprite(ARROW_W, ARROW_H, ARROW_RGB, 3, true, ARROW_W / 2, ARROW_H / 2));
        write(SPR_DIALOG_SIDE, solidSprite(1, 1, 0x000000, 2, false, 0, 0));

        writeTeams();
        writeSeason();
        writeMatch();

        for (Layout l : LAYOUTS) {
            write(l.id, l.bytes());
        }

        System.out.println("file  bytes  declared");
        for (Map.Entry<Integer, Integer> e : written.entrySet()) {
            // declared.get never returns null, because write() fills both maps together.
            System.out.printf("%4d %6d %9d%n", e.getKey(), e.getValue(), declared.get(e.getKey()));
        }
    }

    static void write(int id, byte[] data) throws IOException {
        // The low 12 bits of an id are the file name and the next 20 bits the declared size.
        // SPR_CURSOR = (256 << 12) | 202 is file "202", allowed at most 256 bytes.
        int name = id & 0xFFF;
        int size = (id >> 12) & 0xFFFFF;
        // The size is checked before the file is opened, so an oversized resource leaves no file
        // behind. Files written earlier in the run stay on disk.
        if (data.length > size) {
            throw new IllegalStateException("file " + name + " is " + data.length
                    + " bytes, over its declared size " + size);
        }
        FileOutputStream out = new FileOutputStream(new File(outDir, String.valueOf(name)));
        try {
            out.write(data);
        } finally {
            out.close();
        }
        // A later write to the same name replaces both the file and its report entry, so file
        // names must be unique across all sections.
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
            int[] widths = new int[chars.length()];
            List<String[]> rows = new ArrayList<String[]>();
            for (int r = 1; r < bank.length; r++) {
                // Tokens are split on runs of spaces, so ' ' cannot be drawn in a bank. It is
                // built as piece 32 in fontFile.
                String[] tokens = bank[r].trim().split(" +");
                for (int g = 0; g < tokens.length; g++) {
                    // Widths come from the first pixel row only. A shorter token in a later row
                    // throws StringIndexOutOfBoundsException, and a longer one is cut to that
                    // width. Each row needs at least one token per character.
                    if (r == 1) {
                        widths[g] = tokens[g].length();
                    }
                }
                rows.add(tokens);
            }
            for (int g = 0; g < chars.length(); g++) {
                // A bank with fewer than GLYPH_ROWS pixel rows leaves the rest false, giving blank
                // descenders. More rows than that would throw.
                boolean[][] px = new boolean[GLYPH_ROWS][widths[g]];
                // Row r of px comes from bank string r + 1, since bank[0] holds the characters.
                for (int r = 0; r < rows.size(); r++) {
                    for (int x = 0; x < widths[g]; x++) {
                        px[r][x] = rows.get(r)[g].charAt(x) == '#';
                    }
                }
                // A character listed in two banks keeps the pixels of the later bank.
                glyphs.put((int) chars.charAt(g), px);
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
        // Bytes 0..254 each get one piece; byte 255 has none.
        int pieces = 255;
        // The line height is 9 rows times scale: 9 px for font 22, 18 px for font 23.
        int h = GLYPH_ROWS * scale;
        int[] imageIndex = new int[pieces];
        int[] w = new int[pieces];
        int[] hh = new int[pieces];
        int[] px = new int[pieces];
        int[] py = new int[pieces];
        List<byte[]> images = new ArrayList<byte[]>();
        // image 0: blank, at the size of piece 32
        images.add(indexedRows(new boolean[h][SPACE_GLYPH_WIDTH * scale]));
        // Pieces are visited in byte order, so glyph images are appended in the order the loader
        // assigns IDATs. '!' (33) gets image 1 and '"' (34) image 2.
        for (int c = 0; c < pieces; c++) {
            hh[c] = h;
            py[c] = h;        // glyph top = baseline - h = top of the line box
            px[c] = 0;
            if (c == 32) {
                // Piece 32 uses the blank image at full width: 3 px at scale 1, 6 px at scale 2.
                w[c] = SPACE_GLYPH_WIDTH * scale;
                imageIndex[c] = 0;
            } else if (glyphs.containsKey(c)) {
                boolean[][] g = scaled(glyphs.get(c), scale);
                w[c] = g[0].length;
                imageIndex[c] = images.size();
                images.add(indexedRows(g));
            } else {
                // A byte with no glyph keeps width 0. It advances nothing and draws blank image 0.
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
        // Two-entry palette: index 0 is black, made transparent by the tRNS chunk, and index 1 is
        // the ink that indexedRows sets.
        byte[] plte = { 0, 0, 0, (byte) (ink >> 16), (byte) (ink >> 8), (byte) ink };
        byte[] trns = { 0 };    // palette index 0 transparent, index 1 opaque ink
        // IHDR carries the size of image 0 (3*scale x 9*scale) at 1 bit indexed. cellW is 5*scale,
        // the width of every digit glyph. All delays are 0.
        return spriteFile(SPACE_GLYPH_WIDTH * scale, h, 3, 1,
                new byte[][] { chunk("PLTE", plte), chunk("tRNS", trns) },
                5 * scale, h, spacing, space, frames, new int[pieces], firstPiece,
                imageIndex, w, hh, px, py, images);
    }

    /**
     * Nearest-neighbour enlargement: each pixel becomes an s x s block, so a 5 x 9 glyph becomes
     * 10 x 18 at s = 2.
     */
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
        // One bit per pixel, most significant bit first, rounded up to whole bytes. 5 px take 1
        // byte and 10 px take 2, plus a 0 filter byte per row. px must have at least one row.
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
            // Only image 0 receives an IDAT, so image index 1 stays null and the hidden frame
            // draws nothing.
            imageIndex[f] = hidden ? 1 : 0;
            pw[f] = hidden ? 0 : w;
            ph[f] = hidden ? 0 : h;
            px[f] = hidden ? 0 : ax;
            py[f] = hidden ? 0 : ay;
        }
        // RGB scanlines are a 0 filter byte, then 3 bytes per pixel. The 168 x 11 cursor is 11 *
        // 505 = 5555 raw bytes before deflate.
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
        // Colour type 2 at 8 bits, with no extra chunks and all delays 0.
        return spriteFile(w, h, 2, 8, new byte[0][], w, h, 0, 0, pieceCount, new int[frameCount], firstPiece,
                imageIndex, pw, ph, px, py, images);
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
            int[] imageIndex, int[] w, int[] h, int[] px, int[] py, List<byte[]> images) {
        // j is the frame count. Per-frame arrays hold j entries and per-piece arrays P entries, so
        // the body is 8 + 4j + 8P bytes. A 2-frame solid sprite gives 8 + 8 + 16 = 32; the skater
        // gives 8 + 320 + 1280 = 1608.
        int j = pieceCount.length;
        ByteArrayOutputStream anm = new ByteArrayOutputStream();
        anm.write(0);
        // cellW, cellH, originX and originY are single bytes, so only 0..255 survive. The 168-px
        // cursor is the widest cell written here.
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
        // Piece anchors are signed bytes, -128..127. The cursor's centre anchor 84 is the largest
        // one used.
        for (int v : px) s8(anm, v);
        for (int v : py) s8(anm, v);
        byte[] anmBody = anm.toByteArray();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] sig = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 };
        out.write(sig, 0, 8);
        // IHDR comes first so its width and height stay at bytes 0x10-0x17, where buildFrameImage
        // patches them. The callers pass the size of image 0.
        byte[] ihdr = chunk("IHDR", ihdrBody(ihdrW, ihdrH, bitDepth, colourType));
        out.write(ihdr, 0, ihdr.length);
        for (byte[] c : headerChunks) {
            out.write(c, 0, c.length);
        }
        // mANM sits after the header chunks and before the first IDAT, the place the class comment
        // requires.
        byte[] anmChunk = chunk("mANM", anmBody);
        out.write(anmChunk, 0, anmChunk.length);

        // IDAT order: the loader gives each IDAT to the first piece (in piece order) whose image
        // slot is still empty and whose width is not 0. buildFrameImage needs signature + header
        // chunks + one IDAT + 12 (IEND) bytes in a buffer of min(declared size, 4096) bytes.
        for (int i = 0; i < images.size(); i++) {
            byte[] idat = chunk("IDAT", zlib(images.get(i)));
            out.write(idat, 0, idat.length);
        }
        byte[] iend = chunk("IEND", new byte[0]);
        out.write(iend, 0, iend.length);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // PNG helpers
    // ---------------------------------------------------------------------------------------------

    static byte[] png(int w, int h, int colourType, byte[] raw, byte[][] extra) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] sig = { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 };
        out.write(sig, 0, 8);
        // Plain images are always 8 bits per sample.
        byte[] c = chunk("IHDR", ihdrBody(w, h, 8, colourType));
        out.write(c, 0, c.length);
        // Extra chunks sit between IHDR and IDAT. null means none.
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
        // Compression method 0, filter method 0, no interlace; the IHDR body is 13 bytes.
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
        // The CRC covers the type and data but not the length, as PNG requires. The cast keeps the
        // low 32 bits of getValue for u32.
        crc.update(t);
        crc.update(data);
        u32(b, (int) crc.getValue());
        return b.toByteArray();
    }

    static byte[] zlib(byte[] raw) {
        // The default Deflater writes the zlib header and Adler-32 trailer that IDAT data needs.
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Deflating repeats until finished, since one 4096-byte buffer may not hold the output.
        while (!d.finished()) {
            int n = d.deflate(buf);
            b.write(buf, 0, n);
        }
        d.end();
        return b.toByteArray();
    }

    static void u32(ByteArrayOutputStream b, int v) {
        // >>> plus write's low-8-bit rule give the big-endian bytes of any int, negative values
        // included.
        b.write(v >>> 24);
        b.write(v >>> 16);
        b.write(v >>> 8);
        b.write(v);
    }

    static void u16(ByteArrayOutputStream b, int v) {
        // Values above 65535 lose their high bits.
        b.write(v >>> 8);
        b.write(v);
    }

    static void s8(ByteArrayOutputStream b, int v) {
        // s8 writes the same byte as u8: -5 becomes 0xFB.
        b.write(v);
    }

    static void u8(ByteArrayOutputStream b, int v) {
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
            // A repeated id keeps the later string.
            m.put(id, s);
        }
        return m;
    }

    /** 3 unused bytes, (max+2) u16 BE absolute offsets, then the strings (no terminators). */
    static byte[] textTable() {
        Map<Integer, String> m = textMap();
        // With max = 503 there are 505 words, and the data starts at byte 3 + 1010 = 1013.
        int max = ((TreeMap<Integer, String>) m).lastKey();
        // The extra word closes the last entry, since entry k ends at word k + 1.
        int words = max + 2;
        int dataStart = 3 + 2 * words;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[words];
        for (int k = 0; k < words; k++) {
            offsets[k] = dataStart + data.size();
            // A missing id gets a zero-length entry. Entries 0..3 all start at 1013, and "0"
            // (entry 3) ends at 1014.
            String s = m.get(k);
            if (s != null) {
                // getBytes uses the platform charset. With ASCII-only texts every character is one
                // byte.
                byte[] b = s.getBytes();
                data.write(b, 0, b.length);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        out.write(0);
        for (int o : offsets) {
            // Offsets are u16, so the data must end before byte 65536.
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
        /**
         * Field order follows rec()'s parameters and the record bytes.
         */
        int anchorX, id, type, x, y, z, w, h, sortKey, rgb, align;
    }

    static final class Layout {
        int id;
        String name;
        /**
         * Full screens pass 88, 110, 176, 220. Popups pass the same centre and size as their frame
         * box.
         */
        int pX, pY, vX, vY;
        Rec[] recs;

        byte[] bytes() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // header: 0-1 unused, 2-5 background image id, 6 unused, 7 pX, 8 pY, 9 unused,
            // 10 vX, 11 vY, 12-16 unused, 17 record count
            b.write(0); b.write(0);
            // Background image id 0.
            u32(b, 0);
            b.write(0);
            u8(b, pX); u8(b, pY);
            b.write(0);
            u8(b, vX); u8(b, vY);
            for (int i = 0; i < 5; i++) b.write(0);
            // The record count is one byte, so a layout holds at most 255 records.
            u8(b, recs.length);
            for (Rec r : recs) {
                // A record is 18 bytes: 2 + 4 + 1 + 3 + 2 + 2 + 3 + 1.
                u16(b, r.anchorX);
                u32(b, r.id);
                u8(b, r.type);
                // x, y, w and h are unsigned bytes (0..255), enough for the 176 x 220 screen. z is
                // the record's one signed byte; the cursors use -1.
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
        // Layouts are written in the order added, after all other files.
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
}
