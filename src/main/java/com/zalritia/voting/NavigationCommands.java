/*
 * Defines short command codes 20 to 24 for an unknown command, stopping and starting the odometer,
 * and next and previous navigation.
 */
package com.zalritia.voting;

public class NavigationCommands {

    public static final short CMD_UNKNOWN_COMMAND = 20;
    public static final short CMD_STOP_ODOMETER = 21;
    public static final short CMD_START_ODOMETER = 22;
    public static final short CMD_NAV_NEXT = 23;
    public static final short CMD_NAV_PREV = 24;

}
