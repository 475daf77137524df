/*
 * Spring service that forwards note saves and reads to NoteDao. It builds the per-user grouping by
 * calling its own getUsers and getNotesByUser.
 */
package com.valtaren.data.service.impl;

import com.valtaren.data.dao.NoteDao;
import com.valtaren.data.po.Note;
import com.valtaren.data.service.NoteService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class NoteServiceImpl implements NoteService {
    @Resource
    private NoteDao noteDao;

    @Override
    public Note saveNote(Note note) {
        return noteDao.save(note);
    }

    @Override
    public List<String> getUsers() {
        return noteDao.getUsers();
    }

    @Override
    public List<Map<String, Object>> getNotesByUser(String userId) {
        return noteDao.getNotesByUser(userId);
    }

    @Override
    public List<Map<String, Object>> getUsersAndNotes() {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        // One query lists the users and one more runs per user, so n users cost n + 1 DAO calls.
        List<String> users = getUsers();
        for (String userId : users) {
            List<Map<String, Object>> note = getNotesByUser(userId);
            // Each user gets a separate single-key map, so three users yield a list of three maps,
            // each keyed by one user id and holding that user's note rows; a user id that appears
            // twice yields two maps.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(userId, note);
            result.add(map);
        }
        return result;
    }

    @Override
    public List<Note> getAll() {
        return noteDao.getAll();
    }
}
