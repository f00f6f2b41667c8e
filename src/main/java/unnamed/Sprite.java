/*
 * Animates one figure from a shared image set. The constructor reads the frame rectangles, and a
 * command table loaded through loadCommands maps each action to a list of frame indices. update
 * advances the step, and draw paints the current frame. Movers pick their action from dir, and the
 * other types from kind. commands starts as null, and until it is set update and draw do nothing.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated figure: movers (types 0, 1, 2, 9, 10), map decorations (type -1) and the ending
 * picture (type 100). Each frame is drawn with its bottom centre at (x, y).
 */
public final class Sprite {
    /** Command table of the movers (com.bin). */
    public static byte[][] sharedCommands;
    /** Command table of the decorations (othercom.bin). */
    public static byte[][] otherCommands;
    /** Command table of the ending picture (wincom.bin). */
    public static byte[][] winCommands;

    public int x;
    public int y;
    public int row;
    public int col;
    public byte type;
    /** Decoration kind, or the start direction of types 9 and 10. */
    public byte kind;
    /** -1 idle, 0-3 standing facing down/up/left/right, 4-7 walking the same ways. */
    public byte dir;
    /** Updates between animation steps. */
    public int delay;
    /** Cells walked so far. */
    public int moves;
    /** Position in the frame list of the current action. */
    public int animStep;
    public boolean active;
    public boolean visible;
    /** Frame lists by action: dir + 1 for movers, kind for the others. */
    public byte[][] commands;

    private Image[] images;
    /** Frames: image index, then x, y, width and height in that image. */
    private short[][] frames;
    private int ticks;

    /**
     * Reads the frames. Animation file layout: a frame count byte, then per frame an image index
     * byte and four shorts: x, y, width and height of the frame in that image.
     */
    public Sprite(Image[] images, byte type, String animationFile) {
        this.images = images;
        this.type = type;
        this.dir = -1;
        this.active = true;
        this.visible = true;
        try {
            DataInputStream stream = Resources.openStream(animationFile);
            // The frame count is a signed byte, so there are at most 127 frames; the image index
            // is read as a byte too.
            this.frames = new short[stream.readByte()][5];
            for (int i = 0; i < this.frames.length; ++i) {
                this.frames[i][0] = stream.readByte();
                for (int j = 1; j < 5; ++j) {
                    this.frames[i][j] = stream.readShort();
                }
            }
            stream.close();
        } catch (Exception e) {
            System.out.println(new StringBuffer("loadAnimation err:").append(e).append(",fileName=").append(animationFile).toString());
        }
    }

    /**
     * Reads a command table. Layout: an action count byte, then per action a frame count byte
     * and that many frame index bytes.
     */
    public byte[][] loadCommands(String fileName) {
        try {
            DataInputStream stream = Resources.openStream(fileName);
            byte[][] table = new byte[stream.readByte()][];
            for (int i = 0; i < table.length; ++i) {
                table[i] = new byte[stream.readByte()];
                stream.readFully(table[i]);
            }
            stream.close();
            return table;
        } catch (Exception e) {
            System.out.println(new StringBuffer("loadCommands err:").append(e).append(",fileName=").append(fileName).toString());
            // Action and frame counts are signed bytes as well. On error this method prints and
            // returns null, and a null table left in commands keeps update and draw idle.
            return null;
        }
    }

    public void setCell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public void setDir(byte dir) {
        this.dir = dir;
    }

    /**
     * Stops the sprite acting and being drawn; it keeps no direction, so it no longer holds the
     * key lock that GameCanvas.updateSpritesMoving reads.
     */
    public void deactivate() {
        this.dir = -1;
        this.active = false;
        this.visible = false;
    }

    private byte[] action() {
        // Types 0 to 10 choose by dir + 1, so idle (-1) uses action 0 and walking up (5) uses
        // action 6; types -1 and 100 use kind.
        return this.commands[this.type < 0 || this.type > 10 ? this.kind : this.dir + 1];
    }

    /**
     * Steps the animation of the current action once every delay updates.
     */
    public void update() {
        // ticks is only counted while commands is set; a delay of 0 or 1 steps on every call, and
        // a delay of 3 steps on every third call.
        if (this.commands != null && ++this.ticks >= this.delay) {
            this.ticks = 0;
            // After a change of direction, animStep may be past the end of the new action; this
            // modulo and the one in draw keep the index in range.
            this.animStep = (this.animStep + 1) % this.action().length;
        }
    }

    public void draw(Graphics g) {
        if (this.visible && this.commands != null) {
            byte[] action = this.action();
            // The step picks a frame index from the action, and that frame picks the image and its
            // rectangle.
            short[] frame = this.frames[action[this.animStep % action.length]];
            // The game Sprite class is named in full because this class shares its name.
            g.drawRegion(this.images[frame[0]], frame[1], frame[2], frame[3], frame[4], javax.microedition.lcdui.game.Sprite.TRANS_NONE, this.x, this.y, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
