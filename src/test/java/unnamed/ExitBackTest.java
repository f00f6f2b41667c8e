/*
 * Checks that the exit dialog's right soft key still saves the 42 coins but stores TryTimes as 1,
 * not the 3 chances set, and ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitBackTest extends GameTestBase {
    @Test
    public void exitDialogRightSoftKeySavesItemsAndCloses() throws Exception {
        openExitDialog();
        press(RIGHT_SOFT);
        assertEquals(42, new RecordStore().readItems()[0]);
        assertEquals("1", Storage.read("TryTimes"));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }
}
