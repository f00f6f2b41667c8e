/*
 * Plays whole sessions through the canvas's numbered states: the menu (1), the info page (2), the
 * shop (3), loading (9), play (10), the points page (12) and the ending (20). Each test drives
 * keys and ticks through the base class, then asserts the state, level and stored counters
 * reached.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest extends GameTestBase {
    @Test
    public void firstLevelLoadsShowsTheCoinHintVisitsTheShopAndPasses() throws Exception {
        toMenu();
        press(FIRE);
        press(LEFT_SOFT);
        tick(3);
        // Three ticks after choosing to play, loadTicks is still positive, so the canvas is still
        // loading.
        assertEquals(9, canvas.state);
        assertTrue(num("loadTicks") > 0);
        startLevel(0);
        assertEquals(10, canvas.state);
        // The first R in level 0 collects a coin, giving 1, and brings up the coin hint list.
        walk("R");
        assertTrue(is("hintListShown"));
        assertEquals(1, num("coins"));
        press(HASH);
        assertEquals(3, canvas.state);
        press(RIGHT_SOFT);
        assertEquals(10, canvas.state);
        settle();
        walk("U");
        assertTrue(is("passed"));
        // After a pass, 27 ticks are enough to start loading the next level, with canvas.level now
        // 1.
        tick(27);
        assertEquals(9, canvas.state);
        assertEquals(1, canvas.level);
    }

    @Test
    public void failedLevelContinuesWithAChanceOrGoesToTheInfoPage() throws Exception {
        startLevel(1);
        set("playsLeft", Integer.valueOf(1));
        set("timeBarValue", Integer.valueOf(29950));
        // From this time bar value, one tick ends the level in failure. With one chance left,
        // LEFT_SOFT continues into loading and spends it.
        tick(1);
        assertTrue(is("failed"));
        press(LEFT_SOFT);
        assertEquals(9, canvas.state);
        assertEquals(0, canvas.playsLeft);
        load();
        set("timeBarValue", Integer.valueOf(29950));
        tick(1);
        // The same failure with no chances left sends LEFT_SOFT to the info page instead.
        press(LEFT_SOFT);
        assertEquals(2, canvas.state);
        set("playsLeft", Integer.valueOf(1));
        press(LEFT_SOFT);
        load();
        // In level 1 a walk down fails the level, and RIGHT_SOFT from the failure goes to the
        // menu.
        walk("D");
        assertTrue(is("failed"));
        press(RIGHT_SOFT);
        assertEquals(1, canvas.state);
    }

    @Test
    public void pauseResumesOrLeavesForTheMenu() throws Exception {
        startLevel(1);
        set("playsLeft", Integer.valueOf(0));
        GameCanvas.musicOn = false;
        press(RIGHT_SOFT);
        assertTrue(canvas.paused);
        int timer = num("timeBarValue");
        tick(5);
        assertEquals(timer, num("timeBarValue"));
        press(LEFT_SOFT);
        // Resuming with music off releases the player. The static flag is set back before the
        // asserts so it does not carry into later tests.
        GameCanvas.musicOn = true;
        assertFalse(canvas.paused);
        assertEquals(1, canvas.level);
        assertTrue(canvas.music.isReleased());
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        assertEquals(1, canvas.state);
        assertFalse(canvas.paused);
        assertEquals(0, canvas.level);
    }

    @Test
    public void itemKeysActAndTheirCountsDrop() throws Exception {
        startLevel(6);
        set("clockItems", Integer.valueOf(1));
        set("alarmItems", Integer.valueOf(1));
        set("shoeItems", Integer.valueOf(1));
        set("freezeItems", Integer.valueOf(1));
        Sprite patrol = canvas.sprites[1];
        press('1');
        assertEquals(0, num("timeGain"));
        // Key 7 spends the freeze item, as the next test shows with only freezeItems set. Each of
        // the four keys uses one item, so all the counts reach 0.
        press('7');
        assertTrue(patrol.dir >= 0 && patrol.dir < 4);
        press('3');
        assertFalse(patrol.active);
        press('9');
        assertTrue(is("runningSpritesStopped"));
        press(RIGHT);
        assertFalse(is("runningSpritesStopped"));
        assertEquals(7, canvas.sprites[0].dir);
        assertEquals(0, num("clockItems") + num("alarmItems") + num("shoeItems") + num("freezeItems"));
    }

    @Test
    public void freezeHoldsTheWolfWhileTheGirlWalksToTheGoal() throws Exception {
        startLevel(2);
        set("freezeItems", Integer.valueOf(1));
        Sprite wolf = canvas.sprites[1];
        press('7');
        walk("RD");
        assertEquals(1, wolf.type);
        assertEquals(0, wolf.row + wolf.col);
        assertTrue(is("passed"));
    }

    @Test
    public void fifthLevelStopsAtThePointsPageAndAddsItsBonusToThePendingPoints() throws Exception {
        Storage.write("40", "UpScore");
        startLevel(4);
        set("score", Integer.valueOf(40));
        walk("RU");
        tick(28);
        assertEquals(12, canvas.state);
        assertEquals(5, canvas.level);
        // The page shows the pending points: the stored 40 plus this level's 5 gives 45, while
        // PlayScore ends at 5.
        assertTrue(canvas.overlayText[0].endsWith(":45"));
        assertEquals("5", Storage.read("PlayScore"));
        assertEquals("45", Storage.read("UpScore"));
        press(LEFT_SOFT);
        assertEquals(9, canvas.state);
        assertEquals(2, canvas.unlockedLevel);
    }

    @Test
    public void passingTheLastLevelShowsTheEnding() throws Exception {
        startLevel(30);
        walk("LU");
        tick(27);
        assertEquals(20, canvas.state);
        assertNotNull(canvas.endSprite);
        press(RIGHT_SOFT);
        assertEquals(1, canvas.state);
        assertEquals(0, canvas.level);
    }
}
