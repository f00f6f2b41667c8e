/*
 * Checked exception whose message appends the cause's text to the given message.
 */
package com.cv.sms;

final public class SmsFeeException extends Exception
{
    public SmsFeeException(SmsFeeApi smsApi, String message, Throwable t)
    {
        // The two are joined with no separator, and t must be non-null.
        super(message + t.toString());
    }
}
