/*
 * Declares saving notes, listing user ids, reading each user's notes, grouping notes under each
 * user, and listing every note.
 */
package com.valtaren.data.service;

import com.valtaren.data.po.Note;

import java.util.List;
import java.util.Map;

public interface NoteService {
    public Note saveNote(Note note);

    public List<String> getUsers();

    public List<Map<String, Object>> getNotesByUser(String userId);

    public List<Map<String, Object>> getUsersAndNotes();

    List<Note> getAll();
}
