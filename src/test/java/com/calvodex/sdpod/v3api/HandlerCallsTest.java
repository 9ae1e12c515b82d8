/*
 * Calls PreDefaultEntityHandler methods directly in the test JVM rather than over HTTP, on data
 * that data() adds through the server before any test runs. Both requests share one category, but
 * only one subject contains Jam plus the tag, so every rule built by rule() can match at most that
 * request. The System.nanoTime tag keeps these records apart from other tests' data in the shared
 * database. Handlers come from Entity.getHandlerInstance and are cast to PreDefaultEntityHandler.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The handlers' public calls, taken as other parts of the program take them. */
class HandlerCallsTest extends ApiTestSupport {

    static String tag;
    static String cat;
    static String req;

    @BeforeAll
    static void data() throws Exception {
        tag = "H" + System.nanoTime();
        cat = addCategory("Cat " + tag);
        // The description holds HTML so that replaceVariables can be checked for returning it as
        // plain text.
        req = call("POST", "requests", json("{\"request\":{\"subject\":\"Jam " + tag + "\",\"description\":\"<p>Paper <b>stuck</b></p>\","
                + "\"category\":{\"id\":\"" + cat + "\"}}}")).json().getJSONObject("request").getString("id");
        call("POST", "requests", json("{\"request\":{\"subject\":\"Other " + tag + "\",\"category\":{\"id\":\"" + cat + "\"}}}"));
    }

    static PreDefaultEntityHandler handler(String entity) {
        // The cast throws ClassCastException if the entity's handler is of another type.
        return (PreDefaultEntityHandler) Entity.getByName(entity).getHandlerInstance();
    }

    static Rule rule(String field2, String value2) throws Exception {
        // Builds the rule: subject contains Jam plus the tag AND field2 is value2, with null as
        // the parser's second argument.
        return RuleParser.getRule(new JSONArray("[{\"field\":\"subject\",\"condition\":\"contains\",\"value\":\"Jam " + tag + "\"},"
                + "{\"field\":\"" + field2 + "\",\"condition\":\"is\",\"value\":\"" + value2 + "\",\"logical_operator\":\"AND\"}]"), null);
    }

    @Test
    void criteriaFromARuleAndBack() throws Exception {
        PreDefaultEntityHandler h = handler("request");
        SelectQuery sq = h.getSelectQueryWithRequiredFields(null);
        Criteria c = h.getCriteria(rule("category.name", "Cat " + tag), sq);
        sq.setCriteria(c);
        DataObject dob = DataAccessUtil.getInstance().get(sq);
        Iterator<?> rows = dob.getRows("REQUEST");
        // Exactly one REQUEST row: the Other request shares the category but fails the subject
        // condition.
        assertEquals(1, dob.size("REQUEST"));
        assertTrue(rows.hasNext());
        String back = h.getCriteriaAsRuleObject(c, false).toString();
        assertTrue(back.contains("subject") && back.contains("contains") && back.contains("Jam " + tag), back);
        assertTrue(back.contains("category") && back.contains("Cat " + tag), back);
        Criteria byId = h.getCriteria(rule("category", cat), h.getSelectQueryWithRequiredFields(null));
        String named = h.getCriteriaAsRuleObject(byId, true).toString();
        assertTrue(named.contains("Cat " + tag), named);
    }

    @Test
    void displayTextAndPartialData() throws Exception {
        PreDefaultEntityHandler h = handler("category");
        // 99999 is expected to match no category; the existing id, asked second, is expected in
        // the first result, so results do not follow input order.
        JSONObject[] text = h.getDisplayText(new Long[] {99999L, Long.valueOf(cat)});
        assertEquals(cat, text[0].getString("id"));
        assertEquals("Cat " + tag, text[0].getString("name"));
        assertEquals("99999", text[1].getString("id"));
        // An id with no record yields an object holding only that id, without a name.
        assertFalse(text[1].has("name"));
        assertEquals("Cat " + tag, h.getPartialData(new Long[] {Long.valueOf(cat)}).getJSONObject(0).getString("name"));
    }

    @Test
    void searchAndGet() throws Exception {
        PreDefaultEntityHandler h = handler("request");
        assertEquals(req, String.valueOf(h.searchAndGet(rule("category.name", "Cat " + tag)).getId()));
        // A rule that matches nothing makes searchAndGet return null.
        assertNull(h.searchAndGet(rule("category.name", "none")));
    }

    @Test
    void replaceVariables() throws Exception {
        PreDefaultEntityHandler h = handler("request");
        JSONObject stored = call("GET", "requests/" + req, null).json().getJSONObject("request");
        EntityBeanObject bean = Entity.getByName("request").getNewBeanObject();
        for (String key : stored.keySet()) {
            bean.put(key, stored.get(key));
        }
        // The subject is changed only in the bean, not in the database, and replaceVariables is
        // expected to use this unsaved value.
        bean.put("subject", "Jam & co");
        String filled = h.replaceVariables(Long.valueOf(req), "Request ${subject} in ${category.name}", bean, true);
        // With true the text is HTML-escaped, so & becomes &amp;, and category.name is read
        // through the category reference.
        assertEquals("Request Jam &amp; co in Cat " + tag, filled);
        // With false the HTML tags of the description are stripped, giving Paper stuck; the next
        // line shows the entity-name prefix gives the same.
        assertEquals("Paper stuck", h.replaceVariables(Long.valueOf(req), "${description}", bean, false));
        assertEquals("Paper stuck", h.replaceVariables(Long.valueOf(req), "${request.description}", bean, false));
    }

    @Test
    void isValidEntity() throws Exception {
        PreDefaultEntityHandler h = handler("category");
        // true when at least one id exists; false when none do.
        assertTrue(h.isValidEntity(new Long[] {99999L, Long.valueOf(cat)}));
        assertFalse(h.isValidEntity(new Long[] {99999L}));
    }
}
