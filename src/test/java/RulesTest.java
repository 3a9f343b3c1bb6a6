/*
 * Calls game methods directly on the running MIDlet through Phone.call, under the frame lock, to
 * check score ranking, hit-box overlap, text wrapping, save guarding and the shot limit while the
 * title menu shows. JUnit runs unordered methods at a default order below Integer.MAX_VALUE, so
 * the last test, which starts a game and loads a level that fails, runs after all the others.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The rules the jobs rest on, called on the running MIDlet while it shows its title menu; the
 * last test starts a game. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RulesTest {
    @BeforeAll
    static void start() {
        Phone.start();
    }

    @Test
    void scoreTableKeepsDescendingOrderAndRanksATieAbove() {
        // findScorePosition gives the index a score would take: a tie with 500 goes to 0, above
        // the existing entry, and 47, below the last default 48, gives -1.
        assertEquals(0, Phone.call("Resources", "findScorePosition", (short) 500));
        assertEquals(1, Phone.call("Resources", "findScorePosition", (short) 499));
        assertEquals(4, Phone.call("Resources", "findScorePosition", (short) 48));
        assertEquals(-1, Phone.call("Resources", "findScorePosition", (short) 47));

        // Adding 387 pushes 48 off the five-entry table and puts TIE above the old 387; 10 does
        // not rank and changes nothing.
        Phone.call("Resources", "addHighScore", (short) 387, "TIE");
        Phone.call("Resources", "addHighScore", (short) 10, "LOW");
        assertEquals("500\n387\n387\n274\n161\n", Phone.call("Resources", "getScoresText"));
        assertEquals("NOVA\nTIE\nORBIT\nPIXEL\nQUARK\n", Phone.call("Resources", "getPlayerNamesText"));
    }

    @Test
    void boxesThatOnlyTouchDoNotCollide() {
        Object player = Phone.player();
        Object other = newSprite();
        // Both boxes are 10 by 10 and placed by x and the bottom argument: x 0 and 10 only touch,
        // 9 overlaps by one pixel; bottoms 100 and 90 only touch, 91 overlaps.
        box(player, 0, 100);
        box(other, 10, 100);
        assertFalse((Boolean) Phone.call("GameCanvas", "collides", player, other));
        box(other, 9, 100);
        assertTrue((Boolean) Phone.call("GameCanvas", "collides", player, other));
        box(other, 0, 90);
        assertFalse((Boolean) Phone.call("GameCanvas", "collides", player, other));
        box(other, 0, 91);
        assertTrue((Boolean) Phone.call("GameCanvas", "collides", player, other));
    }

    /**
     * A spare Sprite whose only use below is the hit box that box sets on it.
     */
    static Object newSprite() {
        try {
            return Class.forName("Sprite", true, Phone.loader).getConstructors()[0].newInstance((byte) 11, (byte) 8, 0, 0,
                    (byte) 10, (byte) 10, (byte) 8, (byte) 0, (short) 0, (short) 0, (short) 0);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static void box(Object sprite, int x, int bottom) {
        Phone.set(sprite, "boundsX", x);
        Phone.set(sprite, "boundsY", bottom);
        Phone.set(sprite, "hitWidth", (byte) 10);
        Phone.set(sprite, "hitHeight", (byte) 10);
    }

    @Test
    void wrappedTextsSecondPageStartsAtAWord() {
        String help = (String) Phone.call("Resources", "getText", (short) 25);
        Graphics g = Image.createImage(132, 176).getGraphics();
        // drawWrappedTextAt returns where the next page starts; the character just before or at
        // that index is a space, so the break falls between words, and a call from there reaches
        // further on.
        int second = (Integer) Phone.call(Phone.canvas, "drawWrappedTextAt", g, help, 0, 1, 40, Graphics.HCENTER);
        assertTrue(second > 0 && second < help.length());
        assertTrue(help.charAt(second - 1) == ' ' || help.charAt(second) == ' ');
        int third = (Integer) Phone.call(Phone.canvas, "drawWrappedTextAt", g, help, second, 1, 40, Graphics.HCENTER);
        assertTrue(third > second);
    }

    @Test
    void savedGameRoundTripsAndNothingIsSavedOnceTheLevelIsDone() {
        Object player = Phone.player();
        Phone.set("Player", "score", (short) 456);
        Phone.call("Resources", "saveGame", player, (byte) 7);
        // With levelDone true, the save of level 9 with score 789 is not stored, so loadGame
        // returns 7 and restores score 456.
        Phone.set("GameCanvas", "levelDone", true);
        Phone.set("Player", "score", (short) 789);
        Phone.call("Resources", "saveGame", player, (byte) 9);
        Phone.set("GameCanvas", "levelDone", false);

        assertEquals((byte) 7, Phone.call("Resources", "loadGame", player));
        assertEquals(456, Phone.num("Player", "score"));
    }

    @Test
    void shotsAtOnceAreLimitedByWeaponLevelAndAmmo() {
        Object player = Phone.player();
        Phone.set(player, "ammo", (short) 5);
        // Each row is weapon level, shots already in flight and whether canShoot allows another,
        // with 5 ammo: level 0 allows a second shot but not a third, level 1 refuses a third,
        // level 2 allows a third but not a fourth, and level 3 refuses even the first.
        int[][] levelHitsAllowed = {{0, 1, 1}, {0, 2, 0}, {1, 2, 0}, {2, 2, 1}, {2, 3, 0}, {3, 0, 0}};
        for (int[] row : levelHitsAllowed) {
            Phone.set(player, "weaponLevel", (byte) row[0]);
            Phone.set(player, "activeShots", (byte) row[1]);
            assertEquals(row[2] == 1, Phone.call(player, "canShoot"), "level " + row[0] + ", activeShots " + row[1]);
        }
        Phone.set(player, "activeShots", (byte) 0);
        Phone.set(player, "weaponLevel", (byte) 0);
        // With weapon level 0 and nothing in flight, ammo 0 alone refuses the shot.
        Phone.set(player, "ammo", (short) 0);
        assertFalse((Boolean) Phone.call(player, "canShoot"));
    }

    @Test
    @Order(Integer.MAX_VALUE)
    void levelThatFailsToLoadFallsBackToLevelOneWithNoLives() {
        Phone.newGame();
        Phone.set("GameCanvas", "levelIndex", (byte) 16);
        // Advancing from 16 ends on level 1 with 0 lives and an 800-pixel-wide level loaded.
        Phone.call(Phone.canvas, "advanceLevel");
        assertEquals(1, Phone.num("GameCanvas", "levelIndex"));
        assertEquals(0, Phone.num("Player", "lives"));
        assertEquals(800, Phone.num("Level", "levelWidth"));
    }
}
