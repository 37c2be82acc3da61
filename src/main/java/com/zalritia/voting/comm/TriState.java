/*
 * Exactly three shared instances stand for true, false and error, and the private constructor
 * allows no others, so compare them by identity.
 */
package com.zalritia.voting.comm;

public class TriState
{
    public static final TriState TRUE = new TriState();
    public static final TriState FALSE = new TriState();
    public static final TriState ERROR = new TriState();

    private TriState()
    {

    }
}
