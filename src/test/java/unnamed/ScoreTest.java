/*
 * Tests the menu's score page and ScoreUploader's arithmetic. openScore reaches the page through
 * the menu keys, and shown polls the host display until the expected screen appears. command fires
 * a Bootstrap command by reading its private static Command and listener fields reflectively, so
 * renaming those fields breaks these tests. The ratio is static, hence the reset after each test.
 */
package unnamed;

import static org.junit.Assert.*;

import com.cv.sms.SmsFeeApi;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Test;

public class ScoreTest extends GameTestBase {
    @After
    public void resetRatio() {
        ScoreUploader.setRatio(1, 1);
    }

    /** Opens the score entry of the menu and returns the screen it shows. */
    Form openScore() throws Exception {
        toMenu();
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        return (Form) shown(Form.class, canvas);
    }

    /** Waits until the host shows a new screen of the given class. */
    static Displayable shown(Class type, Displayable before) throws Exception {
        // Polls every 10 ms for up to 200 rounds, about 2 seconds, until the current screen has
        // the wanted class and is not before. On timeout it returns whatever is current, so the
        // caller's cast fails instead.
        for (int i = 0; i < 200 && (!type.isInstance(GameMidlet.display.getCurrent()) || GameMidlet.display.getCurrent() == before); ++i) {
            Thread.sleep(10);
        }
        return GameMidlet.display.getCurrent();
    }

    /** Gives the named command to the current screen, as its soft key does. */
    static void command(String name) throws Exception {
        Field field = Bootstrap.class.getDeclaredField(name);
        field.setAccessible(true);
        Field listener = Bootstrap.class.getDeclaredField("listener");
        listener.setAccessible(true);
        ((Bootstrap) listener.get(null)).commandAction((Command) field.get(null), GameMidlet.display.getCurrent());
    }

    static String text(Form form, int item) {
        return ((StringItem) form.get(item)).getText();
    }

    @Test
    public void scoreEntryShowsThePointsWithTheCapHintAndBackReturnsToTheGame() throws Exception {
        ScoreUploader.addScore(40);
        Form form = openScore();
        assertEquals(UiStrings.messages[16] + "40\n", text(form, 0));
        assertEquals(UiStrings.messages[10] + "40\n", text(form, 1));
        assertEquals(UiStrings.messages[11], text(form, 2));
        command("backCommand");
        assertSame(canvas, shown(GameCanvas.class, form));

        // 6000 more points push the pending total past the 5000 cap, and the reopened page swaps
        // its hint for messages[24].
        ScoreUploader.addScore(6000);
        Bootstrap.init();
        assertEquals(UiStrings.messages[24], text((Form) shown(Form.class, canvas), 2));
    }

    @Test
    public void addScoreAddsThePointsToTheGamesScoreAndTheirRatioToThePendingPointsUpToTheCap() {
        ScoreUploader.setRatio(1, 2);
        // With ratio 1:2, 7 points add 7 to the game's score and 7 × 1 / 2 = 3 to the pending
        // points, rounded down.
        ScoreUploader.addScore(7);
        assertEquals(7, ScoreUploader.loadPlayScore());
        assertEquals(3, ScoreUploader.loadUpScore());
        // Points still pending from an earlier run, read back from the store.
        Storage.write("40", "UpScore");
        // Zeroing the held value makes the next addScore start from the stored 40: 40 + 20 × 2 =
        // 80, while PlayScore goes 7 + 20 = 27.
        ScoreUploader.upScore = 0;
        ScoreUploader.setRatio(2, 1);
        ScoreUploader.addScore(20);
        assertEquals(27, ScoreUploader.loadPlayScore());
        assertEquals(80, ScoreUploader.loadUpScore());
        // 80 + 3000 × 2 = 6080 is clipped to 5000.
        ScoreUploader.addScore(3000);
        assertEquals(5000, ScoreUploader.loadUpScore());
    }

    @Test
    public void twoPointsPagesFromAFreshStartShowTheGamesPointsAndThePendingPoints() throws Exception {
        startLevel(4);
        walk("UR");
        tick(28);
        press(LEFT_SOFT);
        String[] moves = {"DU", "RD", "UD", "UL", "LU"};
        // Five more passes, each with the route its own level needs, reach the second points page.
        // The score page then shows its pending total, 15, on both lines.
        for (int i = 0; i < moves.length; ++i) {
            load();
            walk(moves[i]);
            tick(28);
        }
        assertTrue(canvas.overlayText[0].endsWith(":15"));
        press(RIGHT_SOFT);
        Form form = openScore();
        assertEquals(UiStrings.messages[16] + "15\n", text(form, 0));
        assertEquals(UiStrings.messages[10] + "15\n", text(form, 1));
    }

    @Test
    public void zeroPointsAreRefused() throws Exception {
        Form form = openScore();
        // With no points the upload is refused at once with messages[15], before any confirm page.
        command("uploadCommand");
        assertEquals(UiStrings.messages[15], ((Alert) shown(Alert.class, form)).getString());
    }

    /** Uploads the points through the confirm page and returns the answer shown. */
    String upload() throws Exception {
        ScoreUploader.addScore(40);
        Form form = openScore();
        command("uploadCommand");
        Form confirm = (Form) shown(Form.class, form);
        assertEquals(UiStrings.messages[17] + "0" + UiStrings.messages[28], text(confirm, 0));
        command("confirmCommand");
        return ((Alert) shown(Alert.class, confirm)).getString();
    }

    @Test
    public void unpaidUploadShowsTheFailureAndKeepsBothScores() throws Exception {
        // Without paidForTests the charge throws SmsFeeException, so the failure message shows and
        // neither stored score changes.
        assertEquals(UiStrings.messages[13], upload());
        assertEquals("40", Storage.read("PlayScore"));
        assertEquals("40", Storage.read("UpScore"));
    }

    @Test
    public void paidUploadClearsBothScores() throws Exception {
        SmsFeeApi.paidForTests = true;
        assertEquals(UiStrings.messages[12], upload());
        assertEquals("0", Storage.read("PlayScore"));
        assertEquals("0", Storage.read("UpScore"));
    }

    @Test
    public void prizePageOpensTheRewardsSite() throws Exception {
        Form form = openScore();
        command("prizeCommand");
        Form prize = (Form) shown(Form.class, form);
        assertEquals(UiStrings.messages[25], text(prize, 0));
        command("siteCommand");
        // The short wait gives the site request time to act, and the prize page must still be the
        // current screen afterwards.
        Thread.sleep(100);
        assertSame(prize, GameMidlet.display.getCurrent());
    }
}
