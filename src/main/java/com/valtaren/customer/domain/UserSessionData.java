/*
 * Singleton index of live user sessions: user id to session, plus customer id or robot id to the
 * set of user ids each serves.
 */
package com.valtaren.customer.domain;

import com.google.common.collect.Maps;

import java.util.Set;
import java.util.concurrent.ConcurrentMap;

public class UserSessionData {

    private UserSessionData(){}

    /**
     * Holder idiom: the JVM builds INSTANCE once, during class initialisation on the first INIT
     * call, with no explicit locking here.
     */
    private static class LazyHolder{
        private static final UserSessionData INSTANCE = new UserSessionData();
    }

    public static final UserSessionData INIT(){
        return LazyHolder.INSTANCE;
    }

    //key:userid | value:UserSession
    public final ConcurrentMap<String, UserSession> userMap = Maps.newConcurrentMap();

    //key:customerId | value:userIds
    public final ConcurrentMap<String, Set<String>> custUsers = Maps.newConcurrentMap();

    //key:robotId | value:userIds
    public final ConcurrentMap<String, Set<String>> robotUsers = Maps.newConcurrentMap();
}
