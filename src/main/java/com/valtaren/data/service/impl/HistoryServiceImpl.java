/*
 * Spring service that forwards history saves and reads to the injected HistoryDao and adds no
 * logic of its own; both save overloads return what the DAO returns.
 */
package com.valtaren.data.service.impl;

import com.valtaren.data.dao.HistoryDao;
import com.valtaren.data.po.History;
import com.valtaren.data.service.HistoryService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class HistoryServiceImpl implements HistoryService {
    @Resource
    private HistoryDao historyDao;

    @Override
    public History saveHistory(String from, String to, String session, String content, String ext) {
        return historyDao.save(from, to, session, content, ext);
    }

    @Override
    public History saveHistory(History history) {
        return historyDao.save(history);
    }

    @Override
    public List<History> getHistory(String userId, int num, long nextId) {
        return historyDao.getHistory(userId, num, nextId);
    }
}
