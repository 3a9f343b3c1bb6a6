/*
 * Drives the title menu of one shared running MIDlet through Phone, pressing keys with timed taps
 * and reading or writing the game's fields by reflection. The tests run in their @Order sequence,
 * and each one starts where the previous one left the canvas: cursor position, option flags and
 * screen state all carry over. Resource loads are checked by noting the size of Phone.loaded
 * before an action and looking only at what loadedSince returns afterwards. Exit is ordered last
 * because it ends the MIDlet the other tests share.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/** The title menu and the screens it opens, on one MIDlet; exit comes last. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest {
    /**
     * Compared as an exact string against the resource paths Phone.loaded records, to tell when
     * the theme was opened.
     */
    static final String THEME = "/Stalker_-_ThemeMusic.mid";

    @BeforeAll
    static void start() {
        // Phone.start blocks until screen state 2, so the first test begins with the menu already
        // showing.
        Phone.start();
    }

    @Test
    @Order(1)
    void startRunsEveryLoadingStepThenTitleMenuWithTheTheme() {
        // A loadStep of 6 shows the start-up sequence ran to its end before the menu appeared.
        assertEquals(6, Phone.num(Phone.canvas, "loadStep"));
        assertTrue(Phone.get("Resources", "menuImage") != null && Phone.get("Resources", "arrowImage") != null);
        assertTrue(Phone.loaded.contains(THEME));
        // The title menu is menuMode 0 with seven entries; PlayTest sees mode 1 with eight entries
        // for the pause menu.
        assertEquals(0, Phone.num(Phone.canvas, "menuMode"));
        assertEquals(7, ((byte[]) Phone.get(Phone.canvas, "currentMenu")).length);
        // menuEntry reads currentMenu at menuCursor; the id is boxed as a Short because reflective
        // invoke will not narrow an Integer to a short parameter.
        assertEquals("CONTINUE", Phone.call("Resources", "getText", (short) Phone.menuEntry()));
    }

    @Test
    @Order(2)
    void cursorWrapsAtBothEnds() {
        assertEquals(0, Phone.num(Phone.canvas, "menuCursor"));
        // With seven entries, moving up from index 0 wraps to the last index, 6, and moving down
        // from 6 wraps back to 0.
        Phone.tap(Canvas.KEY_NUM2);
        assertEquals(6, Phone.num(Phone.canvas, "menuCursor"));
        Phone.tap(Canvas.KEY_NUM8);
        assertEquals(0, Phone.num(Phone.canvas, "menuCursor"));
        // This leaves the cursor at 1, where the next test's choose starts stepping down.
        Phone.tap(Canvas.KEY_NUM8);
        assertEquals(1, Phone.num(Phone.canvas, "menuCursor"));
    }

    @Test
    @Order(3)
    void optionsToggleAndAreReadAtTheNextStart() {
        // choose taps down at most eight times looking for the entry with this text id, then
        // fires; the assertions show that 14 toggles soundEnabled and 16 toggles musicEnabled.
        Phone.choose(23);
        Phone.choose(14);
        assertFalse((Boolean) Phone.get("Resources", "soundEnabled"));
        assertTrue((Boolean) Phone.get("Resources", "musicEnabled"));
        Phone.choose(16);
        assertFalse((Boolean) Phone.get("Resources", "musicEnabled"));
        // Forcing both flags true in memory before loadSettings proves the false values were
        // stored and read back, not merely left in the fields.
        Phone.set("Resources", "soundEnabled", true);
        Phone.set("Resources", "musicEnabled", true);
        Phone.call("Resources", "loadSettings");
        assertFalse((Boolean) Phone.get("Resources", "soundEnabled"));
        assertFalse((Boolean) Phone.get("Resources", "musicEnabled"));

        // Only loads after this point count, so the theme opened at start-up cannot satisfy the
        // check below.
        int before = Phone.loaded.size();
        Phone.choose(16);
        assertTrue((Boolean) Phone.get("Resources", "musicEnabled"));
        assertTrue(Phone.loadedSince(before).contains(THEME));
        // Toggling 14 again turns sound back on, which the shot-sound check in test 6 needs; 22
        // returns to the seven-entry title menu.
        Phone.choose(14);
        Phone.choose(22);
        assertEquals(0, Phone.num(Phone.canvas, "menuMode"));
        assertEquals(7, ((byte[]) Phone.get(Phone.canvas, "currentMenu")).length);
    }

    @Test
    @Order(4)
    void helpAndAboutShowWrappedPages() {
        // Text id 5 opens screen state 6 with text 25 as its message.
        Phone.choose(5);
        assertEquals(6, Phone.num(Phone.canvas, "screenState"));
        assertEquals(Phone.call("Resources", "getText", (short) 25), Phone.get(Phone.canvas, "textMessage"));
        // Painting a frame runs the wrap before textScrollMax is read; the value must fall
        // strictly inside the text, so the help needs a second page.
        Phone.screen();
        int nextPage = Phone.num(Phone.canvas, "textScrollMax");
        assertTrue(nextPage > 0 && nextPage < ((String) Phone.get(Phone.canvas, "textMessage")).length());
        // UP moves textScroll to the start of that next page; FIRE then returns to the menu, state
        // 2.
        Phone.tap(Canvas.UP);
        assertEquals(nextPage, Phone.num(Phone.canvas, "textScroll"));
        Phone.tap(Canvas.FIRE);
        assertEquals(2, Phone.num(Phone.canvas, "screenState"));

        Phone.choose(4);
        // The page opened by 4 contains text 27 rather than equalling it, so it shows more than
        // that text.
        assertTrue(((String) Phone.get(Phone.canvas, "textMessage")).contains((String) Phone.call("Resources", "getText", (short) 27)));
        Phone.tap(Canvas.FIRE);
        assertEquals(2, Phone.num(Phone.canvas, "screenState"));
    }

    @Test
    @Order(5)
    void highScoresShowTheFiveDefaults() {
        Phone.choose(3);
        assertEquals(5, Phone.num(Phone.canvas, "screenState"));
        // Scores and names come as newline-joined columns; with the in-memory record store the
        // five defaults fall from 500 in steps of 113: 500, 387, 274, 161, 48.
        assertEquals("500\n387\n274\n161\n48\n", Phone.get(Phone.canvas, "textMessage"));
        assertEquals("NOVA\nORBIT\nPIXEL\nQUARK\nRADAR\n", Phone.get(Phone.canvas, "textSubtitle"));
        Phone.tap(Canvas.FIRE);
    }

    @Test
    @Order(6)
    void effectsPlayUnderTheirOptionAndTheThemeInMenus() {
        // The fire key only shoots in play; the shot's sound loads because test 3 turned sound
        // back on.
        Phone.newGame();
        int before = Phone.loaded.size();
        Phone.tap(Canvas.KEY_NUM5);
        assertTrue(Phone.loadedSince(before).contains("/Sound_Player_Shoot.amr"));

        Phone.set("Resources", "soundEnabled", false);
        // The 450 ms wait keeps the second shot from being refused for coming too soon, so ammo
        // falling from 39 to 38 proves it fired while no sound loaded.
        Phone.sleep(450);
        before = Phone.loaded.size();
        Phone.tap(Canvas.KEY_NUM5);
        assertEquals(38, Phone.num(Phone.player(), "ammo"));
        assertFalse(Phone.loadedSince(before).contains("/Sound_Player_Shoot.amr"));

        before = Phone.loaded.size();
        // Leaving play with the soft key opens a menu and opens the theme again.
        Phone.tap(-1);
        assertTrue(Phone.loadedSince(before).contains(THEME));
    }

    @Test
    @Order(7)
    void exitEndsTheMidlet() {
        // The current MIDlet is captured so that its replacement, or null, can be detected after
        // choosing text 6 from the pause menu left by test 6.
        Object game = MIDletBridge.getCurrentMIDlet();
        Phone.choose(6);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != game, 5000);
        assertNotSame(game, MIDletBridge.getCurrentMIDlet());
    }
}
