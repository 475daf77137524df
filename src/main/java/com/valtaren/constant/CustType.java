/*
 * Three constants, ROBOT, HUMAN and NOTE, with no attached data or behaviour.
 */
package com.valtaren.constant;

public enum CustType {

    ROBOT,
    HUMAN,
    NOTE,
}
