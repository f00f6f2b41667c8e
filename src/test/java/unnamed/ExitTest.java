/*
 * Checks that Fire in the exit dialog, state 11, saves the 42 coins and the 3 chances as TryTimes,
 * then ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTestBase {
    @Test
    public void exitDialogFireSavesItemsAndChancesAndCloses() throws Exception {
        openExitDialog();
        assertEquals(11, canvas.state);
        press(FIRE);
        assertEquals(42, new RecordStore().readItems()[0]);
        assertEquals("3", Storage.read("TryTimes"));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }
}
