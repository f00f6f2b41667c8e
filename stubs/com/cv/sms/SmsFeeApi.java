/*
 * Lets tests pick the billing outcome with one static flag, and gives GameMidlet the receiver
 * fields that SmsSender reads and writes.
 */
package com.cv.sms;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS fee SDK (billing is not rebuilt here). It is the MIDlet base class that
 * GameMidlet extends, and every charge answers unpaid: both a(...) methods throw
 * SmsFeeException. Only a test may set {@link #paidForTests} to make them answer paid.
 * It also holds what SmsSender reads of its receiver: {@link #waiting} and notifyResult.
 */
public abstract class SmsFeeApi extends MIDlet {
    /** Set by tests alone: charges then answer paid. */
    public static boolean paidForTests = false;

    /** True when a sender waits for a reply message before reporting. */
    public boolean waiting;
    /** The last result a sender reported, -1 before any. */
    public int result = -1;

    /** Charges price for the item code; throws SmsFeeException when unpaid. */
    public final void a(String code, int price) throws SmsFeeException {
        charge(code);
    }

    /** Charges price for a command with its message body; throws SmsFeeException when unpaid. */
    public final void a(String code, String command, String body, int price) throws SmsFeeException {
        charge(code);
    }

    /** Records the result a sender reports: 0 for success. */
    public void notifyResult(int result) {
        this.result = result;
    }

    private void charge(String code) throws SmsFeeException {
        if (!paidForTests) {
            throw new SmsFeeException(this, "unpaid: ", new Exception(code));
        }
    }
}
