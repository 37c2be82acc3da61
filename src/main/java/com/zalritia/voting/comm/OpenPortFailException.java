/*
 * Makes a ReceiverCommException whose message joins the cause's message and the caller's text with
 * " :: ", where a null cause adds an empty string.
 */
package com.zalritia.voting.comm;

public class OpenPortFailException extends ReceiverCommException {
    public OpenPortFailException(Exception e, String sExceptionMessage) {
        super(getExceptionMessage(e) + " :: " + sExceptionMessage);
    }

    private static String getExceptionMessage(Exception e) {
        String sMessage;
        if (e != null) {
            sMessage = e.getMessage();
        } else {
            sMessage = "";
        }
        return sMessage;
    }
}
