/*
 * Runs a small side-scrolling game on a MIDP Canvas. The game loop lives in run(), which passes
 * itself to Game.display.callSerially at the start of each pass and then does the work for the
 * current screenState, while paint draws that same state. keyPressed and keyReleased change
 * screenState, the menu cursor and the Player.keys bit mask, which the player's update reads.
 * During play each pass updates the player, shots, enemies, items and NPCs, tests their boxes
 * against each other and moves the camera; the transition states load, advance or restore levels
 * and then go back to play. Camera position, level index and player are static and are read by
 * other classes, and paint draws nothing until startGame sets running.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Guards both paint and run: neither does any work until startGame sets it, and nothing shown
     * clears it again.
     */
    private static boolean running = false;
    /**
     * Set true only in advanceLevel when level 12 ends and the outro starts; it is cleared on
     * every restart and every level advance.
     */
    public static boolean levelDone = false;
    /**
     * Vertical gap in pixels between the bottom of the outro image and the first line of outro
     * text.
     */
    private static int topMargin = 5;
    /**
     * Each byte is both a text id passed to Resources.getText and the action key tested in
     * keyPressed: 2 loads the saved game, 0 starts a new one, 5 and 4 open text pages, 3 shows
     * scores, 23 opens options and 6 quits.
     */
    private static final byte[] titleMenu = {2, 0, 5, 4, 3, 23, 6};
    /**
     * The title menu's entries with 1 added at the top, which returns to gameplay; keyPressed uses
     * this array whenever play is paused.
     */
    private static final byte[] pauseMenu = {1, 2, 0, 5, 4, 3, 23, 6};
    /**
     * 14 toggles Resources.soundEnabled, 16 toggles Resources.musicEnabled and 22 goes back to the
     * menu recorded in savedMenuMode.
     */
    private static final byte[] optionsMenu = {14, 16, 22};
    /**
     * The array shown and navigated in screenState 2; run assigns the title menu at loading step
     * 5, before the menu is first painted.
     */
    private byte[] currentMenu;
    
    // 0 title menu
    // 1 pause menu
    public byte menuMode = 0;
    /**
     * menuMode as it was when options were opened, so item 22 can go back to the title menu (0) or
     * the pause menu (1).
     */
    public byte savedMenuMode = 0;
    /**
     * Overwritten twice in every menu paint, once for each arrow, so its starting value is never
     * drawn.
     */
    short menuArrowX = 40;
    /**
     * Top of the menu text block; menu rows, text pages and the score table are all laid out as
     * offsets from it.
     */
    short menuY = 40;
    /**
     * Pixel step between menu rows; the cursor row, and so the arrows, sit at menuY plus this
     * times (menuStart + 1).
     */
    short menuLineHeight = 12;
    /**
     * Counts 3, 2, 1, 0 and wraps back to 3, one step per gameplay paint, so the exit marker
     * slides by up to 3 pixels.
     */
    byte animFrame = 0;
    /**
     * Which of the five initials is being edited in screenState 7; LEFT and RIGHT move it with
     * wrap-around.
     */
    public static byte cursorIndex = 0;
    /**
     * Indices into Resources.letters, not characters; each entry wraps in both directions, and
     * being static the last name entered is kept for the next score entry.
     */
    public static byte[] initials = {1,0,0,0,0};
    /**
     * Index into currentMenu; UP and DOWN wrap it, so moving up from 0 on the seven-item title
     * menu lands on 6.
     */
    public byte menuCursor = 0;
    /**
     * Frames left for the blinking banner at the start of levels 14 and 15; it starts at 40 and
     * the text is drawn only on even counts, so it shows on 20 of those frames.
     */
    public byte flashTimer = 0;
    /**
     * paint sets this after drawing the banner for states 3, 4, 8 and 9, and run waits for it
     * before doing the slow work of that state, so the banner is on screen during the loading.
     */
    boolean transitionReady = false;
    /**
     * Counts run passes during startup (state 1): images load at steps 0 and 2, texts, sounds and
     * level data at 3, and the menu opens at 5; paint switches to the full menu art once it is
     * above 2.
     */
    public byte loadStep = 0;
    /**
     * Cycles 0 to 3 on each menu paint; each step shifts the arrow image 10 pixels so a different
     * 10-pixel slice is shown.
     */
    byte arrowFrame = 0;
    /**
     * Chooses what run and paint do: 0 play, 1 startup loading, 2 menu, 3 level-end banner then
     * advance, 4 new game, 5 score table, 6 text page, 7 initials entry, 8 load saved game, 9 end
     * banner then scores, 10 outro.
     */
    public byte screenState = 0;
    /**
     * Using the exit on this level goes to screenState 9, the end path, instead of state 3.
     */
    public static byte bossLevel = 13;
    // oyun ekranı boyutları
    public static short viewportWidth = 132;
    /**
     * With the 132-pixel width this sets the camera rectangle that drawing, culling and clamping
     * use.
     */
    public static short viewportHeight = 176;
    /**
     * Set once in the constructor; with a 132x176 view they are 66 + 16 = 82, 132 / 4 = 33 and 176
     * / 2 = 88 pixels.
     */
    public static int cameraLeadX, cameraCenterX, cameraCenterY;
    // mevcut oyun ekranı haritadaki pozisyonu
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Right edge of the camera in world pixels, recomputed by centerCamera and scrollCamera and
     * used to cull sprites in run.
     */
    public static int cameraRight = cameraX + viewportWidth;
    /**
     * Recomputed from cameraY by both camera methods before run reads it.
     */
    public static int cameraBottom = cameraX + viewportHeight;
    /**
     * Levels 1 to 12 form the main path; 14 and 15 are reached from 4 and 8 only when all nine
     * collectibles were taken.
     */
    public static byte levelIndex = 1;
    boolean pendingRepaint = false;
    /**
     * False on levels 4, 8 and 12 until an enemy with animSet 8 to 10 is killed; while false, NPCs
     * with animSet 21 to 23 are not drawn and the exit cannot be used.
     */
    boolean enemyVisible;
    /**
     * Both are set to 132x176 in the constructor and bound every full-screen clip and fill.
     */
    public static int screenWidth, screenHeight;
    /**
     * Time in milliseconds of the last accepted shot; a new shot needs more than 400 ms since
     * then.
     */
    private long lastFireTime = 0;
    private Game game;
    /**
     * Used for the dialog box and outro text, and drawWrappedText measures every character with
     * it.
     */
    public static final Font textFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Used for menus, banners and the HUD, and its height is the line step in drawWrappedText.
     */
    public static final Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Static so that the static centerCamera can read the facing direction.
     */
    public static Player player;
    /**
     * True while the dialog box is open; run then skips all gameplay updates, so the game is
     * frozen until it is closed.
     */
    private boolean textActive = false;
    /**
     * Set by key 0 while touching a live NPC, and needed to open that NPC's text or, on most
     * levels, to use the exit.
     */
    private boolean attacking = false;
    /**
     * Loaded only when the outro starts and dropped on restart or when a saved game is loaded;
     * paint in state 10 reads its height.
     */
    private static Image outroImage;

    /**
     * Index into textMessage where drawing starts; 0 is the first page.
     */
    private short textScroll = 0;
    /**
     * Index where the last paint stopped drawing, which is the start of the next page; it equals
     * the text length once everything fits.
     */
    private short textScrollMax = 0;
    /**
     * Line limit handed to drawWrappedText by drawWrappedTextAt; the dialog box is sized for five
     * lines.
     */
    private byte maxTextLines = 5;
    /**
     * Text shown by the dialog box, text pages, score table and outro.
     */
    String textMessage = null;
    /**
     * Second column of the score table (names), drawn beside textMessage (scores).
     */
    String textSubtitle = null;

    /**
     * Constructor sets the screen size, the camera offsets and the game instance
     * and creates the player.
     */
    public GameCanvas(Game game) {
        // Sets the static screen size and the camera offsets that centerCamera and scrollCamera
        // rely on, so a GameCanvas must be built before either is called.
        screenWidth = 132;
        screenHeight = 176;
        cameraLeadX = (viewportWidth >> 1) + (viewportWidth >> 3);
        cameraCenterX = viewportWidth >> 2;
        cameraCenterY = viewportHeight >> 1;
        this.game = game;
        // The player is static, so a second canvas would replace the one read by the static
        // methods.
        player = new Player((byte) 1);
    }

    /**
     * Initializes the game by setting its state and starting the game thread.
     */
    public final void startGame() {
        // Set before the thread starts so that its first pass of run already does work.
        running = true;
        // State 1 with loadStep 0 makes the first passes load the logo and then the rest of the
        // assets.
        screenState = 1;
        loadStep = 0;
        Game.gameThread.start();
    }

    /**
     * Starts a new game: level 1, no held keys, default player, the camera placed on the player,
     * then a save. Any exception from saving is ignored.
     */
    public final void restartLevel() {
    	 levelDone = false;
         levelIndex = 1;
         enemyVisible = true;
         // Drops the outro image so that memory can be freed by the gc call below.
         if (outroImage != null)
             outroImage = null;
         // The camera calls below clamp against Level.levelHeight and Level.levelWidth, so the
         // level is loaded before them.
         Level.loadLevel(this, levelIndex);
         // Clears held direction and action bits so a key held from the menu does not move the new
         // player.
         Player.keys = 0;
         player.resetDefaults();
         System.gc();
         // mevcut dünya sınırları içinde oyun ekranının başlangıç konumunu belirler.
         centerCamera(player.posX, player.posY);
         // kamera kaydırma
         scrollCamera(player.posX, player.posY, (byte) 12);
         try {
             // The game is saved at level 1 so that loading a game right after a restart resumes
             // here.
             Resources.saveGame(player, levelIndex);
         } catch (Exception e) {
         }
    }

    /**
     * Picks the next level and applies rewards. From 4 and 8 the game goes to bonus level 14 or 15
     * if all 9 collectibles were taken, and the bonus level then leads on to 5 or 9; level 12
     * starts the outro instead.
     */
    private final void advanceLevel() {
        levelDone = false;
        switch (levelIndex) {
        	 case 4:
                 // Example: finishing level 4 with Player.collected at 9 goes to 14, and finishing
                 // 14 later goes to 5; with 8 collected it goes straight to 5.
                 if (Player.collected == 9) {
                   levelIndex = 14;
                 } else {
                   levelIndex++;
                 }
                 // Levels 4 and 8 give 30 ammo, other regular levels give 10, and the bonus levels
                 // give none.
                 player.ammo += 30;
                 break;
             case 8:
                 if (Player.collected == 9) {
                     levelIndex = 15;
                 } else {
                   levelIndex++;
                 }
                 player.ammo += 30;
                 break;
             case 12:
                 // icerik bitmistir
                 if (Player.collected == 9) {
                     // Final bonus: 300 for all nine collectibles, plus one point per ammo and 10
                     // per life; for example ammo 20 and 3 lives add 50.
                     Player.score += 300;
                 }
                 Player.score += player.ammo;
                 Player.score += (Player.lives * 10);
                 screenState = 10;
                 levelDone = true;
                 break;
             case 14:
                 // Leaving bonus level 14 joins the main path again at level 5; 15 likewise goes
                 // to 9.
                 levelIndex = 5;
                 break;
             case 15:
                 levelIndex = 9;
                 break;
             default:
                 levelIndex++;
                 player.ammo += 10;
                 break;
         }
         System.gc();
         // The outro has no level: level sprites are released, the player is put at the left edge
         // at y 72 facing right, and the method returns before any level is loaded.
         if (screenState == 10) {
             Resources.releaseLevelSprites();
             try {
                 outroImage = Image.createImage("/outro.png");
                 // startX is set too because run in state 10 walks the player until posX is 62
                 // pixels past startX.
                 player.startX = player.posX = 0;
                 player.posY = player.startY = 72;
                 player.alive = true;
                 player.lastFacing = player.facing = 1;
                 player.setState((byte) 0);
                 cameraY = 0;
                 cameraX = 0;
                 Sprite.setFrame(player, (byte) 0, false);
                 Resources.playSound(0);
             } catch (Exception e) {
             }
             return;
         }
         // If the next level cannot be loaded, lives drop to 0 and level 1 is loaded, so the next
         // gameplay pass in run sees no lives and goes to state 9.
         if (!Level.loadLevel(this, levelIndex)) {
             Player.lives = 0;
             levelIndex = 1;
             Level.loadLevel(this, levelIndex);
             System.gc();
         	}
         // The bonus levels start with the player facing left and the 40-frame banner and skip
         // this save; regular levels are saved as soon as they load.
         if (levelIndex == 15 || levelIndex == 14) {
             player.facing = -1;
             flashTimer = 40;
         } else {
             try {
                 Resources.saveGame(player, levelIndex);
             } catch (Exception e) {
             }
         }
         // Levels 1, 5 and 9 start a group of four, so the nine collectibles are counted
         // separately for each group and checked at levels 4, 8 and 12.
         if (levelIndex == 1 || levelIndex == 5 || levelIndex == 9) {
             Player.collected = 0;
         }
         // Levels 4, 8 and 12 start with the exit locked and hidden NPCs until a boss is killed.
         if (levelIndex % 4 == 0) {
             enemyVisible = false;
         } else {
             enemyVisible = true;
         }
         // mevcut dünya sınırları içinde oyun ekranının başlangıç konumunu belirler.
         centerCamera(player.posX, player.posY);
         // kamera kaydırma
         scrollCamera(player.posX, player.posY, (byte) 12);
         // Clearing the keys stops the player from carrying movement into the new level; state 0
         // resumes play.
         Player.keys = 0;
         screenState = 0;
     }
    /**
     * Shows the pause menu with the cursor on the first item and closes any dialog. The caller
     * sets currentMenu; hideNotify does not, so the array shown then is whatever was last used.
     */
    public final void openMenu(boolean playSound) {
        textActive = false;
        attacking = false;
        if (playSound) {
            Resources.playSound(0);
        }
        screenState = 2;
        menuCursor = 0;
        menuMode = 1;
      }

    /**
     * Handles key press events.
     *
     * @param keyCode the code of the key pressed
     */
    public final void keyPressed(int keyCode) {
        // soft keys keep their raw codes
        if (keyCode < 0 && keyCode != -1 && keyCode != -4) {
            keyCode = getGameAction(keyCode);
        }
        // Each screen state has its own key handling; keys that no branch names are ignored.
        if (screenState == 0) { // Gameplay

            switch (keyCode) {
                case -4:
                case -1:
                    // Keys are cleared so that the player does not keep walking once play resumes
                    // from the pause menu.
                    currentMenu = pauseMenu;
                    Player.keys = 0;
                    openMenu(true);
                    break;

                case FIRE:
                case KEY_NUM5:
                    long currentTimeMillis = System.currentTimeMillis();
                    // yangın arasında gecikme var
                    if (player.canShoot() && lastFireTime + 400 < currentTimeMillis) {
                        // No shot while the player is in action 10 or while a dialog is open; for
                        // example, after a shot at 1000 ms the next is accepted from 1401 ms.
                        if (player.action != 10 && !textActive) {
                        	player.shooting = true;
                        	player.shoot();
                            Resources.playSound(15);
                            lastFireTime = currentTimeMillis;
                        }
                    }
                    break;

                case KEY_NUM0:
                    // Key 0 sets attacking if the player touches any live NPC; run then opens that
                    // NPC's text or uses the exit.
                    short i = 0;
                    while (i < Level.npcs.size()) {
                        Sprite npc;
                        if ((npc = (Sprite) Level.npcs.elementAt(i)).alive && collides(player, npc)) {
                            attacking = true;
                            Resources.playSound(10);
                        }
                        i++;
                    }
                    // With the dialog open, the first press jumps to the next page if more text
                    // remains; when the last page is shown, the press closes the dialog. Example:
                    // if paint stopped at 60 of a 120-character text, textScroll becomes 60, and
                    // the next press closes it once paint has reached 120.
                    if (textActive) {
                        if (textScroll != textScrollMax && textScrollMax != textMessage.length()) {
                            textScroll = textScrollMax;
                        } else {
                            textActive = false;
                            attacking = false;
                        }
                    }
                    break;

                case LEFT:
                case KEY_NUM4:
                    // Player.keys bits are 1 right, 2 left, 4 up, 8 down, 0x20 key 1 and 0x40 key
                    // 3; left is set only while right is clear, so of two opposite keys the first
                    // one pressed wins.
                    if ((Player.keys & 1) <= 0) {
                    	Player.keys |= 2;
                    }
                    break;

                case RIGHT:
                case KEY_NUM6:
                    if ((Player.keys & 2) <= 0) {
                    	Player.keys |= 1;
                    }
                    break;

                case UP:
                case KEY_NUM2:
                	Player.keys |= 4;
                    break;

                case DOWN:
                case KEY_NUM8:
                	Player.keys |= 8;
                    break;

                case KEY_NUM1:
                    // Keys 1 and 3 exclude each other in the same way as left and right.
                    if ((Player.keys & 0x40) <= 0) {
                    	Player.keys |= 0x20;
                    }
                    break;
                case KEY_NUM3:
                    if ((Player.keys & 0x20) <= 0) {
                    	Player.keys |= 0x40;
                    }
                    break;
            }
        } else if (screenState == 2) { // Menu

            switch (keyCode) {

                case -4:
                case -1:
                case FIRE:
                case KEY_NUM5:
                    // Acts on the item id under the cursor, not on its position, so the same ids
                    // work in the title, pause and options menus.
                    if (currentMenu[menuCursor] == 0) {
                        Resources.stopSound();
                        // State 4 paints its banner, then run calls restartLevel; currentMenu is
                        // switched to the pause menu so that later menu visits show it.
                        screenState = 4;
                        transitionReady = false;
                        currentMenu = pauseMenu;
                    } else if (currentMenu[menuCursor] == 2) {
                        Resources.stopSound();
                        Player.keys = 0;
                        if (outroImage != null) {
                            outroImage = null;
                        }
                        // State 8 paints its banner, then run restores the saved level with
                        // Resources.loadGame.
                        screenState = 8;
                        transitionReady = false;
                        currentMenu = pauseMenu;
                    } else if (currentMenu[menuCursor] == 1) {
                        screenState = 0;
                        Resources.stopSound();
                    } else if (currentMenu[menuCursor] == 6) {
                        Resources.stopSound();
                        game.quit();
                    } else if (currentMenu[menuCursor] == 23) {
                        // The menu mode is remembered so that item 22 knows which menu to return
                        // to.
                        savedMenuMode = menuMode;
                        currentMenu = optionsMenu;
                        menuCursor = 0;
                    } else if (currentMenu[menuCursor] == 22) {
                        if (savedMenuMode == 0) {
                            currentMenu = titleMenu;
                            menuMode = 0;
                        } else {
                            currentMenu = pauseMenu;
                            menuMode = 1;
                        }
                        menuCursor = 0;
                    } else if (currentMenu[menuCursor] == 14) {
                        // Each toggle is written out at once with saveSettings.
                        Resources.soundEnabled = !Resources.soundEnabled;
                        Resources.saveSettings();
                    } else if (currentMenu[menuCursor] == 16) {
                        Resources.musicEnabled = !Resources.musicEnabled;
                        Resources.saveSettings();
                        // Turning music off stops the current sound; turning it on starts sound 0
                        // again.
                        if (!Resources.musicEnabled) {
                            Resources.stopSound();
                        } else {
                            Resources.playSound(0);
                        }
                    } else if (currentMenu[menuCursor] == 5) {
                        textMessage = Resources.getText((short) 25);
                        screenState = 6;
                        textScroll = 0;
                    } else if (currentMenu[menuCursor] == 4) {
                        // Three texts joined by line feeds, which drawWrappedText treats as line
                        // breaks that reset the alignment.
                        textMessage = " " + Resources.getText((short) 24) + "\n" + Resources.getText((short) 27)
                                + "\n" + Resources.getText((short) 26);
                        screenState = 6;
                        textScroll = 0;
                    } else if (currentMenu[menuCursor] == 3) {
                        // The score table is drawn in two columns, names from textSubtitle and
                        // scores from textMessage, with the same scroll start.
                        textMessage = Resources.getScoresText();
                        textSubtitle = Resources.getPlayerNamesText();
                        screenState = 5;
                        textScroll = 0;
                        textScrollMax = 0;
                    }
                    break;

                case UP:
                case KEY_NUM2:
                    // Example: on the seven-item title menu, UP from 0 gives -1 and wraps to 6.
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = (byte) (currentMenu.length - 1);
                    }
                    break;

                case DOWN:
                case KEY_NUM8:
                    menuCursor++;
                    if (menuCursor > currentMenu.length - 1) {
                        menuCursor = 0;
                    }
                    break;
            }
        } else if (screenState == 6 || screenState == 5) {
            switch (keyCode) {
                case UP:
                case DOWN:
                    // UP and DOWN swap between the first page and the page starting where the last
                    // paint stopped; once all text fits they go back to the first page.
                    if (textScroll == textScrollMax || textScrollMax == textMessage.length()) {
                        textScroll = 0;
                    } else {
                        textScroll = textScrollMax;
                    }
                    break;

                case -4:
                case -1:
                case FIRE:
                case KEY_NUM5:
                    // Any back or select key returns to the menu, which still has its previous
                    // cursor and array.
                    textScroll = 0;
                    screenState = 2;
                    break;
            }
        } else if (screenState == 7) {

            switch (keyCode) {

                case -4:
                case -1:
                case FIRE:
                case KEY_NUM5:
                    // Builds the name from the chosen letter indices, with '_' entries stored as
                    // spaces; for example initials {1,0,0,0,0} give the letter at index 1 followed
                    // by four letters at index 0.
                    String name = "";
                    for (byte i = 0; i < initials.length; i++) {
                        if (Resources.letters[initials[i]] == '_') {
                            name += " ";
                        } else {
                            name += Resources.letters[initials[i]];
                        }
                    }
                    try {
                        // If the high score cannot be stored the error is ignored and the table is
                        // shown anyway.
                        Resources.addHighScore(Player.score, name);
                    } catch (Exception ex) {
                    }
                    textMessage = Resources.getScoresText();
                    textSubtitle = Resources.getPlayerNamesText();
                    screenState = 5;
                    // Leaving the score table then returns to the title menu, not the pause menu.
                    currentMenu = titleMenu;
                    break;

                case UP:
                    // Cycles the letter under the cursor forward; past the last letter it wraps to
                    // index 0, and DOWN does the reverse.
                    initials[cursorIndex]++;
                    if (initials[cursorIndex] > Resources.letters.length - 1) {
                        initials[cursorIndex] = 0;
                    }
                    break;

                case LEFT:
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        cursorIndex = (byte) (initials.length - 1);
                    }
                    break;

                case RIGHT:
                    cursorIndex++;
                    if (cursorIndex > initials.length - 1) {
                        cursorIndex = 0;
                    }
                    break;

                case DOWN:
                    initials[cursorIndex]--;
                    if (initials[cursorIndex] < 0) {
                        initials[cursorIndex] = (byte) (Resources.letters.length - 1);
                    }
                    break;
            }
        } else if (screenState == 10) {
            switch (keyCode) {
                case KEY_NUM0:
                case FIRE:
                case KEY_NUM5:
                    // In the outro a press first pages through the text and then moves to the end
                    // banner; with no text open it moves there at once.
                    if (textActive) {
                        if (textScroll == textMessage.length() || textScroll == textScrollMax) {
                            textActive = false;
                            attacking = false;
                            textScroll = 0;
                            screenState = 9;
                            transitionReady = false;
                            menuMode = 0;
                        } else {
                            textScroll = textScrollMax;
                        }
                    } else {
                        screenState = 9;
                        transitionReady = false;
                        menuMode = 0;
                    }
                    break;
            }
        }
        
    }

    /**
     * Handles key release events.
     *
     * @param keyCode the code of the released key.
     */
    public final void keyReleased(int keyCode) {
        // Releases matter only during play; all negative codes, soft keys included, are mapped to
        // game actions here.
        if (screenState == 0) {
            if (keyCode < 0) {
                keyCode = getGameAction(keyCode);
            }
            switch(keyCode) {
                case LEFT:
                case KEY_NUM4:
                    // Clearing a bit lets the opposite direction be pressed again, since
                    // keyPressed only sets one while the other is clear.
                    Player.keys &= ~2;
                    break;

                case RIGHT:
                case KEY_NUM6:
                    Player.keys &= ~1;
                    break;

                case UP:
                case KEY_NUM2:
                    Player.keys &= ~4;
                    break;

                case DOWN:
                case KEY_NUM8:
                	Player.keys &= ~8;
                    // Letting go of down in state 10 ends that state and brings back the full hit box.
                    if (player.action == 10) {
                        player.setState((byte) 0);
                        // With a 24x24 frame the box becomes 18 wide and 21 high, 3 pixels in from
                        // each side.
                        player.setOffset(3, 0, (byte)(player.frameWidth - 6), (byte)( player.frameHeight - 3));
                    }
                    break;

                case KEY_NUM1:
                	Player.keys &= ~0x20;
                    break;

                case KEY_NUM3:
                	Player.keys &= ~0x40;
                    break;
            }
            // After any key release the player returns to state 0 unless it is in state 3, 5, 6,
            // 7, 8 or 10; state 10 is ended only by releasing down, above.
            if (player.action != 3 && player.action != 5
                    && player.action != 6 && player.action != 7 && player.action != 8
                    && player.action != 10) {
                player.setState((byte) 0);
            }
        }
    }
    /**
     * Paints the game on the screen. This method is called by the system when
     * the canvas needs to be repainted.
     * 
     * @param g the Graphics object used for drawing.
     */
    public synchronized final void paint(Graphics g) {
        // Until startGame runs nothing is drawn, so the screen keeps its previous contents.
        if (!running) {
            return;
        }
        if (screenState == 0) {
        	// Things are drawn back to front: tiles, items, NPCs and the exit marker, enemies,
        	// enemy shots, wanderers, effects, HUD, player, player shots, dialog box, banner and
        	// ammo count.
        	g.setClip(0, 0,screenWidth,screenHeight);
            Level.drawLevel(g);
            g.setColor(0x000000);
            // kamera görünümündeki objeler
            for (short i = 0; i < Level.items.size(); i++) {
                drawSprite(g, (Sprite) Level.items.elementAt(i));
            }
            for (short i = 0; i < Level.npcs.size(); i++) {
                Sprite temp;
                // NPCs with animSet 21 to 23 are drawn only once enemyVisible is true; all other
                // NPCs are always drawn.
                if ((temp = (Sprite) Level.npcs.elementAt(i)).animSet < 21 || temp.animSet > 23 || enemyVisible) {
                	 drawSprite(g, temp);
                }
                // extra 127 marks the NPC that run treats as the level exit.
                if (temp.extra == 127 && (temp.animSet < 21 || temp.animSet > 23)) {
                    // animated marker over the exit
                    g.setClip(cameraX, cameraY, screenWidth, screenHeight);
                    // The marker's left edge moves with animFrame, 0 to 3 pixels; if it is partly
                    // off the left or top edge, the 15x15 clip is cut down, for example dX of -5
                    // gives a 10-pixel-wide clip at x 0.
                    int dX = temp.posX - cameraX + 1 + animFrame;
                    int dY = temp.posY + 6 - cameraY - 4;
                    int width = dX;
                    int height = dY;
                    int regWidth = 15;
                    int regHeight = 15;
                    if (dX < 0) {
                        regWidth = 15 + dX;
                        dX = 0;
                    }
                    if (dY < 0) {
                        regHeight = 15 + dY;
                        dY = 0;
                    }
                    g.setClip(dX, dY - regHeight, regWidth, regHeight);
                    // The image is drawn 45 pixels left of the marker position, so a different
                    // part of the image falls inside the 15x15 clip.
                    g.drawImage(Resources.sprites[12], width - 45, height, Graphics.BOTTOM |
                                Graphics.LEFT);
                    g.setClip(0, 0, screenWidth, screenHeight);
                }
            }
            
            // Stepping the counter here, during the gameplay paint, ties the marker speed to the
            // paint rate.
            if(animFrame == 0)
            	animFrame = 3; 
            else
            	animFrame--;
            for (short i = 0; i < Level.enemies.size(); i++) {
                drawSprite(g, (Sprite) Level.enemies.elementAt(i));
            }
            // enemy shots
            for (short i = 0; i < EnemyBehavior.shots.length; i++) {
                if (EnemyBehavior.shots[i] != null && EnemyBehavior.shots[i].alive) {
                    drawSprite(g, EnemyBehavior.shots[i]);
                }
            }
            for (short i = 0; i < Level.wanderers.length; i++) {
            	drawSprite(g, Level.wanderers[i]);
            }
           
            for (short i = 0; i < Level.effects.size(); i++) {
            	drawSprite(g, (Sprite) Level.effects.elementAt(i));
            }

            drawHud(g);
            drawSprite(g, player);

            // player shots
            for (short i = 0; i < player.shots.length; i++) {
                if (player.shots[i] != null) {
                    drawSprite(g, player.shots[i]);
                }
            }
            if (textActive) {
                drawTextBox(g);
            }
            if (flashTimer > 0) {
                // The colour is saved and restored so that the drawing after this keeps the colour
                // it had before.
                int tempColor = g.getColor();
                //set full screen region for drawing
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xff8401);
                g.setFont(titleFont);
                // Text 7 is drawn only on even counts, so the banner blinks once every two frames
                // as the timer counts down.
                if (flashTimer % 2 == 0) {
                    g.drawString(Resources.getText((short) 7), getWidth() >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                }
                flashTimer--;
                g.setColor(tempColor);
            }
            // draw small coin
            g.setClip(2, screenHeight - 25, 15, 15);
            // The image is offset 58 pixels left so that only the 15x15 region inside the clip
            // shows; the ammo count is drawn beside it.
            g.drawImage(Resources.sprites[9], -58, screenHeight - 25, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawString(player.ammo + "", 21, (short) ((screenHeight - 20)), Graphics.TOP | Graphics.LEFT);
            
            //set full screen region for drawing
            g.setClip(0,0, screenWidth, screenHeight);		

        } else if (screenState == 1) {
        	// Steps 0 to 2 show the logo centred on white; from step 3 the menu art, the intro
        	// image and the footer are drawn.
        	if(loadStep > 2)
        	{
        		// Clear the screen.
                g.setColor(0x5d7c8d);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Draw the menu background on the top left.
                g.drawImage(Resources.menuImage, 0, 0, 20);
        		
        		g.drawImage(Resources.splashImage, 0, 18, Graphics.LEFT | Graphics.TOP);
                g.drawImage(Resources.footerImage, getWidth() >> 1, screenHeight - 8, Graphics.BOTTOM | Graphics.HCENTER);
        	}
        	else
        	{
        		g.setColor(255, 255, 255);
                g.fillRect(0, 0, screenWidth, screenHeight);
        		// Draw the logo image on the center.
                g.drawImage(Resources.splashImage, getWidth() >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        	}
	        
	        // The startup screens skip everything below, since no menu or game data exists yet.
	        return;

        } else if (screenState == 2) {
            g.setFont(titleFont);
            
            // Clear the screen.
            g.setColor(0x5d7c8d);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Draw the menu background on the top left.
            g.drawImage(Resources.menuImage, 0, 0, 20);
            g.drawImage(Resources.footerImage, getWidth() >> 1, screenHeight - 8, Graphics.BOTTOM | Graphics.HCENTER);

            // The menu shows a window of rows centred on the cursor, two above and two below when
            // there are more than four items, one otherwise. Indices wrap, so with seven items and
            // the cursor at 0 the rows are items 5, 6, 0, 1, 2 and the cursor is always in the
            // middle row.
            short lineOffset = 0, cursorWidth = 0;
            int yPos1 = 0, yPos2 = 0, yPos3 = 0, yPos4 = 0;
            byte menuStart = (byte) (currentMenu.length > 4 ? 2 : 1);
            for (byte i = (byte) (menuCursor - menuStart); i <= (byte) (menuCursor + menuStart); i++) {
                byte menuIndex = i;
                if (i < 0) {
                    menuIndex = (byte) (currentMenu.length + i);
                } else if (i > currentMenu.length - 1) {
                    menuIndex = (byte) (i - currentMenu.length);
                }
                // The offset grows before each row is drawn, so the first row is at menuY + 12 and
                // the middle row at menuY + 12 * (menuStart + 1).
                lineOffset += menuLineHeight;
                String menuItem = Resources.getText((short) currentMenu[menuIndex]);
                // options entries show their on/off state
                if (currentMenu[menuIndex] == 14) {
                    // vibration is on
                    if (Resources.soundEnabled) {
                        menuItem = Resources.getText((short) currentMenu[menuIndex]) + Resources.getText((short) 17);
                    } else { // vibration is off
                        menuItem = Resources.getText((short) currentMenu[menuIndex]) + Resources.getText((short) 18);
                    }
                } else if (currentMenu[menuIndex] == 16) {
                    // sound is on
                    if (Resources.musicEnabled) {
                        menuItem = Resources.getText((short) currentMenu[menuIndex]) + Resources.getText((short) 17);
                    } else { // sound is off
                        menuItem = Resources.getText((short) currentMenu[menuIndex]) + Resources.getText((short) 18);
                    }
                }


                g.setColor(0x000000);
                // Each item is drawn twice, in black 1 pixel right and down as a shadow and then
                // in colour on top.
                g.drawString(menuItem, (screenWidth >> 1) + 1, menuY + 2 + lineOffset, Graphics.TOP | Graphics.HCENTER);

                // The cursor row is highlighted and its width measured so that the arrows can be
                // placed around it.
                if (menuIndex == menuCursor) {
                    cursorWidth = (short) titleFont.stringWidth(menuItem);
                    g.setColor(0xddb855);
                } else {
                    g.setColor(0xb6a557);
                }
                g.drawString(menuItem, screenWidth >> 1, menuY + 1 + lineOffset, Graphics.TOP | Graphics.HCENTER);
            }
            // Calculate the shift for the arrow
            short shift = (short) (10 * arrowFrame);

            // First part of the arrow
            menuArrowX = (short) ((screenWidth >> 1) - (cursorWidth >> 1) - 15);
            // Each arrow is clipped to 10x10, and the image is moved left by 10 * arrowFrame so
            // that a single 10-pixel slice is visible.
            g.setClip(menuArrowX, menuY + (menuLineHeight * (menuStart + 1)), 10, 10);
            g.drawImage(Resources.arrowImage, menuArrowX - shift, menuY + (menuLineHeight * (menuStart + 1)), Graphics.TOP | Graphics.LEFT);

            // Second part of the arrow
            menuArrowX = (short) (menuArrowX + cursorWidth + 20);
            g.setClip(menuArrowX, menuY + (menuLineHeight * (menuStart + 1)), 10, 10);
            g.drawImage(Resources.arrowImage, menuArrowX - shift, menuY + (menuLineHeight * (menuStart + 1)), Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, screenWidth, screenHeight);

            // Update the animation frame
            arrowFrame++;
            // Four frames, 0 to 3, then back to 0.
            if (arrowFrame >= 4) {
                arrowFrame = 0;
              } 
        } else if (screenState == 4 || screenState == 3 || screenState == 8 || screenState == 9) {
            g.setFont(titleFont);

            // States 3 and 9 draw only their text, over whatever the last gameplay frame left on
            // screen; states 4 and 8 clear the screen and draw the menu art first.
            if (screenState == 3) {
                // shadow
                g.setColor(0x0);
                g.drawString(Resources.getText((short) 20), (getWidth() >> 1) + 1,
                        (screenHeight >> 1) - 30 + 1,
                        Graphics.HCENTER | Graphics.TOP);
                g.setColor(0xff8401);
                g.drawString(Resources.getText((short) 20), getWidth() >> 1,
                        (screenHeight >> 1) - 30, Graphics.HCENTER | Graphics.TOP);

            } else if (screenState == 9) {
                // set shadow text
                g.setColor(0x0);
                g.drawString(Resources.getText((short) 19), (getWidth() >> 1) + 1,
                        (screenHeight >> 1) + 1,
                        Graphics.HCENTER | Graphics.TOP);
                g.setColor(0xff8401);
                g.drawString(Resources.getText((short) 19), getWidth() >> 1,
                        screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                // Resets the scroll so that the score table or initials screen that follows starts
                // at the top.
                textScroll = 0;
            } else {
                g.setColor(0x5d7c8d);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Draw the menu background on the top left.
                g.drawImage(Resources.menuImage, 0, 0, 20);

                // set shadow text
                g.setColor(0x0);
                g.drawString(Resources.getText((short) 13), (getWidth() >> 1) + 1,
                        (screenHeight >> 1) + 1,
                        Graphics.HCENTER | Graphics.TOP);
                if (screenState == 3) {
                    g.setColor(0xff8401);
                } else {
                    g.setColor(0xb6a557);
                }
                g.drawString(Resources.getText((short) 13), getWidth() >> 1,
                        screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
            }

            // Tells run the banner has been painted, so it may start the load, advance or score
            // work for this state.
            transitionReady = true;

            // Returning here means the arrow and text code below is not run for these states.
            return;
        } else if (screenState == 6) {
            g.setColor(0x5d7c8d);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Draw the menu background on the top left.
            g.drawImage(Resources.menuImage, 0, 0, 20);
            g.setColor(0x000000);

            g.setFont(titleFont);
            // Drawn twice with the same start index, as a black shadow and then in colour; only
            // the second call's end index is kept as textScrollMax. With a width of 116 and
            // HCENTER, the text is centred on x + 58.
            drawWrappedTextAt(g, textMessage, textScroll, 2, (menuY + g.getFont().getHeight()) + 1, Graphics.HCENTER);
            g.setColor(0xb6a557);
            textScrollMax = (short) drawWrappedTextAt(g, textMessage, textScroll, 1, menuY + g.getFont().getHeight(), Graphics.HCENTER);
            // Only a 9x6 part of the scroll image is shown, 13 pixels above the bottom edge.
            g.setClip(getWidth() >> 1, screenHeight - 13, 9, 6);
            g.drawImage(Resources.scrollImage, getWidth() >> 1, screenHeight - 19, Graphics.LEFT | Graphics.TOP);
            g.setClip(0, 0, screenWidth, screenHeight);

        } else if (screenState == 5) {
            g.setColor(0x5d7c8d);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Draw the menu background on the top left.
            g.drawImage(Resources.menuImage, 0, 0, 20);

            g.setFont(titleFont);

            // draw shadow text
            g.setColor(0x000000);
            g.drawString(Resources.getText((short) 3), (getWidth() >> 1) + 1, menuY + g.getFont().getHeight() + 1, Graphics.HCENTER | Graphics.TOP);
            // Names are right-aligned so that they end at -80 + 116 = 36 pixels, and scores are
            // left-aligned from x 80; both use textScroll, so the rows stay paired.
            drawWrappedTextAt(g, textSubtitle, textScroll, -79, (menuY + 40) + 1, Graphics.RIGHT);
            drawWrappedTextAt(g, textMessage, textScroll, 81, (menuY + 40) + 1, Graphics.LEFT);

            g.setColor(0xb6a557);
            g.drawString(Resources.getText((short) 3), getWidth() >> 1, menuY + g.getFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
            drawWrappedTextAt(g, textSubtitle, textScroll, -80, (menuY + 40), Graphics.RIGHT);
            textScrollMax = (short) drawWrappedTextAt(g, textMessage, textScroll, 80, (menuY + 40), Graphics.LEFT);

        } else if (screenState == 7) {
            g.setColor(0x5d7c8d);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.drawImage(Resources.menuImage, 0, 0, 20);

            g.setColor(0xb6a557);

            g.setFont(titleFont);

            // draw shadow text
            g.setColor(0x0);
            // The labels and the score sit at fixed y values with a 1-pixel offset shadow, as in
            // the other screens.
            g.drawString(Resources.getText((short) 3), (getWidth() >> 1) + 1, 43, Graphics.HCENTER | Graphics.TOP);
            g.drawString(Resources.getText((short) 10), (getWidth() >> 1) + 1, 63, Graphics.HCENTER | Graphics.TOP);

            g.drawString(String.valueOf(Player.score), (getWidth() >> 1) + 1, 78, Graphics.HCENTER | Graphics.TOP);
            g.drawString(Resources.getText((short) 9), (getWidth() >> 1) + 1, 93, Graphics.HCENTER | Graphics.TOP);

            // back to main color
            g.setColor(0xb6a557);

            g.drawString(Resources.getText((short) 3), getWidth() >> 1, 42, Graphics.HCENTER | Graphics.TOP);
            g.drawString(Resources.getText((short) 10), getWidth() >> 1, 62, Graphics.HCENTER | Graphics.TOP);

            g.drawString(String.valueOf(Player.score), getWidth() >> 1, 77, Graphics.HCENTER | Graphics.TOP);
            g.drawString(Resources.getText((short) 9), getWidth() >> 1, 92, Graphics.HCENTER | Graphics.TOP);

            //draw initials
            short iX = (short) ((getWidth() >> 1) - 15);
            for (byte i = 0; i < initials.length; i++) {

                // shadow
                g.setColor(0x0);
                g.drawChar(Resources.letters[initials[i]], iX + 1, 108, Graphics.HCENTER | Graphics.TOP);

                if (i == cursorIndex) {
                    g.setColor(0xffffff);
                } else {
                    g.setColor(0xb6a557);
                }
                g.drawChar(Resources.letters[initials[i]], iX, 107 , Graphics.HCENTER | Graphics.TOP);
                iX += 9;
            }
        } else if (screenState == 10) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0x0);
            // Only the area below the outro image is filled black; the image covers the rest.
            g.fillRect(0, outroImage.getHeight(), screenWidth, screenHeight - outroImage.getHeight());

            g.drawImage(outroImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawSprite(g, player);

            if (textActive) {
                g.setColor(0xff8401);
                g.setFont(textFont);
                // The outro text starts topMargin pixels under the image and its end index feeds
                // the paging in keyPressed.
                textScrollMax = (short) drawWrappedTextAt(g, textMessage, textScroll, 1, outroImage.getHeight() + topMargin, Graphics.HCENTER);
            }
        }
    }

    /**
     * Draws the Head-Up Display (HUD) for the gameplay screen: the state
     * timer bar, the health bar, lives, score and collected items.
     *
     * @param g the Graphics object used for rendering the HUD.
     */
    private final void drawHud(Graphics g) {
        // Set the font for the HUD text
        g.setFont(titleFont);

        if (player.action == 6) {
            g.setColor(0xa0e2);
            // This bar shows the remaining time in state 6, at most 30 pixels high and growing
            // down from y 60. Player.maxCountdown must not be zero.
            int hSize = (player.countdown * 30) / Player.maxCountdown;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(screenWidth - 7, 60 - hSize, 4, hSize);
        }

        // text color depends on the level background
        if(Level.useAltBackground)
        	g.setColor(0xffffff);
        else
        	g.setColor(0x0);
        // health bar
        g.setClip(4,2,12,13);
        // The first clip shows the lower part of the health image as the bar background; the
        // second call then shows part of its upper half over it.
        g.drawImage(Resources.healthImage, 4, -11, 20);

        // filled part of the health bar
        short healthInd = (short)(13 * ((player.energy >> 1)) / 25);
        g.setClip(4,15 - healthInd, 12, healthInd);
        g.drawImage(Resources.healthImage, 4, 2, 20);

        // Draw lives
        g.setClip(0,0, screenWidth, screenHeight);		
        // The life in play is not counted, so nothing is shown when only one life is left.
        if (Player.lives - 1 > 0) {
            g.drawString((Player.lives - 1) + "", 18, 3, Graphics.LEFT | Graphics.TOP);
        }

        // score
        g.setClip(0,0, screenWidth, screenHeight);		
        g.drawString(Player.score + "", 50, 3, Graphics.LEFT | Graphics.TOP);
        // coin
        g.setClip(88,2, 15, 15);
        // The image is offset so that only the 15x15 region inside the clip at x 88 is visible.
        g.drawImage(Resources.sprites[9],13, 2, Graphics.LEFT | Graphics.TOP);

        // Display the number of collected items
        g.setClip(0,0, screenWidth, screenHeight);		
        // Shows progress toward the nine collectibles that decide the bonus levels and the final
        // bonus.
        g.drawString(Player.collected + "/9", 106, 3, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws a dialog box on the screen when actionable objects are encountered.
     *
     * @param g the Graphics object used for rendering the dialog box.
     */
    private final void drawTextBox(Graphics g) {
        int tempColor = g.getColor();
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x000000);
        g.setFont(textFont);

        // Room for five lines of text plus 10 pixels, matching the five-line limit in
        // drawWrappedTextAt.
        int boxHeight = (textFont.getHeight() * 5) + 10;
        g.fillRect(0, 0, viewportWidth, boxHeight - 1);
        // The vignette is centred horizontally and hangs just below the black box.
        g.drawImage(Resources.vignetteImage, (screenWidth >> 1) - (Resources.vignetteImage.getWidth() >> 1), boxHeight - 1, Graphics.TOP | Graphics.LEFT);

        g.setColor(0xff8401);
        // draw text box on the screen
        textScrollMax = (short) drawWrappedTextAt(g, textMessage, textScroll, 8, 2, Graphics.HCENTER);

        g.setColor(tempColor);
    }

    /**
     * Draws a string of text wrapped into lines.
     * Characters 1, 2 and 3 switch the alignment to left, center and right;
     * a line feed starts a new line with the given anchor.
     *
     * @param g           The graphics object on which to draw the text
     * @param str         The string of text to be drawn
     * @param startIndex  The starting index into the text
     * @param lineCount   The number of lines drawn at most
     * @param maxWidth    The maximum number of pixels drawn for each line before wrapping
     * @param x           The x coordinate of the anchor point
     * @param y           The y coordinate of the anchor point
     * @param anchor      The anchoring method
     * @return The index into the text where drawing stopped
     */
    private final int drawWrappedText(Graphics g, String str, int startIndex, int lineCount, int maxWidth, int x, int y, int anchor) {
        // Where to draw from
        int eminent = startIndex;
        // Identify the current position in the text
        int ptr = startIndex;
        // This is the lineCount
        int i = 0;
        // eminent is the start of the line being built, latestGap the last space seen, and rewind
        // the first index inside the current line, so a space before rewind belongs to an earlier
        // line and is not used as a break point.
        int curLength = 0;
        int prevAnchor = anchor;
        int curAnchor = anchor;
        int charHeight = 0;
        int latestGap = startIndex;
        int rewind = startIndex;
        // Lines are measured with textFont but spaced by titleFont height.
        charHeight = titleFont.getHeight();
        // cycle through the text
        while (ptr < str.length() && i < lineCount) {
            char cP = str.charAt(ptr);
            int backup = curLength += textFont.charWidth(cP);
            prevAnchor = curAnchor;
            latestGap = (cP == ' ') ? ptr : latestGap;
            // A line feed resets the alignment to the given anchor, and characters 1, 2 and 3
            // switch it; any other character keeps the current one.
            curAnchor = (cP == '\n') ? anchor : (cP == 3 /* RIGHT */) ? Graphics.RIGHT : (cP == 2 /* CENTER */) ? Graphics.HCENTER : (cP == 1 /* LEFT */) ? Graphics.LEFT : curAnchor;

            // Example: with 6-pixel characters and a width of 116, nineteen characters make 114,
            // and the twentieth brings the total to 120, which starts a wrap.
            if (curLength >= maxWidth) {
                // break at the last space if it lies within the current line
                if (rewind <= latestGap) {
                    // Breaking at the last space keeps words whole; if no space lies in this line,
                    // the line breaks at the character that overflowed.
                    ptr = latestGap;
                }
                if (eminent < ptr) {
                    if (str.charAt(eminent) == ' ') {
                        eminent++;
                    }
                    // Centred lines are placed at x + maxWidth / 2 and right-aligned lines at x +
                    // maxWidth, so every alignment uses the same box.
                    g.drawString(str.substring(eminent, ptr),
                            (prevAnchor == Graphics.HCENTER) ? x + (maxWidth >> 1) : (prevAnchor == Graphics.RIGHT) ? x + maxWidth : x,
                            y,
                            Graphics.TOP | prevAnchor);
                    // In this branch curLength has reached maxWidth, so ptr steps past the
                    // overflowing character only when it is a space; a space left at the start of
                    // the next line is removed by the eminent check instead.
                    if ((curLength < maxWidth || (curLength >= maxWidth && cP == ' ')) && backup == curLength) {
                        ptr++;
                    }
                    eminent = ptr;
                    rewind = ptr + 1;
                    // Increment the line
                    y += charHeight;
                    // Increment the line for the next run
                    i++;
                    // Reset the length to 0
                    curLength = 0;
                } else {
                    if (str.charAt(ptr) == ' ') {
                        ptr++;
                    }
                    g.drawString(str.substring(ptr, eminent),
                            (prevAnchor == Graphics.HCENTER) ? x + (maxWidth >> 1) : (prevAnchor == Graphics.RIGHT) ? x + maxWidth : x,
                            y,
                            Graphics.TOP | prevAnchor);
                    rewind = eminent + 1;
                    ptr = eminent;
                    // Increment the line
                    y += charHeight;
                    // Increment the line for the next run
                    i++;
                    // Reset the length
                    curLength = 0;
                }
            } else if (cP != '\n' && prevAnchor == curAnchor) {
                ptr++;
            } else {
                // A line feed or an alignment change: draw the previous part.
                if (str.charAt(eminent) == ' ') {
                    eminent++;
                }
                g.drawString(str.substring(eminent, ptr),
                        (prevAnchor == Graphics.HCENTER) ? x + (maxWidth >> 1) : (prevAnchor == Graphics.RIGHT) ? x + maxWidth : x,
                        y,
                        Graphics.TOP | prevAnchor);
                // Here curLength is below maxWidth, so ptr always steps past the line feed or
                // alignment character, which is never drawn; each such character uses up one of
                // the lineCount lines.
                if ((curLength < maxWidth || (curLength >= maxWidth && cP == ' ')) && backup == curLength) {
                    ptr++;
                }
                eminent = ptr;
                rewind = ptr + 1;
                y += charHeight;
                i++;
                curLength = 0;
            }
        }
        // Only when the scan reached the end of the text is the rest drawn; if the line limit
        // stopped it, eminent stays at the first undrawn character.
        if (ptr == str.length()) {
            // All text has been read completely. Print the last of it.
            if (eminent < ptr) {
                if (str.charAt(eminent) == ' ') {
                    eminent++;
                }
                g.drawString(str.substring(eminent, ptr),
                        (prevAnchor == Graphics.HCENTER) ? x + (maxWidth >> 1) : (prevAnchor == Graphics.RIGHT) ? x + maxWidth : x,
                        y,
                        Graphics.TOP | prevAnchor);
                eminent = ptr;
            }
        }

        // Return the offset into the text supplied
        return eminent;
    }

    /**
     * Fixes the line limit at maxTextLines and the width at viewportWidth - 16 = 116 pixels. The
     * result is stored as textScrollMax so that the next page starts where this one stopped.
     */
    private final int drawWrappedTextAt(Graphics g, String str, int startIndex, int x, int y, int anchor) {
        return drawWrappedText(g, str, startIndex, maxTextLines, viewportWidth - 16, x, y, anchor);
    }

    /**
     * Draws the specified sprite on the screen.
     * 
     * @param g         The Graphics object used to draw the sprite.
     * @param animation The sprite to be drawn, containing its frame, position, 
     *                  and dimensions.
     */
    private final void drawSprite(Graphics g, Sprite animation) {
        // Return immediately if the sprite is not active
        if (!animation.alive) {
            return;
        }
        // The clip size is saved and put back with its origin at 0,0, which matches the
        // full-screen clips that callers set before drawing.
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        int dX = animation.posX - cameraX;
        // posY is the bottom edge and is drawn 6 pixels lower; the clip covers frameHeight pixels
        // above it and is cut at the left and top screen edges.
        int dY = animation.posY + 6 - cameraY;
        int width = dX;
        int height = dY;
        int regWidth = animation.frameWidth;
        int regHeight = animation.frameHeight;
        if (dX < 0) {
            regWidth = animation.frameWidth + dX;
            dX = 0;
        }
        if (dY - regHeight < 0) {
            // The visible height becomes dY itself; for example a 24-pixel frame with its bottom
            // at dY 10 keeps only 10 rows, clipped from y 0.
            regHeight = regHeight - (regHeight - dY);
        }
        g.setClip(dX, dY - regHeight, regWidth, regHeight);
        // The image is a strip of frames. Moving it left and up by tileCol and tileRow times the
        // frame size puts the current frame inside the clip rectangle.
        g.drawImage(animation.image, width - animation.tileCol * animation.frameWidth,
            height - animation.tileRow * animation.frameHeight, Graphics.BOTTOM | Graphics.LEFT);
        g.setClip(0, 0, oldWidth, oldHeight);
        // health bar
        if (animation.animSet >= 8 && animation.animSet <= 10) {
            g.setColor(0x798b6b);
            g.fillRect(animation.posX - cameraX, animation.posY - animation.frameHeight - cameraY - 6+2, animation.frameWidth, 3);
            g.setColor(0x7bff19);
            g.fillRect(animation.posX - cameraX, animation.posY - animation.frameHeight - cameraY - 6+2, (animation.frameWidth * animation.energy) / Level.bossHealth, 3);

        }
    }

    /**
     * Checks for collision between two sprites.
     * 
     * @param e1 The first sprite (e.g., player).
     * @param e2 The second sprite (e.g., enemy).
     * @return {@code true} if the bounding boxes of the two sprites
     *         intersect; {@code false} otherwise.
     */
    public static final boolean collides(Sprite e1, Sprite e2) {
        // The boxes use a bottom-edge y: boundsY is the bottom and boundsY minus hitHeight is the top.
        // Boxes that only touch do not count, because all the comparisons are strict.
        if (e2.boundsX
        	    + e2.hitWidth > e1.boundsX
        	    && e2.boundsY > e1.boundsY
        	    - e1.hitHeight
        	    && e2.boundsX
        	    < e1.boundsX
        	    + e1.hitWidth
        	    && e2.boundsY - e2.hitHeight < e1.boundsY) {
            // Example: e1 at boundsX 10 with hitWidth 10 covers 10 to 20; e2 starting at 19
            // overlaps by one pixel and counts, while starting at 20 it only touches and does not.
            return true;
        }
        return false;
    }

    /**
     * Checks whether a sprite lies within the given rectangle.
     * 
     * @param e       The sprite being checked.
     * @param left    The left boundary of the rectangle.
     * @param top     The top boundary of the rectangle.
     * @param right   The right boundary of the rectangle.
     * @param bottom  The bottom boundary of the rectangle.
     * @return {@code true} if the sprite is within the rectangle;
     *         {@code false} otherwise.
     */
    private final boolean isInView(Sprite e, int left, int top, int right, int bottom) {
        // The bounds are tested on posX and posY against left and top, and on posX minus the frame
        // width and posY minus the frame height against right and bottom. run passes the camera
        // rectangle grown by 60 pixels on every side, so sprites just off screen keep updating.
        if (e.posX >= left
                && e.posX - e.frameWidth <= right
                && e.posY >= top
                && e.posY - e.frameHeight <= bottom) {
            return true;
        }
        return false;
    }

    /**
     * Smoothly scrolls the screen following the main character.
     * 
     * @param playerX X-coordinate of the player's position.
     * @param playerY Y-coordinate of the player's position.
     * @param speed   The scrolling speed.
     */
    private final void scrollCamera(int playerX, int playerY, byte speed) {
    	// Facing left keeps the player 82 pixels from the left edge, leaving more view ahead;
    	// facing right keeps them 33 pixels from it. The camera moves at most speed pixels per
    	// call and snaps to the target once within that distance: from 70 toward 100 at speed 12
    	// it goes 82, 94, then 100.
    	if(player.facing ==-1)
        {
        	if (cameraX > -cameraLeadX + playerX + speed) {
                cameraX -= speed;
              } else if (cameraX < -cameraLeadX + playerX - speed) {
                cameraX += speed;
              } else {
                cameraX = -cameraLeadX + playerX;
              }
        }
    	else
        if (cameraX < -cameraCenterX + playerX - speed) {
        	cameraX += speed;
        } else if (cameraX > -cameraCenterX + playerX + speed) {
        	cameraX -= speed;
        } else {
        	cameraX = -cameraCenterX + playerX;
        }

        if (cameraY > -cameraCenterY + playerY + speed) {
        	cameraY -= speed;
        } else if (cameraY < -cameraCenterY + playerY - speed) {
        	cameraY += speed;
        } else {
        	cameraY = -cameraCenterY + playerY;
        }
        
        // Ensure the camera doesn't go out of bounds
        if (cameraX < 0) {
        	cameraX = 0;
        }
        
        cameraRight = cameraX + viewportWidth;
        if (cameraRight > Level.levelWidth) {
        	cameraRight = Level.levelWidth;

        	cameraX = cameraRight - viewportWidth;
        }
        
        if (cameraY < 0) {
        	cameraY = 0;
        }
        
        // Vertical clamping works the same way, against 0 and Level.levelHeight.
        cameraBottom = cameraY + viewportHeight;
        if (cameraBottom > Level.levelHeight) {
        	cameraBottom = Level.levelHeight;
        	cameraY = cameraBottom - viewportHeight;
        }
    }

    /**
     * Centers the camera on the player's position.
     * 
     * @param playerX X-coordinate of the player's position.
     * @param playerY Y-coordinate of the player's position.
     */
    public static final void centerCamera(int playerX, int playerY) {
        // Jumps straight to the target that scrollCamera approaches step by step, clamping left,
        // top and bottom; the right edge is clamped by the scrollCamera call that each caller
        // makes afterwards.
        if(player.facing ==-1)
        	cameraX = -cameraLeadX + playerX;
        else
        	cameraX = -cameraCenterX + playerX;
        
        if (cameraX < 0) {
        	cameraX = 0;
        }
        
        cameraRight = cameraX + viewportWidth;
        cameraY = -cameraCenterY + playerY;
        if (cameraY < 0) {
        	cameraY = 0;
        }
        cameraBottom = cameraY + viewportHeight;
        if (cameraBottom > Level.levelHeight) {
        	cameraBottom = Level.levelHeight;
        	cameraY = cameraBottom - viewportHeight;
        }
    }

    public final void hideNotify() {
        // When the canvas is hidden during play, the menu, text pages, scores or the outro, sound
        // stops and the pause menu opens without sound. During startup loading, initials entry and
        // the transitions in states 3, 4 and 8, nothing changes.
        if (screenState != 7 && screenState != 1 && screenState != 3 && screenState != 4 && screenState != 8) {
            Resources.stopSound();
            openMenu(false);
            // Keys are cleared because release events may not arrive while the canvas is hidden.
            Player.keys = 0;
        }
    }

    public synchronized final void run() {
    	
        // Each pass hands this object to Game.display.callSerially first. run and paint are both
        // synchronized, so a paint never sees a half-updated frame; any exception ends the current
        // pass without a trace.
        Game.display.callSerially(this);
        try {
            if (running) {
                if (screenState == 0) {
                    if (!textActive) {
                        // While blinkTimer counts down the player's alive flag flips each frame,
                        // so paint skips it every other frame, and the collision checks below
                        // ignore the player until it reaches 0; 20 frames give 10 hidden frames,
                        // and alive is forced true at the end.
                        if (player.blinkTimer > 0) {
                        	player.blinkTimer--;
                            if (player.blinkOn) {
                                player.alive = false;
                            } else {
                                player.alive = true;
                            }
                            player.blinkOn = !player.blinkOn;
                            if (player.blinkTimer == 0) {
                                player.alive = true;
                            }
                        }

                        player.update();
                        // Player shots are moved with the same routine as enemies, and only shots
                        // still alive afterwards are counted again this frame.
                        player.activeShots = 0;

                        // update player shots
                        for (short i = 0; i < player.shots.length; i++) {
                            if (player.shots[i] != null && player.shots[i].alive) {
                                EnemyBehavior.updateEnemy(player.shots[i]);
                                if (player.shots[i].alive) {
                                    player.activeShots++;
                                }
                            }
                        }

                        // kamera kaydırma
                        scrollCamera(player.posX, player.posY, (byte) 12);

                        // Enemies, items and NPCs within 60 pixels of the camera are made alive
                        // and updated; the rest are made not alive, so they are neither drawn nor
                        // tested for collisions until the camera comes near.
                        for (short i = 0; i < Level.enemies.size(); i++) {
                            Sprite npc = (Sprite) Level.enemies.elementAt(i);
                            if (isInView(npc, cameraX - 60, cameraY - 60, cameraRight + 60, cameraBottom + 60)) {
                                npc.alive = true;
                                EnemyBehavior.updateEnemy(npc);
                            } else {
                                npc.alive = false;
                            }
                        }

                        // enemy shots
                        for (short i = 0; i < EnemyBehavior.shots.length; i++) {
                            if (EnemyBehavior.shots[i] != null && EnemyBehavior.shots[i].alive) {
                                EnemyBehavior.updateEnemy(EnemyBehavior.shots[i]);
                            }
                        }

                        for (short i = 0; i < Level.items.size(); i++) {
                            Sprite npc = (Sprite) Level.items.elementAt(i);

                            if (isInView(npc, cameraX - 60, cameraY - 60, cameraRight + 60, cameraBottom + 60)) {
                                npc.alive = true;
                                EnemyBehavior.updateEnemy(npc);
                            } else {
                                npc.alive = false;
                            }
                        }

                        for (short i = 0; i < Level.npcs.size(); i++) {
                            Sprite npc = (Sprite) Level.npcs.elementAt(i);
                            if (isInView(npc, cameraX - 60, cameraY - 60, cameraRight + 60, cameraBottom + 60)) {
                                npc.alive = true;
                                EnemyBehavior.updateEnemy(npc);
                            } else {
                                npc.alive = false;
                            }
                        }

                        // Effects are dropped from the list as soon as their update marks them not
                        // alive.
                        for (short i = 0; i < Level.effects.size(); i++) {
                            Sprite temp;
                            EnemyBehavior.updateEnemy(temp = (Sprite) Level.effects.elementAt(i));
                            if (!temp.alive) {
                                Level.effects.removeElementAt(i);
                            }
                        }

                        // check dialogs and exits
                        for (short i = 0; i < Level.npcs.size(); i++) {
                            Sprite npc;
                            if ((npc = (Sprite) Level.npcs.elementAt(i)).alive) {
                                if (collides(player, npc)) {
                                    // For NPCs, blinkTimer works as a trigger latch: the exit sets
                                    // it to -1 so that it fires once, and leaving the NPC's box
                                    // resets it to 0.
                                    if (npc.blinkTimer == 0) {
                                        if (npc.extra == 127) {
                                            // The exit needs the boss killed, and then either key
                                            // 0 while touching it or, on levels 4, 8 and 12, just
                                            // touching it; it adds 25 points and leads to state 9
                                            // on bossLevel, otherwise to state 3.
                                            if (enemyVisible && (attacking || levelIndex == 4 || levelIndex == 8 || levelIndex == 12)) {
                                                if (levelIndex == 4 || levelIndex == 8 || levelIndex == 12) {
                                                    Resources.playSound(1);
                                                }

                                                npc.blinkTimer = -1;
                                                Player.score += 25;
                                                if (levelIndex == bossLevel) {
                                                    screenState = 9;
                                                } else {
                                                    screenState = 3;
                                                }
                                                transitionReady = false;
                                                attacking = false;
                                            }
                                        } else {
                                            // For other NPCs, extra is a text id. The message is
                                            // refreshed every frame while touching, but the box
                                            // only opens after key 0 has set attacking.
                                            textScroll = 0;
                                            textMessage = Resources.getText((short) npc.extra);
                                            if (attacking) {
                                                textActive = true;
                                            }
                                        }
                                    }
                                } else {
                                    npc.blinkTimer = 0;
                                }
                            }
                        }

                        // Item effects by animSet: 12 one life, 13 weapon level up to 2, 14 energy
                        // +15 capped at 50 (40 becomes 50), 15 player state 6, 16 ten ammo, 24 one
                        // collectible.
                        for (short i = 0; i < Level.items.size(); i++) {
                            Sprite pickup;
                            if ((pickup = (Sprite) Level.items.elementAt(i)).alive && collides(player, pickup)) {
                                switch (pickup.animSet) {
                                    case 12:
                                        Player.lives++;
                                        Resources.playSound(7);
                                        break;
                                    case 13:
                                        if (player.weaponLevel < 2) {
                                            player.weaponLevel++;
                                        }
                                        Resources.playSound(6);
                                        break;
                                    case 14:
                                    	player.energy += 15;
                                        if (player.energy > 50) {
                                        	player.energy = 50;
                                        }
                                        Resources.playSound(5);
                                        break;
                                    case 15:
                                        player.setState((byte) 6);
                                        Resources.playSound(4);
                                        break;
                                    case 16:
                                        player.ammo += 10;
                                        Resources.playSound(2);
                                        break;
                                    case 24:
                                        Player.collected++;
                                        Resources.playSound(3);
                                        break;
                                }

                                // On level 6, an animSet 15 item is not removed and can be picked
                                // up again; any other item is removed and replaced by a 15x15
                                // effect at the same place.
                                if (levelIndex != 6 || pickup.animSet != 15) {
                                    Level.items.removeElementAt(i);
                                    // upon collection, add an effect at the place
                                    Sprite explosive;
                                    Sprite.setFrame(explosive = new Sprite((byte) 18, (byte) 12,
                                            pickup.posX, pickup.posY,
                                            (byte) 15, (byte) 15, (byte) 100, (byte) 0, (short) 0, (short) 0, (short) 0), (byte) 0, true);
                                    explosive.alive = true;
                                    Level.effects.addElement(explosive);
                                }
                            }
                        }

                        // check enemies for player actions
                        for (short i = 0; i < Level.enemies.size(); i++) {
                            Sprite temp;
                            if ((temp = (Sprite) Level.enemies.elementAt(i)).alive) {
                                // Enemies flicker in the same way as the player after a hit, for
                                // 10 frames, with alive forced true when the timer ends.
                                if (temp.blinkTimer > 0) {
                                    temp.blinkTimer--;
                                    if (temp.blinkOn) {
                                        temp.alive = false;
                                    } else {
                                        temp.alive = true;
                                    }
                                    temp.blinkOn = !temp.blinkOn;
                                    if (temp.blinkTimer == 0) {
                                        temp.alive = true;
                                    }
                                }
                                // Touching an enemy costs its damage and gives 20 frames of
                                // blinking during which this check is skipped; energy at or below
                                // 0 puts the player in state 8, which takes no further damage.
                                if (player.blinkTimer == 0 && collides(player, temp)) {
                                    if (player.action != 8) {
                                    	player.energy -= temp.damage;
                                        if (player.energy <= 0) {
                                        	player.setState((byte) 8);
                                            Resources.playSound(11);
                                        } else {
                                        	player.blinkTimer = 20;
                                            Resources.playSound(12);
                                        }
                                    }
                                }
                                // check player shots
                                for (short j = 0; j < player.shots.length; j++) {
                                    // Each live player shot that overlaps the enemy subtracts its
                                    // damage and is used up, even when the enemy survives.
                                    if (player.shots[j] != null && player.shots[j].alive && collides(player.shots[j], temp)) {
                                        // hit
                                        temp.energy -= player.shots[j].damage;
                                        // removing the shot
                                        player.shots[j].alive = false;
                                        if (temp.energy <= 0) {
                                            //kill
                                            Player.score += temp.points;
                                            //remove npc and leave explosion
                                            if (temp.animSet >= 8 && temp.animSet <= 10) {
                                                // Killing an enemy with animSet 8 to 10 unlocks the
                                                // exit and shows the hidden NPCs; animSet 8 plays
                                                // sound 9, 9 and 10 play sound 8, and other enemies
                                                // play sound 9.
                                                enemyVisible = true;
                                                if (temp.animSet == 8) {
                                                    Resources.playSound(9);
                                                } else if (temp.animSet == 9) {
                                                    Resources.playSound(8);
                                                } else {
                                                    Resources.playSound(8);
                                                }
                                            } else if (temp.animSet == 2) {
                                                Resources.playSound(9);
                                            } else if (temp.animSet == 3) {
                                                Resources.playSound(9);
                                            } else if (temp.animSet == 4) {
                                                Resources.playSound(9);
                                            } else if (temp.animSet == 5) {
                                                Resources.playSound(9);
                                            } else if (temp.animSet == 6) {
                                                Resources.playSound(9);
                                            } else {
                                                Resources.playSound(9);
                                            }

                                            // An enemy whose extra has an absolute value of 12 to
                                            // 16 or 24 drops an item of that animSet at its
                                            // position; for example extra -14 drops an energy
                                            // item.
                                            if ((Math.abs(temp.extra) >= 12 && Math.abs(temp.extra) <= 16) || Math.abs(temp.extra) == 24) {
                                                Sprite pickup;
                                                Sprite.setFrame(pickup = new Sprite((byte) Math.abs(temp.extra), (byte) 9, temp.posX, temp.posY,	(byte) 15, (byte) 15, (byte) 0, (byte) 0, (short) 0, (short) 0, (short) 0), (byte) 0, true);
                                                pickup.alive = true;
                                                Level.items.addElement(pickup);
                                            }
                                            // After the enemy is removed, the break below stops
                                            // the shots loop, since temp is no longer
                                            // in the list, and the next enemy slides into index i
                                            // and is skipped this frame.
                                            Level.enemies.removeElementAt(i);

                                            Sprite explosive;

                                            // The death leaves a 24x24 effect at the enemy's
                                            // position, which is removed once its update marks it
                                            // not alive.
                                            Sprite.setFrame(explosive = new Sprite((byte) 19, (byte) 11, temp.posX, temp.posY,
                                                    (byte) 24, (byte) 24, (byte) 100, (byte) 0, (short) 0, (short) 0, (short) 0), (byte) 0, true);
                                            explosive.alive = true;
                                            Level.effects.addElement(explosive);
                                            break;

                                        } else {
                                            // some enemies turn toward the player
                                            if (temp.animSet == 7 || temp.animSet == 4) {
                                                //update directions
                                                if (player.posX < temp.posX) {
                                                    temp.facing = -1;
                                                    Sprite.setFrame(temp, (byte) 1, true);

                                                } else if (player.posX > temp.posX) {
                                                    temp.facing = 1;
                                                    Sprite.setFrame(temp, (byte) 0, true);
                                                }
                                            }

                                            // blink after the hit
                                            temp.blinkTimer = 10;
                                        }

                                    }
                                }
                            }
                        }

                        // check enemy shots hitting the player
                        for (short i = 0; i < EnemyBehavior.shots.length; i++) {
                            // Enemy shots are ignored while the player is in state 8 or blinking;
                            // in action 10 a shot does no damage but is still used up.
                            if (EnemyBehavior.shots[i] != null && EnemyBehavior.shots[i].alive && player.action != 8 && player.blinkTimer == 0 && collides(player, EnemyBehavior.shots[i])) {
                                if (player.action != 10) {
                                	player.energy -= EnemyBehavior.shots[i].damage;
                                    Resources.playSound(12);
                                    if (player.energy <= 0) {
                                    	player.setState((byte) 8);
                                        Resources.playSound(11);
                                    } else {
                                    	player.blinkTimer = 20;
                                    }
                                }

                                EnemyBehavior.shots[i].alive = false;
                            }
                        }


                        // Wanderers are updated every frame, whether or not they are near the
                        // camera, and are not tested for collisions here.
                        for (short i = 0; i < Level.wanderers.length; i++) {
                            EnemyBehavior.updateEnemy(Level.wanderers[i]);

                        }
                    }
                    ((Canvas) this).repaint();

                    // Sleep for a short time to control the frame rate.
                    try {
                        // Each pass takes its update time plus 10 ms.
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }

                    // signal game over
                    if (Player.lives <= 0) {
                        screenState = 9;
                        transitionReady = false;
                        textScroll = 0;
                        menuMode = 0;
                    }
                } else if (screenState == 10) {
                    try {
                        // Each outro step takes 200 ms and moves the player 4 pixels; from startX
                        // 0 it walks 16 steps to 64, the first value not below 62, and then stands
                        // still.
                        Thread.sleep(200);
                    } catch (Exception exception) {
                    }

                    if (player.posX - player.startX < 62) {
                    	player.posX += 4;
                        Sprite.advanceFrame(player);
                    } else if (!attacking && !textActive) {
                    	player.setState((byte) 0);
                        Sprite.advanceFrame(player);
                        textActive = true;
                        textScroll = 0;
                        textMessage = Resources.getText((short) 42);
                    }
                    ((Canvas) this).repaint();
                } else if (screenState == 1) {
                	// One loading step per pass, with steps 1 and 4 only repainting. If
                	// createImage throws, the outer catch skips loadStep++, so the same step runs
                	// again on the next pass.
                	if (loadStep == 0) {
                        Resources.splashImage = Image.createImage("/logo.png");
                    } else if (loadStep == 2) {
                        // Load the menu images.
                        Resources.splashImage = null;
                        Resources.menuImage = Image.createImage("/menu.png");
                        Resources.splashImage = Image.createImage("/intro.png");
                        Resources.footerImage = Image.createImage("/comp.png");
                        Resources.loadImages();
                    } else if (loadStep == 3) {
                        try {
                            // Errors while loading texts, sounds or level data are ignored, and
                            // loading goes on to step 4.
                            Resources.loadTexts();
                            Resources.loadSoundFiles();
                            Resources.playSound(0);

                            Level.loadTileData();
                            Level.loadSpriteDefinitions();

                        } catch (Exception ex) {
                        }
                    } else if (loadStep == 5) {
                        // The title menu is shown in title mode; the splash image is released and
                        // the menu arrow image is loaded.
                        currentMenu = titleMenu;
                        menuMode = 0;
                        screenState = 2;
                        Resources.splashImage = null;
                        Resources.arrowImage = Image.createImage("/indic.png");
                    }
                    ((Canvas) this).repaint();

                    loadStep++;
                    
                } else if (screenState == 2) {
                    ((Canvas) this).repaint();
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                } else if (screenState == 4) {
                    // when "LOADING..." is displayed 
                    ((Canvas) this).repaint();
                    // Waits until paint has shown the banner, then pauses 100 ms, starts the new
                    // game and resumes play.
                    if (transitionReady) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                        restartLevel();
                        screenState = 0;
                    }
                } else if (screenState == 3) {
                    ((Canvas) this).repaint();
                    if (transitionReady) {
                        // advanceLevel leaves screenState at 0 or, after level 12, at 10; the save
                        // after the pause stores the new levelIndex, or 12 in the outro case.
                        advanceLevel();
                        try {
                            Thread.sleep(500);
                            Resources.saveGame(player, levelIndex);
                        } catch (Exception e) {
                        }
                    }
                } else if (screenState == 8) {
                    // when "LOADING..." is displayed 
                    ((Canvas) this).repaint();
                    if (transitionReady) {
                        byte temp = 0;
                        try {
                            Thread.sleep(100);
                            // load the saved level
                            temp = Resources.loadGame(player);
                            if (temp == -1) {
                                temp = 1;
                            }
                            levelIndex = temp;
                            Level.loadLevel(this, levelIndex);
                            // As in advanceLevel, levels 4, 8 and 12 start with the exit locked.
                            if (levelIndex % 4 == 0) {
                                enemyVisible = false;
                            } else {
                                enemyVisible = true;
                            }

                            System.gc();

                        } catch (Exception e) {
                            restartLevel();
                        }
                        System.gc();

                        // mevcut dünya sınırları içinde oyun ekranının başlangıç konumunu belirler.
                        centerCamera(player.startX, player.startY);
                        // kamera kaydırma
                        scrollCamera(player.posX, player.posY, (byte) 12);
                        screenState = 0;
                    }
                } else if (screenState == 6 || screenState == 5 || screenState == 7) {
                    ((Canvas) this).repaint();
                } else if (screenState == 9) {
                    // After the banner is painted and 1.5 seconds pass, a score that places in the
                    // table goes to initials entry with the cursor on the first letter; otherwise
                    // the table is shown. Either way the menu is reset to the title menu and the
                    // level to 1.
                    if (transitionReady) {
                        try {
                            Thread.sleep(1500);
                        } catch (Exception e) {
                        }
                        if (Resources.findScorePosition(Player.score) != -1) {
                            screenState = 7;
                            cursorIndex = 0;
                        } else {
                            textMessage = Resources.getScoresText();
                            textSubtitle = Resources.getPlayerNamesText();
                            screenState = 5;
                        }
                        currentMenu = titleMenu;
                        menuCursor = 0;
                        levelIndex = 1;
                    }
                    ((Canvas) this).repaint();
                }
            }
        } catch (Exception ex) {
        }
    }

    protected final void showNotify() {
        // Sound 0 is started again on every show, after hideNotify stopped it.
        Resources.playSound(0);
    }
}
