package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTestBase {
    @Test
    public void exitDialogFireSavesItemsAndChancesAndCloses() throws Exception {
        set("coins", Integer.valueOf(42));
        set("playsLeft", Integer.valueOf(3));
        toMenu();
        press(LEFT);
        press(FIRE);
        assertEquals(11, canvas.state);
        press(FIRE);
        assertEquals(42, new RecordStore().readItems()[0]);
        assertEquals("3", Storage.read("TryTimes"));
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }
}
