/*
 * Declares recording a user's source string and reading it back as a map.
 */
package com.valtaren.data.service;

import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public interface FromSourceService {
	void addFromSource(String userId, String fromSource);
	Map<String, Object> findByUid(String userId);
}
