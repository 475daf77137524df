/*
 * The queue's add() and clear() have empty bodies, so added notices are dropped and closing
 * changes nothing.
 */
package com.valtaren.wchat.message;

public class NotifyCenter
{

	public static FakeQueue clientNotifyChannel=new FakeQueue<>();

	/**
	 * 空实现的通知队列
	 */
	public static class FakeQueue<T> {

		public void clear() {
		}

		public void add(T t) {
		}
	}
	
	public static void closeNotifyCenter()
	{
		clientNotifyChannel.clear();
    } 
	
}
