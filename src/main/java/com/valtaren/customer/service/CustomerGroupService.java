/*
 * Spring service named customerGroupService holding a concurrent map from Long keys to sets of
 * Long values.
 */
package com.valtaren.customer.service;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.springframework.stereotype.Service;

@Service("customerGroupService")
public class CustomerGroupService {

    private ConcurrentMap<Long, Set<Long>> customerGroupMap = new ConcurrentHashMap<Long, Set<Long>>();


}
