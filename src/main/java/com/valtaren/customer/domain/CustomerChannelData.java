/*
 * Holds the process-wide customer registry: one instance, built eagerly in the static block and
 * returned by Init, exposes three concurrent maps: customer id to session, group id to a set of
 * customer ids, and channel id to customer id.
 */
package com.valtaren.customer.domain;

import com.google.common.collect.Maps;

import java.util.Set;
import java.util.concurrent.ConcurrentMap;

/**
 * 客服channel及用户分组关系
 */
public class CustomerChannelData {

	private CustomerChannelData(){}
	
	private static CustomerChannelData customerChannelData = null;
	
	static{
		customerChannelData = new CustomerChannelData();
	}
	
	public static CustomerChannelData Init(){
		return customerChannelData;
	}
	
	//key:customer_id | value:CustomerSession
	public final ConcurrentMap<String, CustomerSession> custSessionMap = Maps.newConcurrentMap();

	//key:group_id | value:set<customer_id>
	public final ConcurrentMap<Long, Set<String>> custGroupMap = Maps.newConcurrentMap();
	
	//channelid | customerId
	public final ConcurrentMap<String, String> custChannelMap = Maps.newConcurrentMap();
	
}
