/*
 * Walks one MIDlet through saved games, a boss level, the bonus level, the ending and the
 * high-score table, in a fixed @Order because each test builds on the state the previous one left.
 * The record store is held in memory and starts empty, so the first continue has nothing to load.
 * Later levels are reached by writing a save with the game's own saveGame and choosing continue
 * from the pause menu, as continueAt does. Fields such as collected, lives and score are set
 * directly first so the level behaves as the test needs.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Saved games, boss and bonus levels, the ending and the score table, on one MIDlet whose record
 * stores start empty. Later levels are reached through a game saved by the game's own saveGame. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProgressTest {
    @BeforeAll
    static void start() {
        Phone.start();
    }


    /** Saves the player's values at the given level and continues from the pause menu. */
    static void continueAt(int level) {
        // The save takes the player's current values, so callers set those fields before calling;
        // the wait needs both the level index and screen state 0.
        Phone.call("Resources", "saveGame", Phone.player(), (byte) level);
        Phone.tap(-1);
        Phone.choose(2);
        Phone.waitFor(() -> Phone.num("GameCanvas", "levelIndex") == level && Phone.num(Phone.canvas, "screenState") == 0, 5000);
    }

    /**
     * Boss presence is judged by an enemy with animSet 8 in a between-frames copy of Level's list.
     */
    static boolean bossAlive() {
        for (Object e : Phone.level("enemies")) {
            if (Phone.num(e, "animSet") == 8) {
                return true;
            }
        }
        return false;
    }

    @Test
    @Order(1)
    void continueWithNoSaveStartsLevelOne() {
        // With nothing saved, choosing 2 on the title menu still starts a game, on level 1.
        Phone.choose(2);
        Phone.waitFor(() -> Phone.num(Phone.canvas, "screenState") == 0, 5000);
        assertEquals(1, Phone.num("GameCanvas", "levelIndex"));
    }

    @Test
    @Order(2)
    void continueRestoresTheSavedGame() {
        Object player = Phone.player();
        Phone.set("Player", "lives", (byte) 2);
        Phone.set(player, "energy", (short) 33);
        Phone.set("Player", "score", (short) 123);
        Phone.set(player, "ammo", (short) 77);
        Phone.set(player, "weaponLevel", (byte) 1);
        Phone.set("Player", "collected", (byte) 4);
        Phone.call("Resources", "saveGame", player, (byte) 3);
        // resetDefaults after saving shows that the values checked below come from the record
        // store, not from fields left in memory.
        Phone.call(player, "resetDefaults");

        Phone.tap(-1);
        Phone.choose(2);
        Phone.waitFor(() -> Phone.num("GameCanvas", "levelIndex") == 3 && Phone.num(Phone.canvas, "screenState") == 0, 5000);
        assertEquals(2, Phone.num("Player", "lives"));
        assertEquals(33, Phone.num(player, "energy"));
        assertEquals(123, Phone.num("Player", "score"));
        assertEquals(77, Phone.num(player, "ammo"));
        assertEquals(1, Phone.num(player, "weaponLevel"));
        assertEquals(4, Phone.num("Player", "collected"));
    }

    @Test
    @Order(3)
    void wanderersMidAnimationOnLevelThreeRunOnLevelFour() {
        // Everything runs under the frame lock so no frame moves the wanderers between setting
        // frameStep and stepping them by hand.
        synchronized (Phone.canvas) {
            for (Object wanderer : (Object[]) Phone.get("Level", "wanderers")) {
                Phone.set(wanderer, "frameStep", (byte) 1);
            }
            Phone.set("GameCanvas", "levelIndex", (byte) 3);
            // After advancing from 3 to 4, one updateEnemy call must move each wanderer exactly 2
            // pixels either way, even though frameStep was 1 on level 3.
            Phone.call(Phone.canvas, "advanceLevel");
            assertEquals(4, Phone.num("GameCanvas", "levelIndex"));
            for (Object wanderer : (Object[]) Phone.get("Level", "wanderers")) {
                int x = Phone.num(wanderer, "posX");
                Phone.call("EnemyBehavior", "updateEnemy", wanderer);
                assertEquals(2, Math.abs(Phone.num(wanderer, "posX") - x));
            }
        }
    }

    @Test
    @Order(4)
    void bossKeepsTheExitShutUntilItDies() {
        continueAt(4);
        // With enemyVisible false and the boss alive, standing at 740 for 300 ms leaves the game
        // on level 4.
        assertFalse((Boolean) Phone.get(Phone.canvas, "enemyVisible"));
        Phone.tap(Canvas.KEY_NUM4);
        Phone.place(740);
        Phone.sleep(300);
        assertEquals(4, Phone.num("GameCanvas", "levelIndex"));
        // The wait ends once a painted frame contains this exact colour.
        Phone.waitFor(() -> Phone.shows(Phone.screen(), 0x7bff19), 3000);

        // Up to twelve shots are fired, each followed by 350 ms, while the boss is still listed;
        // once it is gone the exit leads to level 5.
        for (int i = 0; i < 12 && bossAlive(); i++) {
            Phone.tap(Canvas.KEY_NUM5);
            Phone.sleep(350);
        }
        Phone.waitFor(() -> Phone.num("GameCanvas", "levelIndex") == 5, 5000);
    }

    @Test
    @Order(5)
    void nineArtifactsOpenTheBonusLevelWhichLeadsOn() {
        // With nine artifacts, level 8's exit leads to level 15 and starts flashTimer, rather than
        // going on to 9.
        Phone.set("Player", "collected", (byte) 9);
        continueAt(8);
        Phone.set(Phone.canvas, "enemyVisible", true);
        Phone.place(740);
        Phone.waitFor(() -> Phone.num("GameCanvas", "levelIndex") == 15 && Phone.num(Phone.canvas, "flashTimer") > 0, 5000);

        Phone.waitFor(() -> Phone.num(Phone.canvas, "screenState") == 0, 5000);
        // Once level 15 is playable, KEY_NUM0 at its exit continues to level 9.
        Phone.place(740);
        Phone.tap(Canvas.KEY_NUM0);
        Phone.waitFor(() -> Phone.num("GameCanvas", "levelIndex") == 9, 5000);
    }

    @Test
    @Order(6)
    void levelTwelvesExitAddsTheBonusesAndPlaysTheEnding() {
        Phone.set("Player", "collected", (byte) 9);
        Phone.set("Player", "lives", (byte) 3);
        Phone.set(Phone.player(), "ammo", (short) 50);
        Phone.set("Player", "score", (short) 1000);
        continueAt(12);
        Phone.set(Phone.canvas, "enemyVisible", true);
        Phone.place(740);
        Phone.waitFor(() -> Phone.num(Phone.canvas, "screenState") == 10, 5000);
        // The 1000 set here plus bonuses of 25, 300, 50 and 30 gives 1405, the total that the
        // score table later shows first.
        assertEquals(1000 + 25 + 300 + 50 + 30, Phone.num("Player", "score"));

        // State 10 shows text 42 once textActive turns on; up to three pages are painted and
        // advanced with KEY_NUM5 while the state stays 10.
        Phone.waitFor(() -> (Boolean) Phone.get(Phone.canvas, "textActive"), 8000);
        assertEquals(Phone.call("Resources", "getText", (short) 42), Phone.get(Phone.canvas, "textMessage"));
        for (int i = 0; i < 3 && Phone.num(Phone.canvas, "screenState") == 10; i++) {
            Phone.screen();
            Phone.tap(Canvas.KEY_NUM5);
        }
        // State 7 follows; FIRE there leads to the table, which now starts with 1405.
        Phone.waitFor(() -> Phone.num(Phone.canvas, "screenState") == 7, 5000);
        Phone.tap(Canvas.FIRE);
        assertTrue(((String) Phone.get(Phone.canvas, "textMessage")).startsWith("1405\n"));
    }

    @Test
    @Order(7)
    void gameOverOpensInitialsOnlyForAScoreThatRanks() {
        Phone.newGame();
        Phone.set("Player", "lives", (byte) 1);
        Phone.set("Player", "score", (short) 600);
        // At 430 with one life, the player reaches the deadly tile at 440: state 9, then state 7
        // because 600 ranks.
        Phone.place(430);
        Phone.waitFor(() -> Phone.num(Phone.canvas, "screenState") == 9, 5000);
        Phone.waitFor(() -> Phone.num(Phone.canvas, "screenState") == 7, 5000);
        // The three taps edit the preset initials and FIRE stores them; the table then lists 600
        // second, under 1405, with the name shown as BA and three spaces.
        Phone.set("GameCanvas", "initials", new byte[] {1, 0, 0, 0, 0});
        Phone.tap(Canvas.UP);
        Phone.tap(Canvas.RIGHT);
        Phone.tap(Canvas.UP);
        Phone.tap(Canvas.FIRE);
        assertEquals(5, Phone.num(Phone.canvas, "screenState"));
        assertTrue(((String) Phone.get(Phone.canvas, "textMessage")).startsWith("1405\n600\n"));
        assertTrue(((String) Phone.get(Phone.canvas, "textSubtitle")).contains("\nBA   \n"));

        // A game ending on score 0 ranks below every entry, so state 7 is skipped, the table opens
        // at once and no 0 row is added.
        Phone.newGame();
        Phone.set("Player", "lives", (byte) 1);
        Phone.place(430);
        Phone.waitFor(() -> Phone.num(Phone.canvas, "screenState") == 5, 5000);
        assertFalse(((String) Phone.get(Phone.canvas, "textMessage")).contains("\n0\n"));
    }
}
