/*
 * Declares saving history entries, either from fields or from an object, and reading a user's
 * history given a count and an id.
 */
package com.valtaren.data.service;

import com.valtaren.data.po.History;

import java.util.List;

public interface HistoryService {
    History saveHistory(String from, String to, String session, String content, String ext);
    History saveHistory(History history);
    List<History> getHistory(String userId, int num, long nextId);
}
