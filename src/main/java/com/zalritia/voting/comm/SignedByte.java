/*
 * Stores an int checked on construction to lie within -128..127; a value such as 200 throws
 * IllegalArgumentException.
 */
package com.zalritia.voting.comm;

public class SignedByte {
    private int m_nValue;

    private SignedByte() {
    }

    public SignedByte(int nValue) {
        if (nValue < -128 || nValue > 127) {
            throw new IllegalArgumentException("Valid values between -128 and 127 inclusive");
        }
        m_nValue = nValue;
    }

    public int getValue() {
        return m_nValue;
    }
}
