/*
 * Plays level 1 from a fresh new game in every test, pressing keys and placing the player directly
 * at the x positions listed below, and checks movement, shooting, enemies, pickups, npc text, the
 * exit and pausing. The MIDlet is started once for the class and shared, and the per-test new game
 * brings back the start values that the first test asserts. Per-player values are read from the
 * player object fetched after each new game; lives, score and collected are statics of Player.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Level 1 of a new game: the player start at x 20, an npc at 60, pickups from 100 to 240, a wall
 * at 280, a walker at 320, a deadly tile at 440, a boot at 500, a firing enemy at 580 and the exit
 * at 760. */
class PlayTest {
    /**
     * Fetched again after each new game rather than kept across tests.
     */
    Object player;

    @BeforeAll
    static void start() {
        Phone.start();
    }

    @BeforeEach
    void newGame() {
        // Phone.newGame works from play, a text page or the menu and waits for screen state 0, so
        // each test begins in play.
        Phone.newGame();
        player = Phone.player();
    }

    /**
     * Scans a copy of Level's enemy list taken between frames and returns the first with this
     * animSet, or null once none is left, which the kill test waits for.
     */
    static Object enemy(int type) {
        for (Object e : Phone.level("enemies")) {
            if (Phone.num(e, "animSet") == type) {
                return e;
            }
        }
        return null;
    }

    @Test
    void newGameLoadsLevelOneWithThePlayerAtItsStartAndTheHud() {
        assertEquals(1, Phone.num("GameCanvas", "levelIndex"));
        assertEquals(20, Phone.num(player, "posX"));
        assertEquals(180, Phone.num(player, "posY"));
        assertEquals(4, Phone.num("Player", "lives"));
        assertEquals(50, Phone.num(player, "energy"));
        assertEquals(0, Phone.num("Player", "score"));
        assertEquals(40, Phone.num(player, "ammo"));
        // The HUD is checked by painting one frame and looking for this exact colour among its
        // pixels.
        assertTrue(Phone.shows(Phone.screen(), 0xdc1e1e));

        // A second new game shows its loading screen before the level loads.
        Phone.tap(-1);
        // The menu is walked by hand instead of with choose so that the fire press can be held
        // inside the frame lock below.
        for (int i = 0; i < 8 && Phone.menuEntry() != 0; i++) {
            Phone.tap(Canvas.KEY_NUM8);
        }
        // Holding the canvas lock across the press and the read means no frame runs between them,
        // so transitionReady is seen false straight after the key.
        synchronized (Phone.canvas) {
            Phone.press(Canvas.KEY_NUM5);
            assertFalse((Boolean) Phone.get(Phone.canvas, "transitionReady"));
        }
        // Release and wait happen outside the lock so the frame loop can run and finish loading.
        Phone.release(Canvas.KEY_NUM5);
        Phone.waitFor(() -> Phone.num(Phone.canvas, "screenState") == 0, 5000);
    }

    @Test
    void walkJumpBlockAndDie() {
        // Holding KEY_NUM2 lifts the player above the floor at y 180; after release the test waits
        // for action 0 and checks it landed back on 180.
        Phone.press(Canvas.KEY_NUM2);
        Phone.waitFor(() -> Phone.num(player, "posY") < 180, 1000);
        Phone.release(Canvas.KEY_NUM2);
        Phone.waitFor(() -> Phone.num(player, "action") == 0, 3000);
        assertEquals(180, Phone.num(player, "posY"));

        // A short hold of KEY_NUM6 walks right while action stays 0.
        Phone.press(Canvas.KEY_NUM6);
        Phone.sleep(200);
        Phone.release(Canvas.KEY_NUM6);
        assertTrue(Phone.num(player, "posX") > 20);
        assertEquals(0, Phone.num(player, "action"));

        // From 240, a 400 ms walk right stays below x 260, short of the wall at 280.
        Phone.place(240);
        Phone.press(Canvas.KEY_NUM6);
        Phone.sleep(400);
        Phone.release(Canvas.KEY_NUM6);
        assertTrue(Phone.num(player, "posX") < 260);

        int lives = Phone.num("Player", "lives");
        // Walking right from 416 reaches the deadly tile at 440; after the lost life the player is
        // back at the level start, x 20.
        Phone.place(416);
        Phone.press(Canvas.KEY_NUM6);
        Phone.waitFor(() -> Phone.num("Player", "lives") == lives - 1, 5000);
        Phone.release(Canvas.KEY_NUM6);
        assertEquals(20, Phone.num(player, "posX"));
    }

    @Test
    void shieldFromLevelFiveUsesUpEnemyShots() {
        // levelIndex is set to 5 without reloading; KEY_NUM8 then gives action 10 and lowers
        // hitHeight from 25 to 20, back to 25 on release.
        Phone.set("GameCanvas", "levelIndex", (byte) 5);
        Phone.place(540);
        Phone.press(Canvas.KEY_NUM8);
        Phone.sleep(100);
        assertEquals(10, Phone.num(player, "action"));
        assertEquals(20, Phone.num(player, "hitHeight"));
        // After 2.5 s near the firing enemy at 580, the shield is still up and energy is still the
        // full 50.
        Phone.sleep(2500);
        assertEquals(10, Phone.num(player, "action"));
        assertEquals(50, Phone.num(player, "energy"));
        Phone.release(Canvas.KEY_NUM8);
        assertEquals(0, Phone.num(player, "action"));
        assertEquals(25, Phone.num(player, "hitHeight"));
    }

    @Test
    void shotsCostAmmoAreSpacedAndEndAfterTheirRange() {
        // The second tap comes within the spacing and is refused, so only one ammo is spent, 40 to
        // 39.
        Phone.tap(Canvas.KEY_NUM5);
        Phone.tap(Canvas.KEY_NUM5);
        assertEquals(39, Phone.num(player, "ammo"));
        // Slot 0 holds the first shot; once alive drops to 0 it has flown at least 122 pixels from
        // startX.
        Object shot = ((Object[]) Phone.get(player, "shots"))[0];
        Phone.waitFor(() -> Phone.num(shot, "alive") == 0, 2000);
        assertTrue(Phone.num(shot, "posX") - Phone.num(shot, "startX") >= 122);

        // After 300 ms more a shot is allowed again, taking ammo to 38.
        Phone.sleep(300);
        Phone.tap(Canvas.KEY_NUM5);
        assertEquals(38, Phone.num(player, "ammo"));

        // With ammo at 0 an attempt leaves it at 0 rather than going negative.
        Phone.set(player, "ammo", (short) 0);
        Phone.sleep(450);
        Phone.tap(Canvas.KEY_NUM5);
        assertEquals(0, Phone.num(player, "ammo"));
    }

    @Test
    void enemiesMoveFireAndHurtUntilThePlayerDies() {
        // The walker has animSet 2; with the player placed at 250 its posX changes within 300 ms.
        Object walker = enemy(2);
        Phone.place(250);
        int x = Phone.num(walker, "posX");
        Phone.sleep(300);
        assertTrue(Phone.num(walker, "posX") != x);

        // At 470 the wait passes once any slot of EnemyBehavior's shared shot array is alive.
        Phone.place(470);
        Phone.waitFor(() -> {
            for (Object shot : (Object[]) Phone.get("EnemyBehavior", "shots")) {
                if (shot != null && Phone.num(shot, "alive") == 1) {
                    return true;
                }
            }
            return false;
        }, 3000);

        // Placing the player on the walker's current x makes them overlap, so energy falls below
        // 50 and blinkTimer starts.
        Phone.place(Phone.num(walker, "posX"));
        Phone.waitFor(() -> Phone.num(player, "energy") < 50, 2000);
        assertTrue(Phone.num(player, "blinkTimer") > 0);

        // With energy 1, the wait for blinkTimer to reach 0 comes before the second touch; that
        // touch costs a life, 4 to 3, and energy comes back as 50.
        Phone.set(player, "energy", (short) 1);
        Phone.waitFor(() -> Phone.num(player, "blinkTimer") == 0, 2000);
        Phone.place(Phone.num(walker, "posX"));
        Phone.waitFor(() -> Phone.num("Player", "lives") == 3, 5000);
        assertEquals(50, Phone.num(player, "energy"));
    }

    @Test
    void killedEnemyScoresExplodesAndDropsItsPickup() {
        Phone.place(470);
        // Two shots 300 ms apart from 470 remove the enemy with animSet 4 and score 100.
        Phone.tap(Canvas.KEY_NUM5);
        Phone.sleep(300);
        Phone.tap(Canvas.KEY_NUM5);
        Phone.waitFor(() -> enemy(4) == null, 2000);
        assertEquals(100, Phone.num("Player", "score"));
        List<Object> items = Phone.level("items");
        // The drop is appended last to Level's items with animSet 14, and an effect with animSet
        // 19 is added and later removed.
        assertEquals(14, Phone.num(items.get(items.size() - 1), "animSet"));
        assertEquals(19, Phone.num(Phone.level("effects").get(0), "animSet"));
        Phone.waitFor(() -> Phone.level("effects").isEmpty(), 2000);

        // Two shots on an enemy in the frame it dies score it once.
        Object walker = enemy(2);
        Phone.place(Phone.num(walker, "posX"));
        // All four steps run under the frame lock, so two shots spawn 12 pixels before a walker
        // with 1 energy before any frame moves them; the score rising by exactly 50 shows the kill
        // counted once.
        synchronized (Phone.canvas) {
            Phone.set(walker, "energy", (short) 1);
            Phone.call(player, "moveTo", Phone.num(walker, "posX") - 12, 180);
            Phone.call(player, "spawnShot");
            Phone.call(player, "spawnShot");
        }
        Phone.waitFor(() -> enemy(2) == null, 2000);
        assertEquals(150, Phone.num("Player", "score"));
    }

    @Test
    void pickupsGiveLifeGunEnergyAmmoArtifactsAndBoot() {
        // Energy starts at 45 so the energy pickup's effect shows in the 50 asserted below.
        Phone.set(player, "energy", (short) 45);
        Phone.press(Canvas.KEY_NUM6);
        // Walking across 100 to 240 collects every pickup: lives 4 to 5, weapon level 1, ammo 40
        // to 50 and three artifacts.
        Phone.waitFor(() -> Phone.num(player, "posX") >= 240, 5000);
        Phone.release(Canvas.KEY_NUM6);
        assertEquals(5, Phone.num("Player", "lives"));
        assertEquals(1, Phone.num(player, "weaponLevel"));
        assertEquals(50, Phone.num(player, "energy"));
        assertEquals(50, Phone.num(player, "ammo"));
        assertEquals(3, Phone.num("Player", "collected"));

        // From 490 the player reaches the boot at 500, which sets action 6 with a running
        // countdown.
        Phone.place(490);
        Phone.waitFor(() -> Phone.num(player, "action") == 6, 2000);
        assertTrue(Phone.num(player, "countdown") > 0);
    }

    @Test
    void zeroBesideAnNpcOpensItsTextPagesAndClosesIt() {
        // x 50 is beside the npc at 60; KEY_NUM0 opens text 28.
        Phone.place(50);
        Phone.tap(Canvas.KEY_NUM0);
        assertTrue((Boolean) Phone.get(Phone.canvas, "textActive"));
        assertEquals(Phone.call("Resources", "getText", (short) 28), Phone.get(Phone.canvas, "textMessage"));
        // A frame is painted before each page turn so the wrap has set where the next page starts;
        // up to five more pages are allowed before the text must be closed.
        Phone.screen();
        Phone.tap(Canvas.KEY_NUM0);
        assertTrue(Phone.num(Phone.canvas, "textScroll") > 0);
        for (int i = 0; i < 5 && (Boolean) Phone.get(Phone.canvas, "textActive"); i++) {
            Phone.screen();
            Phone.tap(Canvas.KEY_NUM0);
        }
        assertFalse((Boolean) Phone.get(Phone.canvas, "textActive"));
    }

    @Test
    void zeroAtTheExitLoadsTheNextLevelWithAmmoBonusAndSavesIt() {
        // 740 is before the exit at 760; KEY_NUM0 there loads level 2, adds 10 ammo and 25 score,
        // and the save then holds level 2.
        Phone.place(740);
        assertEquals(1, Phone.num("GameCanvas", "levelIndex"));
        Phone.tap(Canvas.KEY_NUM0);
        Phone.waitFor(() -> Phone.num("GameCanvas", "levelIndex") == 2 && Phone.num(Phone.canvas, "screenState") == 0, 5000);
        assertEquals(50, Phone.num(player, "ammo"));
        assertEquals(25, Phone.num("Player", "score"));
        assertEquals((byte) 2, Phone.call("Resources", "loadGame", player));
    }

    @Test
    void softKeyAndLosingFocusPauseAndResumeGoesOn() {
        // The soft key pauses to state 2 with the eight-entry pause menu; text 1 resumes play.
        Phone.tap(-1);
        assertEquals(2, Phone.num(Phone.canvas, "screenState"));
        assertEquals(1, Phone.num(Phone.canvas, "menuMode"));
        assertEquals(8, ((byte[]) Phone.get(Phone.canvas, "currentMenu")).length);
        Phone.choose(1);
        assertEquals(0, Phone.num(Phone.canvas, "screenState"));

        // Calling hideNotify, as the platform does when the canvas is hidden, pauses the same way.
        Phone.call(Phone.canvas, "hideNotify");
        assertEquals(2, Phone.num(Phone.canvas, "screenState"));
        Phone.choose(1);
        assertEquals(0, Phone.num(Phone.canvas, "screenState"));
    }
}
