/*
 * A MYMessage carrying one string of system content.
 */
package com.valtaren.wchat.message;

public class SystemMessage extends MYMessage
{
    public String content;
}
