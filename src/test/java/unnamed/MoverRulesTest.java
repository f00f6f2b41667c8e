/*
 * Checks the movers' rules on hand-made grids laid over level 1. grid rewrites the running map in
 * place and rebuilds it. sprites then places sprites from that map's geometry and replaces the
 * canvas's sprite list, so grid must come first. Both reset the outcome fields they touch, which
 * lets one test method play several scenarios in turn.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The movers' rules on small grids laid over a running level. */
public class MoverRulesTest extends GameTestBase {
    GameMap map;

    @Before
    public void play() throws Exception {
        startLevel(1);
        map = (GameMap) get("map");
    }

    /** One row per string: '.' floor, a digit the tile code. Clears the level's outcome. */
    void grid(String... rows) throws Exception {
        // Every string must be as long as the first, or charAt throws.
        map.rows = rows.length;
        map.cols = rows[0].length();
        map.tiles = new byte[map.rows][map.cols];
        map.walls = new byte[map.rows][map.cols];
        // The map starts with no walls and an empty exit table, so a scenario has neither unless
        // the test adds them after grid.
        map.exits = new byte[0][1];
        for (int r = 0; r < map.rows; ++r) {
            for (int c = 0; c < map.cols; ++c) {
                map.tiles[r][c] = (byte) (rows[r].charAt(c) == '.' ? 0 : rows[r].charAt(c) - '0');
            }
        }
        // Outcomes are cleared and the time bar restarted at 0, so a pass or failure left by the
        // previous scenario cannot satisfy the next assertion.
        map.build();
        set("failed", Boolean.FALSE);
        set("passed", Boolean.FALSE);
        set("timeBarValue", Integer.valueOf(0));
    }

    /** Places sprites given as {type, row, col, direction}, as createSprites does. */
    Sprite[] sprites(int[]... specs) throws Exception {
        Sprite[] list = new Sprite[specs.length];
        int girls = 0;
        for (int i = 0; i < specs.length; ++i) {
            list[i] = new Sprite(GameCanvas.spriteImages, (byte) specs[i][0], "girl.bin");
            list[i].commands = Sprite.sharedCommands;
            list[i].setCell(specs[i][1], specs[i][2]);
            list[i].x = map.originX + map.cellWidth * specs[i][2] + map.offsetX;
            // y is the bottom edge of the cell: row 1 gives originY + 2 × cellHeight.
            list[i].y = map.originY + map.cellHeight * specs[i][1] + map.cellHeight;
            list[i].setDir((byte) specs[i][3]);
            // goalCount counts only type-0 sprites, and collectedCount restarts at 0, so no girl
            // starts home.
            girls += specs[i][0] == 0 ? 1 : 0;
        }
        canvas.sprites = list;
        set("goalCount", Byte.valueOf((byte) girls));
        set("collectedCount", Byte.valueOf((byte) 0));
        return list;
    }

    @Test
    public void wallsOnEitherSideOfACellStopTheWalk() throws Exception {
        // Each entry {row, col, code} pairs with the key at its index, and the girl at (1,1) must
        // stay put. Both sides of a border count: right is stopped by 3 on her cell or 1 on the
        // next one, down by 4 or 2, left by 1 or 3, and up by 2 or 4.
        int[][] walls = {{1, 1, 3}, {1, 2, 1}, {1, 1, 4}, {2, 1, 2}, {1, 1, 1}, {1, 0, 3}, {1, 1, 2}, {0, 1, 4}};
        String keys = "RRDDLLUU";
        for (int i = 0; i < walls.length; ++i) {
            grid("...", "...", "...");
            map.walls[walls[i][0]][walls[i][1]] = (byte) walls[i][2];
            Sprite girl = sprites(new int[] {0, 1, 1, -1})[0];
            walk(keys.substring(i, i + 1));
            assertEquals("wall " + i, 4, girl.row * 3 + girl.col);
        }
        grid("...", "...", "...");
        Sprite girl = sprites(new int[] {0, 1, 1, -1})[0];
        walk("R");
        assertEquals(2, girl.col);
        assertEquals(3, girl.dir);
    }

    @Test
    public void trapsTurnTilesCoinsAndTheGoal() throws Exception {
        grid(".3.");
        Sprite girl = sprites(new int[] {0, 0, 0, -1})[0];
        walk("R");
        assertFalse(girl.active);
        assertTrue(is("failed"));
        assertEquals(0, map.tiles[0][1]);

        grid(".4.");
        sprites(new int[] {0, 0, 0, -1});
        walk("R");
        assertTrue(is("failed"));
        assertEquals(4, map.tiles[0][1]);

        grid("2.2..");
        girl = sprites(new int[] {0, 0, 0, -1})[0];
        // One R from column 0 stops on the 2 at column 2, and R then L stops on it again.
        walk("R");
        assertEquals(2, girl.col);
        walk("RL");
        assertEquals(2, girl.col);

        // Coins survive grid, so the count is read first. The 5, 6 and 7 crossed in one walk add
        // 16, and ending on the 1 passes the level.
        int coins = num("coins");
        grid(".567.1");
        sprites(new int[] {0, 0, 0, -1});
        walk("R");
        assertEquals(coins + 16, num("coins"));
        assertTrue(is("passed"));
    }

    @Test
    public void walkingOutThroughAnExitLosesTheGirl() throws Exception {
        grid("...");
        map.exits = new byte[][] {{1}};
        Sprite girl = sprites(new int[] {0, 0, 0, -1})[0];
        walk("R");
        assertTrue(girl.active);
        assertFalse(is("failed"));
        map.exits = new byte[][] {{1}, {3}};
        // The first R only took her to the right edge, so this second walk shows that the added
        // {3} entry is what lets her out.
        walk("R");
        assertFalse(girl.active);
        assertTrue(is("failed"));
    }

    @Test
    public void wolvesAndPatrolsCatchGirlsButBlockersOnlyBlock() throws Exception {
        grid("....");
        Sprite[] list = sprites(new int[] {0, 0, 0, -1}, new int[] {1, 0, 3, -1});
        walk("R");
        assertFalse(list[0].active);
        assertTrue(is("failed"));

        grid("....");
        // In both scenarios the type-9 or type-10 sprite starts at column 0 with dir 7. Only type
        // 9 catches the girl, and type 10 ends turned to dir 6.
        list = sprites(new int[] {0, 0, 2, -1}, new int[] {9, 0, 0, 7});
        tick(30);
        assertFalse(list[0].active);
        assertTrue(is("failed"));

        grid("....");
        list = sprites(new int[] {0, 0, 2, -1}, new int[] {10, 0, 0, 7});
        tick(30);
        assertTrue(list[0].active);
        assertFalse(is("failed"));
        assertEquals(6, list[1].dir);
    }

    @Test
    public void eachMoverStepsOncePerTickWhateverTheSpriteCount() throws Exception {
        grid(".....", ".....");
        Sprite[] list = sprites(new int[] {0, 0, 0, -1}, new int[] {0, 0, 1, -1}, new int[] {10, 1, 4, 6}, new int[] {10, 1, 0, 7});
        press(RIGHT);
        tick(1);
        int girl = list[0].x, patrol = list[2].x;
        // The first tick gets movement going, so this one measures a single step per mover: 4
        // pixels right for the girl and 3 left for the dir-6 sprite.
        tick(1);
        assertEquals(girl + 4, list[0].x);
        assertEquals(patrol - 3, list[2].x);
    }

    @Test
    public void followersMoveWithTheSpriteAheadUntilItIsBlocked() throws Exception {
        grid("....");
        Sprite[] list = sprites(new int[] {0, 0, 0, -1}, new int[] {0, 0, 1, -1});
        walk("R");
        assertEquals(2, list[0].col);
        assertEquals(3, list[1].col);

        grid("...");
        list = sprites(new int[] {0, 0, 0, -1}, new int[] {2, 0, 2, -1});
        walk("R");
        assertEquals(1, list[0].col);
        assertEquals(2, list[1].col);

        // The first girl home no longer holds the keys, so the second can follow her in.
        grid("...1");
        sprites(new int[] {0, 0, 0, -1}, new int[] {0, 0, 1, -1});
        walk("RR");
        assertTrue(is("passed"));
    }
}
