/*
 * Holds the state that the player and its shots share: current and previous position, a hitbox
 * offset with its derived bounds, animation indices and combat values. Animation data sits in the
 * static frames table, indexed by animSet - 1, then frame, then step. advanceFrame turns the
 * current step's cell number into tileCol and a negated tileRow within image, using the column
 * count fixed at construction. moveTo changes position within the level bounds and keeps boundsX
 * and boundsY in step.
 */
import javax.microedition.lcdui.Image;

public class Sprite {
    public byte action;
    public boolean blinkOn = false;
    public byte animSet;
    public boolean alive;
    public int boundsX;
    public int boundsY;
    public byte cooldown;
    public byte facing = 1;
    byte frameStep = 0;
    /**
     * Must be filled before any sprite animates. advanceFrame indexes it by animSet - 1, so
     * animSet counts from 1.
     */
    public static byte frames[][][] = ((byte[][][]) null);
    public byte frameHeight;
    public byte frameWidth;
    public byte frame = 0;
    /**
     * Cells per row of image: its width divided by frameWidth, so a 112-pixel-wide image with
     * 28-wide frames gives 4.
     */
    byte columns = 0;
    public short points;
    public short energy;
    public byte hitHeight;
    public byte hitWidth;
    public Image image;
    public short lifetime = 60;
    public int offsetX = 0;
    public int offsetY = 0;
    public byte behavior;
    public byte extra;
    public int posX;
    public int posY;
    public int prevX = 0;
    public int prevY = 0;
    public int startX;
    public int startY;
    public byte speed;
    public byte blinkTimer = 0;
    public byte tileCol;
    public byte tileRow;
    public short damage;
    public byte waveIndex;

    /**
     * Resources.sprites must already hold imageIndex, because that image's width sets columns. A
     * new sprite starts not alive, with speed 2, cooldown 35 and a hitbox equal to the frame.
     */
    public Sprite(byte animSet, byte imageIndex, int x, int y, byte frameWidth, byte frameHeight, byte behavior, byte extra, short energy, short points, short damage) {
        this.image = Resources.sprites[imageIndex];
        this.animSet = animSet;
        this.posX = x;
        this.startX = x;
        this.posY = y;
        this.startY = y;
        this.frameHeight = frameHeight;
        this.frameWidth = frameWidth;
        this.behavior = behavior;
        this.extra = extra;
        this.energy = energy;
        this.points = points;
        this.damage = damage;
        setFrame(this, (byte) 0, true);
        this.speed = 2;
        this.alive = false;
        this.columns = (byte) (this.image.getWidth() / this.frameWidth);
        setOffset(0, 0, frameWidth, frameHeight);
        this.cooldown = 35;
    }

    /**
     * With restart false, frameStep is kept, so a switch between frames continues the current
     * cycle position.
     */
    public static final void setFrame(Sprite sprite, byte frame, boolean restart) {
        sprite.frame = frame;
        if (restart) {
            sprite.frameStep = 0;
        }
    }

    /** Advances the animation one step; returns true when the animation has wrapped around. */
    public static final boolean advanceFrame(Sprite sprite) {
        boolean finished = false;
        // For example, cell 6 with 4 columns gives tileRow 1 and tileCol 2, and the row is then
        // stored as -1.
        byte tile = frames[sprite.animSet - 1][sprite.frame][sprite.frameStep];
        sprite.tileRow = (byte) (tile / sprite.columns);
        sprite.tileCol = (byte) (tile - (sprite.tileRow * sprite.columns));
        sprite.tileRow = (byte) (sprite.tileRow * -1);
        // A single-step frame reports a wrap on every call without advancing.
        if (frames[sprite.animSet - 1][sprite.frame].length <= 1) {
            return true;
        }
        sprite.frameStep = (byte) (sprite.frameStep + 1);
        if (sprite.frameStep >= frames[sprite.animSet - 1][sprite.frame].length) {
            sprite.frameStep = 0;
            return true;
        }
        return finished;
    }

    /**
     * x is accepted only inside [0, levelWidth - tileWidth). y is taken when it is above 0 and
     * below levelHeight; at or past levelHeight it is clamped to half a tile above the bottom, and
     * at or below 0 it is ignored. prevX and prevY change only for an accepted axis, which the
     * undo steps in Player rely on.
     */
    public final void moveTo(int x, int y) {
        if (x >= 0 && x < Level.levelWidth - Level.tileWidth) {
            this.prevX = this.posX;
            this.posX = x;
            this.boundsX = this.posX + this.offsetX;
        }
        if (y > 0 && y < Level.levelHeight) {
            this.prevY = this.posY;
            this.posY = y;
            this.boundsY = this.posY + this.offsetY;
        } else if (y >= Level.levelHeight) {
            this.prevY = this.posY;
            this.posY = Level.levelHeight - (Level.tileHeight >> 1);
            this.boundsY = this.posY + this.offsetY;
        }
    }

    /**
     * The hitbox is relative to posX and posY. boundsX and boundsY are refreshed at once, so the
     * box is valid before the next moveTo.
     */
    public final void setOffset(int offsetX, int offsetY, byte hitWidth, byte hitHeight) {
        this.boundsX = this.posX + offsetX;
        this.boundsY = this.posY + offsetY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.hitWidth = hitWidth;
        this.hitHeight = hitHeight;
    }
}
