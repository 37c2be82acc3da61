/*
 * Checked exception with a message only, and the base of OpenPortFailException.
 */
package com.zalritia.voting.comm;

public class ReceiverCommException extends Exception {
    public ReceiverCommException(String sMessage) {
        super(sMessage);
    }
}
