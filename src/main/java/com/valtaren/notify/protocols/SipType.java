/*
 * Lists ten SIP request method names as plain enum constants.
 */
package com.valtaren.notify.protocols;

public enum SipType {
    INVITE,
    ACK,
    CANCEL,
    OPTIONS,
    BYE,
    REFER,
    NOTIFY,
    MESSAGE,
    SUBSCRIBE,
    INFO;
}
