/*
 * Empty base type with no members, extended by ReceiverDirectiveK12RF.
 */
package com.zalritia.voting.comm;

public class ReceiverDirective {
}
