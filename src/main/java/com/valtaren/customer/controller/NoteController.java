/*
 * Read-only GET endpoints that return notes from NoteService as JSON, either every note or users
 * paired with their notes as generic key-value maps.
 */
package com.valtaren.customer.controller;

import com.valtaren.data.po.Note;
import com.valtaren.data.service.NoteService;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/note")
public class NoteController {
    @Resource
    private NoteService noteService;

    @RequestMapping(value = "/getUsersAndNotes", method = RequestMethod.GET)
    @ResponseBody
    public List<Map<String, Object>> getUsersAndNotes() {
        // The keys and values of each map are whatever NoteService puts in them; the controller
        // passes the list through unchanged.
        return noteService.getUsersAndNotes();
    }

    @RequestMapping(value = "/getAll", method = RequestMethod.GET)
    @ResponseBody
    public List<Note> getAll() {
        return noteService.getAll();
    }
}
