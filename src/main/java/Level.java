/*
 * Loads tile attributes and sprite frame tables from resource files, builds the current level from
 * its map file and keeps the level state in shared static fields. loadTileData has to run before
 * createBackgroundImage or drawLevel, because both read tileOffsetX and tileOffsetY. loadLevel
 * fills the map, the three object vectors and the wanderer sprites. It also sets tileWidth,
 * tileHeight and columns, which positionToIndex, indexToX and indexToY need before they give
 * correct results. drawLevel then draws only the tiles the camera can see, through drawTile.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Level {
    /**
     * One byte per tile cell, row-major with columns cells per row. A value of 0 leaves the cell
     * empty, and a value n draws tile n - 1.
     */
    public static byte[] levelMap;
    public static short levelWidth;
    public static short levelHeight;
    public static short tileWidth;
    public static short tileHeight;
    /**
     * Byte length of levelMap, taken from the first short of the level file.
     */
    public static short mapDataSize;
    /**
     * Tiles per map row, computed in loadLevel as levelWidth / tileWidth.
     */
    public static short columns;
    /**
     * Indexed by tile number. drawTile and createBackgroundImage use this value as the sheet row
     * and tileOffsetY as the sheet column.
     */
    public static byte[] tileOffsetX;
    /**
     * A value of 3 makes drawTile use tile sheet 3, and any other value uses sheet 0.
     */
    public static byte[] tileTypes;
    public static byte[] tileOffsetY;
    public static Vector enemies;
    public static Vector items;
    public static Vector npcs;
    public static Vector effects;
    /**
     * Five sprites created on the first loadLevel call and only repositioned on later calls.
     */
    public static Sprite[] wanderers = new Sprite[5];
    /**
     * Set by loadLevel for level numbers divisible by 4 and for levels 14 and 15. It switches the
     * background and the wanderer frames.
     */
    public static boolean useAltBackground;
    public static short bossHealth;
    private static Image background;

    /**
     * Integer division picks the cell that contains the point. With 16-pixel tiles and 20 columns,
     * (40, 35) gives 2 + 2 * 20 = 42. The result is narrowed to short.
     */
    public static final short positionToIndex(int worldX, int worldY) {
        return (short) (worldX / tileWidth + worldY / tileHeight * columns);
    }

    /**
     * Left pixel edge of a cell. With 20 columns and 16-pixel tiles, index 42 gives 42 % 20 * 16 =
     * 32.
     */
    public static final int indexToX(short index) {
        return index % columns * tileWidth;
    }

    /**
     * Top pixel edge of a cell. Index 42 gives 42 / 20 * 16 = 32.
     */
    public static final int indexToY(short index) {
        return index / columns * tileHeight;
    }

    /**
     * Reads a count byte, then three bytes per tile in the order X offset, Y offset, type. The
     * three arrays are sized to that count.
     */
    public static final void loadTileData() throws Exception {
        Object anchor = new Object();
        InputStream stream = anchor.getClass().getResourceAsStream("/t0d.dat");
        DataInputStream data;
        byte tileCount = (data = new DataInputStream(stream)).readByte();
        tileOffsetX = new byte[tileCount];
        tileOffsetY = new byte[tileCount];
        tileTypes = new byte[tileCount];

        for (short i = 0; i < tileCount; ++i) {
            tileOffsetX[i] = data.readByte();
            tileOffsetY[i] = data.readByte();
            tileTypes[i] = data.readByte();
        }

        data.close();
        System.gc();
    }

    /**
     * Reads a count byte, then for each animation one ignored byte and a frame count. For each
     * frame it reads one ignored byte and a length, followed by that many part bytes.
     */
    public static final void loadSpriteDefinitions() throws Exception {
        Object anchor = new Object();
        InputStream stream = anchor.getClass().getResourceAsStream("/s0d.dat");
        DataInputStream data;
        byte spriteCount = (data = new DataInputStream(stream)).readByte();
        int frameCount = 0;
        Sprite.frames = new byte[spriteCount][][];

        for (short animIndex = 0; animIndex < spriteCount; ++animIndex) {
            data.readByte();
            byte animationFrames = data.readByte();
            Sprite.frames[animIndex] = new byte[animationFrames][];

            for (short frameIndex = 0; frameIndex < animationFrames; ++frameIndex) {
                data.readByte();
                byte frameLength = data.readByte();
                Sprite.frames[animIndex][frameIndex] = new byte[frameLength];

                for (short partIndex = 0; partIndex < frameLength; ++partIndex) {
                    byte value;
                    // Negative entries are skipped and stay zero.
                    if ((value = data.readByte()) > -1) {
                        Sprite.frames[animIndex][frameIndex][partIndex] = value;
                    }
                }
            }
        }

        data.close();
        System.gc();
    }

    /**
     * Returns true only if the whole level file is read without an exception. On failure it sets
     * GameCanvas.levelIndex to 1, but the wanderers are still placed. It first clears the enemy
     * image slots, so each level reloads the images it uses.
     */
    public static final boolean loadLevel(GameCanvas gameCanvas, byte levelNumber) {
        Resources.releaseLevelSprites();
        // Level 5 keeps the stored background. Level 8, 14 or 15 gets a freshly generated tiled
        // image.
        if (levelNumber % 4 != 0 && levelNumber != 14 && levelNumber != 15) {
            useAltBackground = false;
            background = Resources.backgroundImage;
        } else {
            useAltBackground = true;
            background = createBackgroundImage();
        }

        boolean loadSuccess = false;
        byte wandererSlot = 0;
        // The vectors are created once and emptied on later loads, so the same objects stay
        // referenced elsewhere.
        if (enemies == null) {
            enemies = new Vector();
        } else {
            enemies.removeAllElements();
        }

        if (npcs == null) {
            npcs = new Vector();
        } else {
            npcs.removeAllElements();
        }

        if (items == null) {
            items = new Vector();
        } else {
            items.removeAllElements();
        }

        Sprite itemSprite;
        try {
            Object anchor = new Object();
            InputStream levelStream = anchor.getClass().getResourceAsStream("/ld" + String.valueOf(levelNumber) + ".dat");
            DataInputStream mapStream;
            // The header holds the map size, level width and level height as shorts, then tile
            // width and height as bytes.
            mapDataSize = (mapStream = new DataInputStream(levelStream)).readShort();
            levelWidth = mapStream.readShort();
            levelHeight = mapStream.readShort();
            tileWidth = (short) mapStream.readByte();
            tileHeight = (short) mapStream.readByte();
            columns = (short) (levelWidth / tileWidth);
            levelMap = new byte[mapDataSize];
            int bytesRead;
            int totalBytesRead = 0;
            // A single read may return fewer bytes than requested, so the loop keeps reading until
            // the map array is full or the stream ends.
            do {
                bytesRead = mapStream.read(levelMap, totalBytesRead, mapDataSize - totalBytesRead);
                totalBytesRead += bytesRead;
            } while (bytesRead != -1 && totalBytesRead < levelMap.length);

            short objectCount = mapStream.readShort();
            for (short objectIndex = 0; objectIndex < objectCount; ++objectIndex) {
                // Every record starts with type, x, y, width and height. Types 2 to 10 add two
                // bytes and three shorts, types 17 and 21 to 23 add one byte, and the others add
                // nothing.
                byte objectType = mapStream.readByte();
                short objectX = mapStream.readShort();
                short objectY = mapStream.readShort();
                byte frameWidth = mapStream.readByte();
                byte frameHeight = mapStream.readByte();
                // Type 1 places the player and reads no extra fields.
                if (objectType == 1) {
                    GameCanvas.player.reset(objectX, objectY);
                } else if (objectType >= 2 && objectType <= 10) {
                    byte behavior = mapStream.readByte();
                    byte extra = mapStream.readByte();
                    short damage = mapStream.readShort();
                    short energy = mapStream.readShort();
                    short points = mapStream.readShort();
                    // Types 2 to 7 use slots 1 to 6. Type 3, for example, uses slot 2 and loads
                    // "/e02.png", but only if that slot is still empty.
                    byte spriteSlotIndex = (byte) (objectType - 1);
                    if (objectType < 8) {
                        if (Resources.sprites[spriteSlotIndex] == null) {
                            Resources.sprites[spriteSlotIndex] = Image.createImage("/e0" + String.valueOf(spriteSlotIndex) + ".png");
                        }
                    } else {
                        // Types 8 to 10 share sprite slot 7 and reload its image each time.
                        spriteSlotIndex = 7;
                        // Type 8 loads "/b01.png". For these types, bossHealth takes the energy
                        // field.
                        Resources.sprites[7] = Image.createImage("/b0" + String.valueOf(objectType - 7) + ".png");
                        bossHealth = energy;
                    }

                    Sprite enemySprite;
                    Sprite.setFrame(enemySprite = new Sprite(objectType, spriteSlotIndex, objectX, objectY,
                            frameWidth, frameHeight, behavior, extra,
                            energy, points, damage), (byte) 0, true);
                    // Enemies using animation set 4 start out facing the other way.
                    if (enemySprite.animSet == 4) {
                        enemySprite.facing = -1;
                    }

                    enemies.addElement(enemySprite);
                } else if (objectType >= 12 && objectType <= 16 || objectType == 24) {
                    // Items use image slot 9, with zero behavior, energy, points and damage.
                    Sprite.setFrame(itemSprite = new Sprite(objectType, (byte) 9, objectX, objectY,
                            frameWidth, frameHeight, (byte) 0, (byte) 0, (short) 0, (short) 0, (short) 0), (byte) 0, true);
                    items.addElement(itemSprite);
                } else if (objectType >= 21 && objectType <= 23 || objectType == 17) {
                    byte textId = mapStream.readByte();
                    // Type 17 uses image slot 10, and types 21 to 23 use slot 14. The text byte is
                    // passed in the constructor's extra position.
                    int imageIndex = 14;
                    if (objectType == 17) {
                        imageIndex = 10;
                    }

                    Sprite.setFrame(itemSprite = new Sprite(objectType, (byte) imageIndex, objectX, objectY,
                            frameWidth, frameHeight, (byte) 0, textId, (short) 0, (short) 0, (short) 0), (byte) 0, true);
                    npcs.addElement(itemSprite);
                }
            }

            levelStream.close();
            effects = new Vector(4);
            System.gc();
            loadSuccess = true;
        } catch (Exception e) {
            GameCanvas.levelIndex = 1;
        }

        // Wanderers alternate between two animations. useFrameA starts at 0, so the first wanderer
        // gets frame B. With the alternate background both animations are 27 and frames are 20
        // pixels wide.
        byte wandererFrameA = 25;
        byte wandererFrameB = 26;
        byte wandererFrameWidth = 10;
        byte useFrameA = 0;
        if (useAltBackground) {
            wandererFrameA = 27;
            wandererFrameB = 27;
            wandererFrameWidth = 20;
        }

        // Wanderers are created once and afterwards only re-placed at random positions.
        Sprite wandererSprite;
        int wandererAnim;
        if (wanderers[0] == null) {
            for (byte i = 0; i < wanderers.length; ++i) {
                wandererAnim = useFrameA != 0 ? wandererFrameA : wandererFrameB;
                useFrameA = (byte) (useFrameA == 0 ? 1 : 0);
                // Math.abs and the modulo place the wanderer within the level's width and height.
                int randomX = Math.abs(EnemyBehavior.random.nextInt()) % levelWidth;
                int randomY = Math.abs(EnemyBehavior.random.nextInt()) % levelHeight;
                Sprite.setFrame(wandererSprite = new Sprite((byte) wandererAnim, (byte) 14, randomX, randomY,
                        wandererFrameWidth, (byte) 10, (byte) 10, (byte) 0, (short) 0, (short) 0, (short) 0), (byte) 0, true);
                // The image is set after construction so that columns can be derived from its
                // width. A 100-pixel image with 10-pixel frames gives 10 columns.
                wandererSprite.image = Resources.wandererImage;
                wandererSprite.columns = (byte) (wandererSprite.image.getWidth() / wandererFrameWidth);
                wandererSprite.alive = true;
                wanderers[wandererSlot++] = wandererSprite;
            }
        } else {
            // The reuse path keeps each sprite's image and alive flag, and resets its position,
            // animation and frame size for the new level.
            for (byte i = 0; i < wanderers.length; ++i) {
                wandererAnim = useFrameA != 0 ? wandererFrameA : wandererFrameB;
                useFrameA = (byte) (useFrameA == 0 ? 1 : 0);
                (wandererSprite = wanderers[wandererSlot++]).posX = Math.abs(EnemyBehavior.random.nextInt()) % levelWidth;
                wandererSprite.posY = Math.abs(EnemyBehavior.random.nextInt()) % levelHeight;
                wandererSprite.animSet = (byte) wandererAnim;
                Sprite.setFrame(wandererSprite, (byte) 0, true);
                wandererSprite.frameHeight = 10;
                wandererSprite.frameWidth = wandererFrameWidth;
                wandererSprite.columns = (byte) (wandererSprite.image.getWidth() / wandererFrameWidth);
            }
        }

        return loadSuccess;
    }

    /**
     * Builds a viewport-sized image from 20-pixel cells. Each cell is drawn with anchor 36 (BOTTOM
     * | LEFT) at y, so it occupies y - 20 to y. Running y up to the height + 20 covers the bottom
     * row even when the height is not a multiple of 20.
     */
    public static final Image createBackgroundImage() {
        Image image;
        Graphics graphics = (image = Image.createImage(GameCanvas.viewportWidth, GameCanvas.viewportHeight)).getGraphics();
        int x = 0;
        int y = 0;
        int unusedX = 0;
        int unusedY = 0;

        // Fills the screen with 20x20 tiles randomly picked from tile 50 or 51.
        while (y < image.getHeight() + 20) {
            while (x < image.getWidth()) {
                graphics.setClip(x, y - 20, 20, 20);
                // The remainder is -1, 0 or 1, so after Math.abs the result is always tile 50 or
                // 51.
                int tile = 50 + Math.abs(EnemyBehavior.random.nextInt() % 2);
                int column = tileOffsetY[tile];
                int row = tileOffsetX[tile];
                // The whole sheet is shifted by the cell's column and row times 20 so that the
                // chosen cell falls inside the clip.
                graphics.drawImage(Resources.tileImages[3], x - column * 20, y - row * 20, 36);
                x += 20;
            }

            y += 20;
            x = 0;
        }

        return image;
    }

    /**
     * Draws the background with anchor 20 (TOP | LEFT), then walks the cells from the one under
     * the camera's top-left corner to cameraRight and cameraBottom. Screen positions are world
     * positions minus the camera offset.
     */
    public static final void drawLevel(Graphics graphics) {
        short firstTile = 0;
        int startX = 0;
        int rowStartX = 0;
        int tileY = 0;
        int tileX = 0;
        graphics.drawImage(background, 0, 0, 20);
        rowStartX = startX = indexToX(firstTile = positionToIndex(GameCanvas.cameraX, GameCanvas.cameraY));

        for (tileY = indexToY(firstTile); tileY < GameCanvas.cameraBottom; tileY += tileHeight) {
            for (tileX = startX; tileX < GameCanvas.cameraRight; tileX += tileWidth) {
                short tile;
                if ((tile = (short) (levelMap[positionToIndex(tileX, tileY)] - 1)) >= 0) {
                    // tileHeight is added because drawTile treats screenY as the tile's bottom
                    // edge.
                    drawTile(graphics, tileX - GameCanvas.cameraX, tileY - GameCanvas.cameraY + tileHeight, tile);
                }
            }

            tileX = rowStartX;
        }

        // drawTile leaves a tile-sized clip, so the full screen clip is restored for later
        // drawing.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    /**
     * Clips to the tile's rectangle, whose bottom edge is screenY. It then draws the chosen sheet
     * bottom-left anchored, shifted by column * tileWidth and row * tileHeight so the selected
     * cell lines up with the clip.
     */
    private static final void drawTile(Graphics graphics, int screenX, int screenY, short tileType) {
        short width = 0;
        short height = 0;
        int unusedX = 0;
        int unusedY = 0;
        width = tileWidth;
        height = tileHeight;
        graphics.setClip(screenX, screenY - height, width, height);
        Object unused = null;
        int column = tileOffsetY[tileType];
        int row = tileOffsetX[tileType];
        Image tileImage;
        if (tileTypes[tileType] == 3) {
            tileImage = Resources.tileImages[3];
        } else {
            tileImage = Resources.tileImages[0];
        }

        graphics.drawImage(tileImage, screenX - column * tileWidth, screenY - row * tileHeight, 36);
    }
}
