/*
 * Carries the data for one SMS request. waitForReply blocks on the reply address until one message
 * arrives or the connection fails, then reports 0 or 1 to the receiver.
 */
package unnamed;

import com.cv.sms.SmsFeeApi;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;

/**
 * Everything SmsSender needs to send one SMS request and hear its answer.
 */
public final class SmsTask {
    /** Text of every message sent. */
    public String message;
    /** Address the reply is received on, such as "sms://:5000". */
    public String target;
    /** Addresses sent to: index 0 firstCount times, index 1 secondCount times. */
    public String[] ports;
    /** Sends to ports[0]. */
    public int firstCount;
    /** Sends to ports[1]. */
    public int secondCount;
    /** Told the result: 0 for success. */
    public SmsFeeApi receiver;
    /** True once sending has started. */
    public boolean sending;

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    /**
     * Receives one reply on target and tells the receiver 0 for a reply, 1 when none comes.
     */
    public void waitForReply() {
        MessageConnection conn = null;
        // result starts at 1, so an open or receive that throws counts as no reply.
        int result = 1;
        try {
            conn = (MessageConnection) Connector.open(this.target);
            if (conn.receive() != null) {
                result = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (conn != null) {
                    // The connection is closed before the receiver hears the result, on both
                    // paths.
                    conn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.receiver.notifyResult(result);
    }
}
