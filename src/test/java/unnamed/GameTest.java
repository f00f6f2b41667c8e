/*
 * Drives the menu, its pages and saving across a restart through GameTestBase's manual ticks,
 * asserting on canvas state numbers and on fields read by reflection.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class GameTest extends GameTestBase {
    @Test
    public void logoGivesWayToTheMenuAfterAboutOneSecond() throws Exception {
        // Each frame adds 80 ms; the menu comes on the frame that reaches 1120 ms.
        tick((int) (1120 - ((Long) get("elapsedTime")).longValue()) / 80 - 1);
        // With elapsedTime at 0, the tick above ran 1120 / 80 - 1 = 13 frames, one short of the
        // menu, so the state is still 0.
        assertEquals(0, canvas.state);
        tick(1);
        assertEquals(1, canvas.state);
        assertEquals(7, canvas.menuOrder.length);
    }

    @Test
    public void leftAndRightCycleTheSevenMenuEntries() throws Exception {
        toMenu();
        // Left from entry 0 wraps to 6; seven Rights make a full turn back to 6, and one more
        // wraps to 0.
        press(LEFT);
        assertEquals(6, canvas.menuIndex);
        for (int i = 0; i < 7; ++i) {
            press(RIGHT);
        }
        assertEquals(6, canvas.menuIndex);
        press(RIGHT);
        assertEquals(0, canvas.menuIndex);
    }

    @Test
    public void infoPageShowsTheChancesAndStartsALevelWithOne() throws Exception {
        toMenu();
        press(FIRE);
        assertEquals(2, canvas.state);
        tick(1);
        // The page needs one tick before messageLines is read; its first line ends with the single
        // chance of a fresh game.
        assertTrue(((String[]) get("messageLines"))[0].endsWith("1"));
        press(RIGHT_SOFT);
        assertEquals(1, canvas.state);
        press(FIRE);
        press(LEFT_SOFT);
        assertEquals(9, canvas.state);
        // Starting the level from the info page spends the one chance.
        assertEquals(0, canvas.playsLeft);
    }

    @Test
    public void soundPageTurnsMusicOnWithUpAndOffWithDown() throws Exception {
        toMenu();
        // Three Rights from entry 0 reach entry 3, the sound page (state 14).
        for (int i = 0; i < 3; ++i) {
            press(RIGHT);
        }
        press(FIRE);
        assertEquals(14, canvas.state);
        press(DOWN);
        assertFalse(GameCanvas.musicOn);
        press(UP);
        assertTrue(GameCanvas.musicOn);
        press(RIGHT_SOFT);
        assertEquals(1, canvas.state);
    }

    @Test
    public void helpAndAboutPagesReturnToTheMenu() throws Exception {
        toMenu();
        // Three Lefts from entry 0 reach entry 4, the help page; one Right from there gives entry
        // 5, the about page.
        press(LEFT);
        press(LEFT);
        press(LEFT);
        press(FIRE);
        assertEquals(4, canvas.state);
        assertTrue(((String[]) get("scrollLines")).length > 1);
        press(RIGHT_SOFT);
        assertEquals(1, canvas.state);
        press(RIGHT);
        press(FIRE);
        assertEquals(15, canvas.state);
        press(RIGHT_SOFT);
        assertEquals(1, canvas.state);
    }

    @Test
    public void chancesItemsAndScoresOutliveARestart() throws Exception {
        assertEquals(1, canvas.playsLeft);
        set("coins", Integer.valueOf(1700));
        toMenu();
        press(RIGHT);
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        press(DOWN);
        press(LEFT_SOFT);
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        // After the restart, the coins, the clock item and the chances come back from the stores,
        // and both score stores hold the 7 added here.
        ScoreUploader.addScore(7);
        restart();
        assertEquals(4, canvas.playsLeft);
        assertEquals(0, num("coins"));
        assertEquals(1, num("clockItems"));
        assertEquals(7, ScoreUploader.loadPlayScore());
        assertEquals(7, ScoreUploader.loadUpScore());
    }
}
