/*
 * Keeps a singleton map from a global user id to the set of part-user ids linked to it;
 * addGlobalUser creates an entry the first time a key is seen, and getGlobalUser returns some key.
 */
package com.valtaren.customer.domain;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class GlobalUserData {
	
	private GlobalUserData(){
		
	}
	
	private static volatile GlobalUserData initData = null;
	
	public static GlobalUserData Init(){
		if(initData == null) {
			synchronized(GlobalUserData.class) {
				if(initData == null) {
					initData = new GlobalUserData();
				}
			}
		}
		
		return initData;
	}
	
	private final Map<String, Set<String>> allUserRelate = Maps.newConcurrentMap();
	
	/**
	 * Blank partUser values are never stored, but a first call with a blank one still creates the
	 * key with an empty set.
	 */
	public void addGlobalUser(String globalUser, String partUser){
		if(allUserRelate.containsKey(globalUser)) {
			if(StringUtils.isNotBlank(partUser)) {
				allUserRelate.get(globalUser).add(partUser);
			}
		}else {
			allUserRelate.put(globalUser, StringUtils.isNotBlank(partUser) ? Sets.newHashSet(partUser) : Sets.<String>newHashSet());
		}
	}
	
	/**
	 * Returns whichever key the map iterates first; on an empty map next() throws
	 * NoSuchElementException.
	 */
	public String getGlobalUser(){
		return allUserRelate.keySet().iterator().next();
	}
}
