/*
 * A lazily created singleton holds heartbeat state in three concurrent maps: string to string set,
 * string to string, and pingFailed from string to long. The main method starts twenty threads that
 * each fetch the instance and print its hash code and the time taken.
 */
package com.valtaren.customer.domain;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public class CustomerHeartData {
	private CustomerHeartData(){}

	private static volatile CustomerHeartData customerHeart = null;

	/**
	 * Double-checked locking: because the field is volatile, a thread that skips the lock on the
	 * fast path sees the instance built inside it.
	 */
	public static final CustomerHeartData getInit(){
		if(customerHeart == null) {
			synchronized(CustomerHeartData.class) {
				if(customerHeart == null) {
					customerHeart = new CustomerHeartData();
				}
			}
		}
		return customerHeart;
	}

	public final ConcurrentMap<String, Set<String>> allHeartMap = Maps.newConcurrentMap();

	public final ConcurrentMap<String, String> custSecond = Maps.newConcurrentMap();

	public final Map<String, Long> pingFailed = Maps.newConcurrentMap();

	public static void main(String[] args) throws InterruptedException {
		for(int i = 0; i < 20; i++) {
			new Thread() {
				@Override
				public void run(){
					long start = System.currentTimeMillis();
					long hashCode = CustomerHeartData.getInit().hashCode();
					long endTime = System.currentTimeMillis() - start;
					System.out.println(hashCode + "\t" + "spend time is " + endTime + "\t" + getName());
				}
			}.start();
		}
	}
}
