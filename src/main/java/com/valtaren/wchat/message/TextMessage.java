/*
 * A MYMessage carrying one string of text.
 */
package com.valtaren.wchat.message;

public class TextMessage extends MYMessage
{
    public String text;
}
