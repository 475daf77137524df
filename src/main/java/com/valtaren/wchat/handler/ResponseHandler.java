/*
 * One callback per received packet; ResponseProcessor picks the implementation by command.
 */
package com.valtaren.wchat.handler;

import com.valtaren.wchat.protocol.Weimi;

interface ResponseHandler {
    void handle(Weimi.WeimiPacket meyouPacket);
}
