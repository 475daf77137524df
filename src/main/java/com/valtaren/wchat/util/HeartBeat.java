/*
 * Sends periodic keepalives for each registered ManagerCenter and WChatStore pair. The first add()
 * builds the shared request bytes and restarts a Timer that runs HeartBeatTask every second. Each
 * tick wraps those bytes in one MessageEntity and, under the same HeartBeat lock that add() and
 * remove() take, lets every TaskInfo enqueue it or reconnect. remove() only drops the pair;
 * stopTimer() cancels the timer.
 */
package com.valtaren.wchat.util;

import com.valtaren.wchat.protocol.WeimiSort;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 心跳管理类
 */
public class HeartBeat
{
	/**
	 * Seconds, converted to milliseconds when scheduling, so ticks come after 1000 ms and then
	 * every 1000 ms.
	 */
	public static final long	defaultTime	=	1;
	
	private Timer		timer;
	
	LinkedList<TaskInfo>	keepaliveList	=	new LinkedList<TaskInfo>();

	static byte[]	entity	=	null;

	static class TaskInfo {
		final ManagerCenter managerCenter;
		final WChatStore    wChatStore;
		long                lastCheckTime = System.currentTimeMillis() / 1000;

		public TaskInfo(ManagerCenter managerCenter, WChatStore wChatStore) {
			this.managerCenter = managerCenter;
			this.wChatStore    = wChatStore;
		}

		void sendKeepalive(long now, MessageEntity messageEntity) {
			// While connected, sends at most every 5 seconds: with lastCheckTime 100, a tick at
			// 103 returns and one at 105 enqueues. While disconnected this check never returns, so
			// each tick calls connect(true).
			if (now - lastCheckTime < 5 && managerCenter.isConnected())
				return;
			lastCheckTime = now;
			if (managerCenter.isConnected()) {
				try {
					wChatStore.messageQ.put(messageEntity);
				} catch (InterruptedException e) {
				}
			} else
				// 未连接时立刻发起重连
				managerCenter.connect(true);
		}
	}

	/**
	 * 加入待发送心跳包容器
	 * @param managerCenter
	 * @param wChatStore
	 */
	public void add(ManagerCenter managerCenter, WChatStore wChatStore)
	{
		synchronized (this)
		{
			keepaliveList.add(new TaskInfo(managerCenter, wChatStore));
			// Only the first entry builds the entity and restarts the timer.
			if (keepaliveList.size() == 1)
			{
				entity = WeimiUtil.generateRequestEntity("2",
						WeimiSort.heartbeat, null, null);
				// a timer still running from before the list emptied is replaced, not joined
				restartTimer(defaultTime, defaultTime);
			}
		}
	}

	/**
	 * 移除待发送心跳包容器
	 * @param managerCenter
	 * @param wChatStore
	 */
	public void remove(ManagerCenter managerCenter, WChatStore wChatStore)
	{
		synchronized (this)
		{
			Iterator<TaskInfo> iterator = keepaliveList.iterator();
			while (iterator.hasNext())
			{
				TaskInfo info = iterator.next();
				// Compares by reference and removes only the first match.
				if (info.managerCenter == managerCenter
						&& info.wChatStore == wChatStore)
				{
					iterator.remove();
					break;
				}
			}
		}
	}

	/**
	 * 启动心跳包定时器
	 * @param startTime  开始时间
	 * @param timeslice 时间间隔
	 */
	public void startTimer(long startTime, long timeslice)
	{
		if (null == timer)
			timer = new Timer();
		timer.schedule(new HeartBeatTask(),
				startTime * 1000L, timeslice
						* 1000L);
	}

	/**
	 * 重启心跳包定时器
	 * @param startTime
	 * @param timeslice
	 */
	public void restartTimer(long startTime, long timeslice)
	{
		if (null == timer)
			timer = new Timer();
		else
		{
			// A cancelled Timer rejects new tasks, so a fresh one is created.
			timer.cancel();
			timer = new Timer();
		}
		timer.schedule(new HeartBeatTask(),
				startTime * 1000L, timeslice
						* 1000L);
	}

	/**
	 * 停止心跳包定时器
	 */
	public void stopTimer()
	{
	    if (null != timer)
        {
            timer.cancel();
            timer = null;
        }
	}

	/**
	 * 发送心跳任务类
	 */
	class HeartBeatTask extends TimerTask
	{

		public void run()
		{
		    // Every TaskInfo that enqueues during this tick receives the same MessageEntity.
		    MessageEntity messageEntity = new MessageEntity(entity);
			long now = System.currentTimeMillis() / 1000;
			// Holding the lock keeps add() and remove() from changing the list mid-iteration.
			synchronized (HeartBeat.this)
			{
				for (TaskInfo info : keepaliveList)
				{
					info.sendKeepalive(now, messageEntity);
				}
			}
		}
	}


}
