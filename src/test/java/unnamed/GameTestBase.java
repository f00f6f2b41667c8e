/*
 * Base for the game tests. startGame launches the emulator once per JVM, wipes the game's record
 * stores so each test begins as a first run, and builds a canvas with restart. Tests then feed
 * keys and frames with press and tick, and reach private GameCanvas fields by reflection with get,
 * set, num and is. The helpers below bring the canvas to the menu, a level or the exit dialog.
 */
package unnamed;

import com.cv.sms.SmsFeeApi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet under MicroEmulator's Headless, then drives a fresh GameCanvas one tick at a
 * time: the real-time loop is held (GameCanvas.visible off) and each tick runs the loop's work,
 * logicTick and paint.
 */
public abstract class GameTestBase {
    /**
     * These are key codes as GameCanvas.keyPressed receives them; walk relies on UP to RIGHT
     * running from -1 to -4.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, HASH = 35;
    static final String[] STORES = {"TryTimes", "GameBean", "Items", "PlayScore", "UpScore"};

    /** The MIDlet the host started. */
    static GameMidlet midlet;
    GameCanvas canvas;
    private Graphics graphics;

    @Before
    public void startGame() throws Exception {
        // midlet is static, so Headless starts only for the first test; the loop waits until the
        // host has shown the game canvas.
        if (midlet == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "unnamed.GameMidlet"});
            while (GameMidlet.display == null || !(GameMidlet.display.getCurrent() instanceof GameCanvas)) {
                Thread.sleep(50);
            }
            midlet = ((GameCanvas) GameMidlet.display.getCurrent()).midlet;
        }
        for (int i = 0; i < STORES.length; ++i) {
            try {
                // Deleting a store that does not exist throws, and that exception is ignored.
                javax.microedition.rms.RecordStore.deleteRecordStore(STORES[i]);
            } catch (Exception e) {
            }
        }
        SmsFeeApi.paidForTests = false;
        graphics = Image.createImage(240, 320).getGraphics();
        restart();
    }

    /** Starts a new canvas on the running MIDlet, as a restart does, reading what was saved. */
    void restart() throws Exception {
        canvas = new GameCanvas(midlet);
        showAndHold(canvas);
    }

    /** Shows the screen, waits for the host, then holds every game loop. */
    static void showAndHold(javax.microedition.lcdui.Displayable screen) throws Exception {
        GameMidlet.display.setCurrent(screen);
        while (GameMidlet.display.getCurrent() != screen) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        GameCanvas.visible = false;
        Thread.sleep(200);
    }

    void tick(int count) throws Exception {
        Method logic = GameCanvas.class.getDeclaredMethod("logicTick");
        logic.setAccessible(true);
        for (int i = 0; i < count; ++i) {
            logic.invoke(canvas);
            canvas.paint(graphics);
        }
    }

    void press(int key) throws Exception {
        // keyPressed is called directly, and the tick after it lets the game act on the key.
        canvas.keyPressed(key);
        tick(1);
    }

    Object get(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    boolean is(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    void set(String name, Object value) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        // The value must be the field's own wrapper type, such as Byte for a byte field;
        // reflection does not narrow an Integer and throws instead.
        field.set(canvas, value);
    }

    /** Ticks through the logo to the menu. */
    void toMenu() throws Exception {
        // Stops after 20 ticks even if the menu has not come.
        for (int i = 0; i < 20 && canvas.state != 1; ++i) {
            tick(1);
        }
    }

    /** Gives the player 42 coins and 3 chances, then opens the exit dialog from the menu. */
    void openExitDialog() throws Exception {
        set("coins", Integer.valueOf(42));
        set("playsLeft", Integer.valueOf(3));
        toMenu();
        // Left from entry 0 selects entry 6, which Fire opens as the exit dialog.
        press(LEFT);
        press(FIRE);
    }

    /** Starts a level from the info page, as the player does, and waits until play begins. */
    void startLevel(int level) throws Exception {
        toMenu();
        set("level", Byte.valueOf((byte) level));
        set("unlockedLevel", Byte.valueOf((byte) (level / 5 + 1)));
        // The unlock set above is level / 5 + 1, for example 2 for level 7; Fire and the left soft
        // key then open the info page and start the level.
        press(FIRE);
        press(LEFT_SOFT);
        load();
    }

    /** Ticks through the loading page until play begins. */
    void load() throws Exception {
        // Play has begun once the state is 10 and loadTicks reaches 16; at most 40 ticks are
        // tried.
        for (int i = 0; i < 40 && (canvas.state != 10 || num("loadTicks") < 16); ++i) {
            tick(1);
        }
    }

    /** Presses each direction (U, D, L, R) in turn, each once every sprite rests. */
    void walk(String keys) throws Exception {
        for (int k = 0; k < keys.length(); ++k) {
            // The letter's place in "UDLR" maps to a key code: U gives -1 (UP) and R gives -4
            // (RIGHT).
            press("UDLR".indexOf(keys.charAt(k)) * -1 - 1);
            tick(1);
            settle();
        }
    }

    /** Ticks until every sprite rests, the level ends or the hint list stops play. */
    void settle() throws Exception {
        for (int i = 0; i < 200 && is("spritesMoving") && !is("passed") && !is("failed") && !is("hintListShown"); ++i) {
            tick(1);
        }
    }

    /** Ticks until the SMS thread's answer has been handled. */
    void awaitSmsResult() throws Exception {
        for (int i = 0; i < 100 && canvas.state == 13; ++i) {
            // Each round sleeps 10 ms so the SMS thread can run, for at most 100 rounds.
            Thread.sleep(10);
            tick(1);
        }
    }
}
