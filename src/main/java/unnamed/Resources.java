/*
 * Shared loading helpers. The midlet field must be set before openStream is used, and init must
 * run before randomInt. loadMusic builds on openStream. Image and music failures are printed and
 * turned into null. wrapText splits text into lines by pixel width and by a break mark.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Loads images, data streams and music from the classpath root, and wraps text.
 */
public final class Resources {
    /** The MIDlet whose class loads the resources. */
    public static MIDlet midlet;
    /** Base UI font, ready when the class loads. */
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /** Random source for randomInt, made by init. */
    private static Random random;

    /**
     * Prepares the random source.
     */
    public static void init() {
        random = new Random();
    }

    /** Names may come with or without a leading "/"; resources sit at the classpath root. */
    private static String path(String name) {
        // For example, "a.png" becomes "/a.png", while "/a.png" stays as it is.
        return name.startsWith("/") ? name : new StringBuffer("/").append(name).toString();
    }

    /**
     * Loads an image whose name includes ".png"; null when it cannot be read.
     */
    public static Image loadImage(String name) {
        try {
            return Image.createImage(path(name));
        } catch (Exception e) {
            System.out.println(new StringBuffer("loadImage err:").append(e).append(",name=").append(name).toString());
            return null;
        }
    }

    /**
     * Loads one image for each name given without ".png".
     */
    public static Image[] loadImages(String[] names) {
        Image[] images = new Image[names.length];
        for (int i = 0; i < names.length; ++i) {
            images[i] = loadImage(new StringBuffer().append(names[i]).append(".png").toString());
        }
        return images;
    }

    /**
     * Opens a data file.
     */
    public static DataInputStream openStream(String name) {
        // A missing resource gives a null inner stream here, which only fails at the first read,
        // so callers such as GameMap.load and the Sprite constructor see the failure in their own
        // catch.
        return new DataInputStream(midlet.getClass().getResourceAsStream(path(name)));
    }

    /**
     * Creates a player for a MIDI file; null when it cannot be made.
     */
    public static Player loadMusic(String name) {
        try {
            return Manager.createPlayer(openStream(name), "audio/midi");
        } catch (Exception e) {
            System.out.println(new StringBuffer("loadMusic err:").append(e).append(",name=").append(name).toString());
            return null;
        }
    }

    /**
     * Returns a random number from 0 to bound - 1.
     */
    public static int randomInt(int bound) {
        // bound must be positive; randomInt(3) returns 0, 1 or 2.
        return random.nextInt(bound);
    }

    /**
     * Wraps text into lines no wider than width in textFont, breaking at each mark as well.
     */
    public static String[] wrapText(char[] text, Font textFont, int width, Graphics g, String mark) {
        Vector lines = new Vector();
        String source = new String(text);
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < source.length(); ++i) {
            // A mark ends the line even when it is empty, so two marks in a row give an empty
            // line; the index then skips the rest of the mark, since the loop adds one more.
            if (source.startsWith(mark, i)) {
                lines.addElement(line.toString());
                line = new StringBuffer();
                lineWidth = 0;
                i += mark.length() - 1;
                continue;
            }

            char c = source.charAt(i);
            // The lineWidth > 0 test puts at least one character on each line, even a character
            // wider than width. With 6 px characters and width 15, "abcd" wraps as "ab" and "cd",
            // because a third character would need 18 px.
            if (lineWidth > 0 && lineWidth + textFont.charWidth(c) > width) {
                lines.addElement(line.toString());
                line = new StringBuffer();
                lineWidth = 0;
            }

            line.append(c);
            lineWidth += textFont.charWidth(c);
        }

        // A trailing empty line is dropped, so text ending in a mark gives no extra line.
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }

        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Wraps text in the base font.
     */
    public static String[] wrapText(String text, int width, String mark) {
        // Uses the base font and passes no Graphics.
        return wrapText(text.toCharArray(), font, width, null, mark);
    }
}
