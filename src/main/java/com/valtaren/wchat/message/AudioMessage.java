/*
 * Audio message fields, with piece details used when isSpan is true.
 */
package com.valtaren.wchat.message;

public class AudioMessage extends MYMessage
{
	public byte[] audioData;

	public boolean isSpan = false; // 是否是分包发送的音频
	public String spanId;
	public int spanSequenceNo;
}
