/*
 * Tests the shop and its SMS purchases. Coin purchases go through openShop and buy. SMS options go
 * through sendSms, which walks the states 16 (option list), 13 and 19 (result) and comes back to
 * the shop, 3. SmsFeeApi.paidForTests picks each charge's outcome, and the last test runs
 * SmsSender directly against the SMS Connection class.
 */
package unnamed;

import static org.junit.Assert.*;

import com.cv.sms.SmsFeeApi;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.Test;

public class ShopTest extends GameTestBase {
    /** Opens the shop from the menu. */
    void openShop() throws Exception {
        toMenu();
        press(RIGHT);
        press(FIRE);
        assertEquals(3, canvas.state);
    }

    /** Buys shop row 1 to 5 and dismisses the message. */
    void buy(int row) throws Exception {
        // DOWN presses count from the top of the list, so each buy expects the selection to be
        // back at the top after the previous message.
        for (int i = 0; i < row; ++i) {
            press(DOWN);
        }
        press(LEFT_SOFT);
        assertTrue(is("purchaseTried"));
        press(LEFT_SOFT);
    }

    @Test
    public void shopSellsChancesAndItemsForCoinsUntilTheyRunShort() throws Exception {
        set("coins", Integer.valueOf(2999));
        openShop();
        for (int row = 1; row <= 4; ++row) {
            buy(row);
        }
        // The four rows cost 2500 together, leaving 499. One raised the chances to 4, and the
        // other three gave one item each.
        assertEquals(499, num("coins"));
        assertEquals(4, canvas.playsLeft);
        assertEquals(3, num("clockItems") + num("alarmItems") + num("shoeItems"));
        for (int i = 0; i < 5; ++i) {
            press(DOWN);
        }
        // Row 5 costs more than the 499 left, so nothing is bought and the coins stay.
        press(LEFT_SOFT);
        assertFalse(is("purchaseOk"));
        assertEquals(0, num("freezeItems"));
        assertEquals(499, num("coins"));
        press(RIGHT_SOFT);
        press(RIGHT_SOFT);
        assertEquals(1, canvas.state);
    }

    /** Confirms SMS option 0 to 2 from the shop and waits for the answer. */
    void sendSms(int option) throws Exception {
        press(LEFT_SOFT);
        assertEquals(16, canvas.state);
        // Loops until DOWN reaches the option, so an option the list never reaches would hang the
        // test.
        while (GameCanvas.shopChoice != option) {
            press(DOWN);
        }
        press(LEFT_SOFT);
        assertEquals(13, canvas.state);
        awaitSmsResult();
        assertEquals(19, canvas.state);
        tick(21);
        assertEquals(3, canvas.state);
    }

    @Test
    public void unpaidSmsCoinPurchaseShowsTheFailureAndReturnsToTheShop() throws Exception {
        openShop();
        press(LEFT_SOFT);
        // Two UPs land on option 1, and RIGHT_SOFT leaves the list. sendSms then finds the choice
        // kept, so its DOWN loop does not run.
        press(UP);
        press(UP);
        assertEquals(1, GameCanvas.shopChoice);
        press(RIGHT_SOFT);
        sendSms(1);
        assertEquals(3, num("resultIndex"));
        assertEquals(0, num("coins"));
    }

    @Test
    public void paidSmsOptionsAddTheirCoins() throws Exception {
        SmsFeeApi.paidForTests = true;
        openShop();
        int[] coins = {1000, 3200, 6700};
        for (int option = 0; option < 3; ++option) {
            sendSms(option);
            // Coins accumulate across the three options: option 1 adds 2200 and option 2 adds
            // 3500.
            assertEquals(coins[option], num("coins"));
        }
    }

    @Test
    public void infoPageWithNoChancesBuysThreeChancesAndCoins() throws Exception {
        canvas.playsLeft = 0;
        toMenu();
        press(FIRE);
        press(LEFT_SOFT);
        awaitSmsResult();
        tick(21);
        assertEquals(1, canvas.state);
        assertEquals(0, canvas.playsLeft);

        SmsFeeApi.paidForTests = true;
        press(FIRE);
        press(LEFT_SOFT);
        awaitSmsResult();
        assertEquals(4, num("resultIndex"));
        tick(21);
        assertEquals(9, canvas.state);
        assertEquals(2, canvas.playsLeft);
        assertEquals(1500, num("coins"));
    }

    @Test
    public void smsSenderSendsToItsPortsAndReportsToTheReceiver() throws Exception {
        SmsTask task = new SmsTask();
        task.receiver = canvas.midlet;
        new SmsSender(task).run();
        assertFalse(task.sending);
        assertEquals(-1, canvas.midlet.result);

        task.message = "UPS";
        task.target = "sms://:5000";
        task.ports = new String[] {"sms://+100:6000", null};
        task.firstCount = 2;
        new SmsSender(task).run();
        assertTrue(task.sending);
        assertEquals(0, canvas.midlet.result);
        task.ports[0] = "mms://+100:6000";
        new SmsSender(task).run();
        assertEquals(1, canvas.midlet.result);
        task.ports[0] = "sms://+100:6000";

        // When waiting, the sender reports success only once a reply reaches the target port; with
        // none there it reports 1.
        canvas.midlet.waiting = true;
        new SmsSender(task).run();
        assertEquals(1, canvas.midlet.result);

        // Sending to port 5000 fills the target's inbox, and after the sender's wait the test
        // still finds a UPS there.
        task.ports[1] = "sms://+100:5000";
        task.secondCount = 2;
        new SmsSender(task).run();
        assertEquals(0, canvas.midlet.result);
        MessageConnection inbox = (MessageConnection) Connector.open(task.target);
        assertEquals("UPS", ((TextMessage) inbox.receive()).getPayloadText());
        inbox.close();
        canvas.midlet.waiting = false;
    }
}
