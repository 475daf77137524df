/*
 * Lists, creates and renames tags through TagService, all over GET with query parameters, and
 * returns the saved Tag as JSON.
 */
package com.valtaren.customer.controller;

import com.valtaren.data.po.Tag;
import com.valtaren.data.service.TagService;

import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/tag")
public class TagController {
    @Resource
    private TagService tagService;

    @RequestMapping(value = "/getAll", method = RequestMethod.GET)
    @ResponseBody
    public List<Object> getAll() {
        // The return type is List<Object>, so the element type is whatever TagService builds.
        return tagService.getAll();
    }

    @RequestMapping(value = "/save", method = RequestMethod.GET)
    @ResponseBody
    public Tag save(@RequestParam(name = "name", required = true) String name,
                    @RequestParam(name = "level", required = true) int level,
                    @RequestParam(name = "parent_id", required = false,
                            defaultValue = "0") int parentId) {
        // parent_id defaults to 0 when absent; name and level are required, and a level that does
        // not parse as an int fails binding before this runs.
        return tagService.save(name, level, parentId);
    }

    @RequestMapping(value = "/update", method = RequestMethod.GET)
    @ResponseBody
    public Tag update(@RequestParam(name = "id", required = true) long id,
                      @RequestParam(name = "name", required = true) String name,
                      @RequestParam(name = "level", required = true) int level) {
        // Only name and level are passed for an update, so the parent cannot be changed through
        // this endpoint.
        return tagService.update(id, name, level);
    }
}
