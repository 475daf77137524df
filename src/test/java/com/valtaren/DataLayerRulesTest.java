/*
 * Exercises the data layer through the application's DAO and service beans against a live
 * database, checking results both through the DAO and with plain SQL on the same tables. Every
 * test builds its keys from System.nanoTime, so rows from earlier runs or other tests never match
 * its queries. Only the tag test deletes what it creates. The tests share no state and need no
 * order.
 */
package com.valtaren;

import static org.junit.jupiter.api.Assertions.*;

import com.valtaren.customer.service.MessageService;
import com.valtaren.data.core.PageBean;
import com.valtaren.data.dao.DialogDao;
import com.valtaren.data.dao.TagDao;
import com.valtaren.data.po.Dialog;
import com.valtaren.data.po.Tag;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** BaseDaoMysqlImpl through the program's own DAO beans, against MariaDB. */
class DataLayerRulesTest {

    @Test
    void queueWritersOutliveFailedWrites() {
        MessageService queue = TestApp.bean(MessageService.class);
        // The uid keys both the failed writes and the kept one, so the final count of exactly one
        // row can only see this test's data.
        String uid = "w" + System.nanoTime();
        for (int i = 0; i < 3; i++) {
            // too long for the `from` column: each write fails
            queue.saveHistory(uid + "-".repeat(64), "10000", uid, "robot", "lost", null, "2");
        }
        // The same call with a short from value must still be stored after the three failures; the
        // check below expects exactly one row with content kept.
        queue.saveHistory(uid, "10000", uid, "robot", "kept", null, "2");
        TestApp.rows(1, "select id from log_history where user_id = ? and content = 'kept'", uid);
    }

    @Test
    void saveUpdateAndColumnMapping() {
        DialogDao dao = TestApp.bean(DialogDao.class);
        Dialog d = new Dialog();
        d.setOrigin("o" + System.nanoTime());
        d.setFrom("app");
        // The property is named agentMsgContent but is stored in agent_msg_count; the raw query
        // below checks the save side of that mapping, and dao.get checks the read side.
        d.setAgentMsgContent(7);
        d.setIsIn("1");
        dao.save(d);
        assertNotNull(d.getId(), "save sets the generated id");
        assertEquals(7, TestApp.db().queryForObject("select agent_msg_count from log_dialog where id = ?", Integer.class, d.getId()));
        // from is a reserved word in SQL, so the column is quoted here; save must quote it the
        // same way for the value to land.
        assertEquals("app", TestApp.db().queryForObject("select `from` from log_dialog where id = ?", String.class, d.getId()));

        Dialog read = dao.get(d.getId());
        assertEquals(7, read.getAgentMsgContent(), "agent_msg_count fills agentMsgContent");
        assertEquals(d.getOrigin(), read.getOrigin());

        read.setCloseType("2");
        read.setMsgCount(9);
        // update writes the changed fields; isIn, set only at save time, must survive, which would
        // fail if update cleared untouched columns.
        dao.update(read);
        Dialog again = dao.get(d.getId());
        assertEquals("2", again.getCloseType());
        assertEquals(9, again.getMsgCount());
        assertEquals("1", again.getIsIn(), "update keeps the other columns");
    }

    @Test
    void searchOnePagingAndCounts() {
        DialogDao dao = TestApp.bean(DialogDao.class);
        String origin = "p" + System.nanoTime();
        for (int i = 0; i < 3; i++) {
            Dialog d = new Dialog();
            d.setOrigin(origin);
            // Rows get msgCount 0, 1 and 2 in id order, so a row's msgCount shows its position in
            // the ordered result.
            d.setMsgCount(i);
            dao.save(d);
        }
        String sql = "select * from log_dialog where origin = ? order by id";
        List<Object> params = Collections.singletonList(origin);
        assertNull(dao.searchOne(sql, Collections.singletonList("none" + origin)), "no row gives null");
        assertEquals(3, dao.getCount(sql, params));

        PageBean<Dialog> page = new PageBean<>();
        page.setPage(2);
        page.setPageSize(2);
        // Page 2 of size 2 over 3 rows skips two rows and returns one, the third, whose msgCount
        // is 2; the total still counts all 3.
        dao.search(sql, params, page);
        assertEquals(3, page.getTotal());
        assertEquals(1, page.getList().size());
        assertEquals(2, page.getList().get(0).getMsgCount());

        Dialog example = new Dialog();
        example.setOrigin(origin);
        PageBean<Dialog> first = new PageBean<>();
        first.setPageSize(2);
        // With no page number set, the search by example yields 2 of the 3 matching rows, while
        // the total still counts all 3.
        dao.search(example, first);
        assertEquals(3, first.getTotal());
        assertEquals(2, first.getList().size());
        assertEquals(3, dao.search(example).size());
        assertTrue(dao.search("select * from log_dialog where 1 = 0", null).isEmpty(), "null params mean none");
    }

    @Test
    void searchByColumnMap() {
        TagDao dao = TestApp.bean(TagDao.class);
        // nanoTime modulo a billion, plus a billion, stays inside the int range, and the large
        // value makes it unlikely that another tag already has this parent.
        int parent = 1_000_000_000 + (int) (System.nanoTime() % 1_000_000_000);
        Tag top = dao.save("top" + parent, 1, 0);
        Tag a = dao.save("a", 2, parent);
        Tag b = dao.save("b", 2, parent);
        try {
            List<Long> children = dao.getTagsByParentId(parent).stream().map(Tag::getId).sorted().collect(Collectors.toList());
            assertEquals(Arrays.asList(a.getId(), b.getId()), children);
            assertTrue(dao.getFirstLevelTags().stream().anyMatch(t -> t.getId().equals(top.getId())));
            assertTrue(dao.getFirstLevelTags().stream().allMatch(t -> t.getLevel() == 1));
            assertTrue(dao.getTagsByParentId(parent + 1).isEmpty());
        } finally {
            // Deleting in finally removes the three tags even when an assertion fails, so
            // getFirstLevelTags doesn't keep growing across runs.
            dao.delByIds(Arrays.asList(top.getId(), a.getId(), b.getId()));
        }
    }
}
