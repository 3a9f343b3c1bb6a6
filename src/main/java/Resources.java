/*
 * Holds the shared images, sound playback, localized texts, high-score table, settings and saved
 * game, all as static state. loadSprites must run before loadImages, because loadImages writes
 * into the sprites array that loadSprites creates. Level.loadLevel clears slots 1 to 7 through
 * releaseLevelSprites and refills them per level. A single media player is kept, and playSound
 * replaces it only when a different sound is requested. High scores are held in parallel arrays
 * kept in descending order. Settings, scores and the saved game each live in the first record of
 * their own record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class Resources {
    public static String errorMessage = "";
    /**
     * Parallel to playerNames. addHighScore keeps both in descending score order.
     */
    public static short[] scores;
    public static String[] playerNames;
    private static RecordStore recordStore;
    /**
     * Set by initHighScores and used as the length of every score loop.
     */
    private static byte scoreSlots;
    private static String recordStoreName;
    public static Image[] tileImages;
    public static Image[] sprites;
    public static Image healthImage;
    public static Image menuImage;
    public static Image splashImage;
    public static Image footerImage;
    public static Image arrowImage;
    public static Image scrollImage;
    public static Image wandererImage;
    public static Image vignetteImage;
    public static Image backgroundImage;
    /**
     * Index 0 is an underscore, followed by letters and digits.
     */
    public static final char[] letters = new char[]{'_', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'X', 'Y', 'Z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    private static String[] localizedTexts;
    public static boolean soundEnabled = true;
    public static boolean musicEnabled = true;
    private static javax.microedition.media.Player player;
    static private String[] soundFiles;
    /**
     * -1 means no player has been created yet.
     */
    private static int currentSound = -1;

    /**
     * Creates the 15-slot array and fills slots 0 and 8. Slots 1 to 7 are loaded per level by
     * Level.loadLevel.
     */
    public static final void loadSprites() throws IOException {
        sprites = new Image[15];
        sprites[0] = Image.createImage("/z.png");
        sprites[8] = Image.createImage("/f.png");
    }

    public static final void loadImages() throws IOException {
        sprites[9] = Image.createImage("/s.png");
        sprites[10] = Image.createImage("/a01.png");
        sprites[11] = Image.createImage("/den.png");
        sprites[12] = Image.createImage("/dbo.png");
        sprites[13] = Image.createImage("/fe.png");
        sprites[14] = Image.createImage("/e.png");
        // Only slots 0 and 3 are filled, and those are the two Level draws from.
        tileImages = new Image[4];
        tileImages[0] = Image.createImage("/t0.png");
        tileImages[3] = Image.createImage("/t0a.png");
        backgroundImage = Image.createImage("/bg0.png");
        healthImage = Image.createImage("/life.png");
        scrollImage = Image.createImage("/updown.png");
        wandererImage = Image.createImage("/a02.png");
        vignetteImage = Image.createImage("/vin2.png");
    }

    /**
     * Index 0 is the MIDI theme, and indices 1 to 15 are AMR effects, matching the indices
     * playSound accepts.
     */
    public static final void loadSoundFiles() throws Exception {
        try {
            soundFiles = new String[16];
            soundFiles[1] = "/Sound_Artifact.amr";
            soundFiles[2] = "/Sound_Bonus_Ammo.amr";
            soundFiles[3] = "/Sound_Bonus_Ankh.amr";
            soundFiles[4] = "/Sound_Bonus_Boot.amr";
            soundFiles[5] = "/Sound_Bonus_Energy.amr";
            soundFiles[6] = "/Sound_Bonus_Gun.amr";
            soundFiles[7] = "/Sound_Bonus_Life.amr";
            soundFiles[8] = "/Sound_Boss_1_Die.amr";
            soundFiles[9] = "/Sound_Enemy_1_Die.amr";
            soundFiles[10] = "/Sound_Help.amr";
            soundFiles[11] = "/Sound_Player_Die.amr";
            soundFiles[12] = "/Sound_Player_Hit.amr";
            soundFiles[13] = "/Sound_Player_NoAmmo.amr";
            soundFiles[14] = "/Sound_Player_Shield.amr";
            soundFiles[15] = "/Sound_Player_Shoot.amr";
            soundFiles[0] = "/Stalker_-_ThemeMusic.mid";
        } catch (Exception e) {
            errorMessage = "Napaka : " + errorMessage;
        }

    }

    // Index 0 is the looping theme music, every other index a one-shot sound effect.
    public static final void playSound(int soundIndex) {
        try {
            // Effects play only with soundEnabled set, and the theme only with musicEnabled set.
            if (soundEnabled && soundIndex != 0 || musicEnabled && soundIndex == 0) {
                Object anchor = new Object();
                // Repeating the current index restarts the existing player. A new index stops and
                // frees the old player before creating one.
                if (soundIndex != currentSound) {
                    if (currentSound != -1) {
                        player.stop();
                        player.deallocate();
                    }

                    InputStream stream = anchor.getClass().getResourceAsStream(soundFiles[soundIndex]);
                    if (soundIndex == 0) {
                        player = Manager.createPlayer(stream, "audio/x-mid");
                    } else {
                        player = Manager.createPlayer(stream, "audio/amr");
                    }

                    player.realize();
                    if (soundIndex == 0) {
                        // A loop count of -1 repeats without end.
                        player.setLoopCount(-1);
                    } else {
                        player.setLoopCount(1);
                    }

                    VolumeControl volume = (VolumeControl) ((Controllable) player).getControl("javax.microedition.media.control.VolumeControl");
                    // VolumeControl levels run from 0 to 100.
                    volume.setLevel(30);
                }

                player.prefetch();
                player.start();
                currentSound = soundIndex;
            }
        } catch (Exception e) {
        }

    }

    public static final void stopSound() {
        try {
            // State 400 is Player.STARTED, so only a running player is stopped. deallocate is
            // attempted either way, and any exception, including one when no player exists, is
            // swallowed.
            if (currentSound != -1 && player.getState() == 400) {
                player.stop();
            }

            player.deallocate();
        } catch (Exception e) {
        }

    }

    /**
     * Resource format: an int count followed by that many UTF strings. An Exception is thrown if
     * the resource cannot be opened.
     */
    public static final void loadTexts() throws Exception {
        Object anchor = new Object();
        InputStream stream = anchor.getClass().getResourceAsStream("/en.dat");
        if (stream == null) {
            stream = anchor.getClass().getResourceAsStream("/en.dat");
            if (stream == null) {
                throw new Exception();
            }
        }

        DataInputStream data;
        int stringCount = (data = new DataInputStream(stream)).readInt();
        localizedTexts = new String[stringCount];

        for (short i = 0; i < stringCount; ++i) {
            localizedTexts[i] = data.readUTF();
        }

        data.close();
    }

    /**
     * The ordinal must be within the count read by loadTexts.
     */
    public static final String getText(short ordinal) {
        return localizedTexts[ordinal];
    }

    /**
     * Must run before the other score methods, because it sizes the arrays and loads them from the
     * named store.
     */
    public static final void initHighScores(String storeName, byte slots) {
        recordStoreName = storeName;
        scoreSlots = slots;
        scores = new short[scoreSlots];
        playerNames = new String[scoreSlots];
        loadHighScores();
    }

    /**
     * Record 1 holds two booleans, music first and then sound. An empty store is filled from the
     * current flags through saveSettings.
     */
    public static final void loadSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("set", true);
            Object unused = null;
            if (store.getNumRecords() < 1) {
                store.closeRecordStore();
                saveSettings();
            } else {
                byte[] record = store.getRecord(1);
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream data = new DataInputStream(bytes);
                musicEnabled = data.readBoolean();
                soundEnabled = data.readBoolean();
                data.close();
                bytes.close();
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

    }

    /**
     * Overwrites the first record found, or adds one if the store is empty. Errors are silently
     * ignored.
     */
    public static final void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("set", true);
            Object unused = null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data;
            (data = new DataOutputStream(bytes)).writeBoolean(musicEnabled);
            data.writeBoolean(soundEnabled);
            byte[] record = bytes.toByteArray();
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.hasNextElement()) {
                store.setRecord(enumeration.nextRecordId(), record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }

            enumeration.destroy();
            data.close();
            bytes.close();
            store.closeRecordStore();
        } catch (Exception e) {
        }

    }

    // All score slots are kept in record 1; defaults are written when the store is new.
    private static final void loadHighScores() {
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            Object loadedScores = null;
            byte[] scoreData;
            if (recordStore.getNumRecords() == 0) {
                String[] defaultNames = new String[]{"NOVA", "ORBIT", "PIXEL", "QUARK", "RADAR"};
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(bytes);

                for (int i = 0; i < scoreSlots; ++i) {
                    // Defaults for five slots are 500, 387, 274, 161 and 48.
                    data.writeShort(500 - 113 * i);
                    data.writeUTF(defaultNames[i]);
                }

                scoreData = bytes.toByteArray();
                recordStore.addRecord(scoreData, 0, scoreData.length);
            }

            // Record 1 is read whether it was just created or already existed.
            scoreData = recordStore.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(scoreData);
            DataInputStream data = new DataInputStream(bytes);

            for (byte slot = 0; slot < scoreSlots; ++slot) {
                scores[slot] = data.readShort();
                playerNames[slot] = data.readUTF();
            }

            data.close();
            bytes.close();
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Overwrites record 1 with every slot's score and name, in the same layout loadHighScores
     * reads.
     */
    private static final void saveHighScores() {
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            Object unused = null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);

            for (byte slot = 0; slot < scoreSlots; ++slot) {
                data.writeShort(scores[slot]);
                data.writeUTF(playerNames[slot]);
            }

            byte[] record = bytes.toByteArray();
            recordStore.setRecord(1, record, 0, record.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

    }

    /**
     * Returns the first slot whose score is at most the given one, so a tie ranks the new score
     * ahead. Given 500, 387 and 274, a score of 300 returns 2, and a score below every entry
     * returns -1.
     */
    public static final int findScorePosition(short score) {
        for (byte slot = 0; slot < scoreSlots; ++slot) {
            if (scores[slot] <= score) {
                return slot;
            }
        }

        return -1;
    }

    /**
     * Uses the same tie rule as findScorePosition. Lower entries shift down one slot and the last
     * is dropped, then the table is saved. A score below every entry changes nothing.
     */
    public static final void addHighScore(short score, String playerName) {
        for (int slot = 0; slot < scoreSlots; ++slot) {
            if (score >= scores[slot]) {
                for (byte j = (byte) (scoreSlots - 1); j > slot; --j) {
                    scores[j] = scores[j - 1];
                    playerNames[j] = playerNames[j - 1];
                }

                scores[slot] = score;
                playerNames[slot] = playerName;
                saveHighScores();
                return;
            }
        }

    }

    /**
     * One score per line, each followed by a newline, in slot order.
     */
    public static final String getScoresText() {
        String text = "";

        for (byte slot = 0; slot < scoreSlots; ++slot) {
            text = text + scores[slot] + "\n";
        }

        return text;
    }

    /**
     * Names line up with getScoresText by slot.
     */
    public static final String getPlayerNamesText() {
        String text = "";

        for (byte slot = 0; slot < scoreSlots; ++slot) {
            text = text + playerNames[slot] + "\n";
        }

        return text;
    }

    /**
     * Does nothing once GameCanvas.levelDone is set. Otherwise it creates or overwrites record 1
     * of the game data store.
     */
    public static final void saveGame(Player player, byte levelNumber) throws Exception {
        if (!GameCanvas.levelDone) {
            RecordStore store = RecordStore.openRecordStore("gamedata", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            // Layout: lives (byte), energy, score and ammo (shorts), then weaponLevel, collected
            // and level (bytes). loadGame reads them in this order. Values are narrowed to these
            // widths.
            data.writeByte(Player.lives);
            data.writeShort(player.energy);
            data.writeShort(Player.score);
            data.writeShort(player.ammo);
            data.writeByte(player.weaponLevel);
            data.writeByte(Player.collected);
            data.writeByte(levelNumber);
            byte[] record = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }

            data.close();
            bytes.close();
            store.closeRecordStore();
        }

    }

    /**
     * Returns -1 and leaves the player unchanged when no save exists. Otherwise it restores the
     * fields in the order saveGame wrote them and returns the saved level number.
     */
    public static final byte loadGame(Player player) throws Exception {
        RecordStore store = RecordStore.openRecordStore("gamedata", true);
        byte levelNumber = -1;
        if (store.getNumRecords() > 0) {
            byte[] record = store.getRecord(1);
            ByteArrayInputStream bytes = new ByteArrayInputStream(record);
            DataInputStream data = new DataInputStream(bytes);
            Player.lives = data.readByte();
            player.energy = data.readShort();
            Player.score = data.readShort();
            player.ammo = data.readShort();
            player.weaponLevel = data.readByte();
            Player.collected = data.readByte();
            levelNumber = data.readByte();
            data.close();
            bytes.close();
        }
        store.closeRecordStore();

        return levelNumber;
    }

    /**
     * Clears slots 1 to 7, which hold the enemy and boss images loaded by Level.loadLevel. It then
     * requests garbage collection and pauses 50 ms before the next level's images load.
     */
    public static final void releaseLevelSprites() {
        for (byte i = 1; i <= 7; ++i) {
            sprites[i] = null;
        }

        System.gc();

        try {
            Thread.sleep(50L);
        } catch (Exception e) {
        }

    }
}
