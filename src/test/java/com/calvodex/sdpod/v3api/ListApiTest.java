/*
 * Checks request listing over HTTP on three requests, two in category HW and one in SW, each
 * carrying udf_char1 and udf_long1 values. list() adds the class tag as a subject search unless
 * the input has search_criteria, global_search or a subject of its own, which keeps results to
 * these three among other tests' records. subjects() strips the tag so assertions compare short
 * names such as Mail down. Inputs that skip list() carry the tag some other way or expect only a
 * status code.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Lists with paging, sorting, search forms, metrics and counts over requests in two categories. */
class ListApiTest extends ApiTestSupport {

    static String hw;
    static String sw;
    static String tag;

    @BeforeAll
    static void data() throws Exception {
        tag = "L" + System.nanoTime();
        hw = addCategory("HW " + tag);
        sw = addCategory("SW " + tag);
        // udf_long1 values 10 and 20 in HW and 5 in SW give the per-category sums 30 and 5 checked
        // in metricsPerCategory.
        add("Printer JAM " + tag, hw, "PRN-7", 10);
        add("Paper jam " + tag, hw, "PRN-8", 20);
        add("Mail down " + tag, sw, "MAIL-1", 5);
    }

    static void add(String subject, String cat, String char1, long long1) throws Exception {
        call("POST", "requests", json("{\"request\":{\"subject\":\"" + subject + "\",\"category\":{\"id\":\"" + cat + "\"},"
                + "\"udf_fields\":{\"udf_char1\":\"" + char1 + "\",\"udf_long1\":" + long1 + "}}}"));
    }

    /** Lists requests of this class's data set: the search fields always hold the tag. */
    static Answer list(String listInfo) throws Exception {
        JSONObject li = json(listInfo);
        // search_criteria and global_search inputs go out unchanged; in these tests each one names
        // the tag or a tagged category itself.
        if (!li.has("search_criteria") && !li.has("global_search")) {
            JSONObject sf = li.optJSONObject("search_fields") == null ? new JSONObject() : li.getJSONObject("search_fields");
            // A subject the caller sets is kept, so it must hold the tag itself, as in
            // searchFieldsForms.
            if (!sf.has("subject")) {
                sf.put("subject", tag);
            }
            li.put("search_fields", sf);
        }
        return call("GET", "requests", new JSONObject().put("list_info", li));
    }

    static List<String> subjects(Answer a) {
        JSONArray rows = a.json().getJSONArray("requests");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            // Removing a space plus the tag turns, for example, Printer JAM L123 into Printer JAM.
            out.add(rows.getJSONObject(i).getString("subject").replace(" " + tag, ""));
        }
        return out;
    }

    @Test
    void pagingAndTotalCount() throws Exception {
        // Three rows with row_count 2: the first page holds two and reports more rows, and
        // start_index 3 then returns the last one.
        Answer first = list("{\"row_count\":2,\"start_index\":1,\"get_total_count\":true}");
        assertEquals(2, first.json().getJSONArray("requests").length());
        assertTrue(first.json().getJSONObject("list_info").getBoolean("has_more_rows"));
        assertEquals(3, first.json().getJSONObject("list_info").getInt("total_count"));
        Answer rest = list("{\"row_count\":2,\"start_index\":3}");
        assertEquals(1, rest.json().getJSONArray("requests").length());
        assertFalse(rest.json().getJSONObject("list_info").getBoolean("has_more_rows"));
    }

    @Test
    void sortBySubjectAndByReferencedName() throws Exception {
        // Descending by subject gives Printer JAM, Paper jam, Mail down, since Pr sorts after Pa
        // and both after M.
        assertEquals(List.of("Printer JAM", "Paper jam", "Mail down"), subjects(list("{\"sort_field\":\"subject\",\"sort_order\":\"desc\"}")));
        List<String> byCat = subjects(list("{\"sort_fields\":[{\"field\":\"category.name\",\"order\":\"asc\"}]}"));
        // Ascending by category name puts HW before SW, so the SW request is last; the order of
        // the two HW rows is left unchecked.
        assertEquals("Mail down", byCat.get(2));
    }

    @Test
    void searchFieldsForms() throws Exception {
        // JAM with a lowercased tag still finds both jam subjects, so the subject search is
        // expected to ignore case.
        assertEquals(2, subjects(list("{\"search_fields\":{\"subject\":\"JAM " + tag.toLowerCase() + "\"}}")).size());
        assertEquals(List.of("Mail down"), subjects(list("{\"search_fields\":{\"category\":{\"name\":\"SW " + tag + "\"}}}")));
        // A null description matches all three requests, since neither tagged category was given a
        // description.
        assertEquals(3, subjects(list("{\"search_fields\":{\"category\":{\"description\":null}}}")).size());
        assertEquals(List.of("Printer JAM"), subjects(list("{\"search_fields\":{\"udf_fields\":{\"udf_char1\":\"PRN-7\"}}}")));
        // search_condition or joins the two fields, matching Mail down by subject and the PRN-8
        // request by udf_char1.
        Answer or = call("GET", "requests", json("{\"list_info\":{\"search_condition\":\"or\",\"search_fields\":"
                + "{\"subject\":\"Mail down " + tag + "\",\"udf_fields\":{\"udf_char1\":\"PRN-8\"}}}}"));
        assertEquals(2, or.json().getJSONArray("requests").length());
        // A non-numeric id in search_fields is refused with 4001.
        assertEquals(4001, call("GET", "requests", json("{\"list_info\":{\"search_fields\":{\"id\":\"abc\"}}}")).code());
    }

    @Test
    void searchCriteriaAndGlobalSearch() throws Exception {
        String crit = "[{\"field\":\"subject\",\"condition\":\"contains\",\"value\":\"jam\"},"
                + "{\"field\":\"category.name\",\"condition\":\"is\",\"value\":\"HW " + tag + "\",\"logical_operator\":\"AND\"}]";
        // contains jam matches both HW subjects whatever their case, and the category condition
        // leaves out SW.
        assertEquals(2, list("{\"search_criteria\":" + crit + "}").json().getJSONArray("requests").length());
        String in = "[{\"field\":\"category.name\",\"condition\":\"is\",\"values\":[\"HW " + tag + "\",\"SW " + tag + "\"]}]";
        // A values array turns is into a match against any listed name, so both categories match.
        assertEquals(3, list("{\"search_criteria\":" + in + "}").json().getJSONArray("requests").length());
        String notIn = "[{\"field\":\"subject\",\"condition\":\"contains\",\"value\":\"" + tag + "\"},{\"field\":\"category.name\",\"condition\":\"is not\","
                + "\"values\":[\"HW " + tag + "\"],\"logical_operator\":\"AND\"}]";
        // is not with values leaves out HW, so only the SW request remains.
        assertEquals(List.of("Mail down"), subjects(list("{\"search_criteria\":" + notIn + "}")));
        assertEquals(3, list("{\"global_search\":\"" + tag + "\"}").json().getJSONArray("requests").length());
    }

    @Test
    void fieldsRequiredLimitsColumns() throws Exception {
        // id comes back even though not asked for, and the category reference keeps its id while
        // carrying the requested description.
        JSONObject row = list("{\"fields_required\":[\"subject\",\"category.description\"]}").json().getJSONArray("requests").getJSONObject(0);
        assertTrue(row.has("id") && row.has("subject"));
        assertFalse(row.has("udf_fields"));
        assertTrue(row.getJSONObject("category").has("id"));
    }

    @Test
    void metricsPerCategory() throws Exception {
        Answer grouped = list("{\"group_by\":[\"category\"]}");
        // group_by category on a plain list answers one row per category, two here.
        assertEquals(2, grouped.json().getJSONArray("requests").length(), grouped.json().toString());
        Answer sums = call("GET", "requests/metrics", json("{\"list_info\":{\"group_by\":[\"category\"],\"search_fields\":{\"subject\":\"" + tag + "\"},"
                + "\"fields_required\":[\"udf_fields.udf_long1:sum\"]}}"));
        Map<String, Long> perCategory = new HashMap<>();
        for (Object row : sums.json().getJSONArray("requests")) {
            JSONObject r = (JSONObject) row;
            // Each sum comes under a key made of the field path plus :sum, next to the group's
            // category object.
            perCategory.put(r.getJSONObject("category").getString("id"), r.getLong("udf_fields.udf_long1:sum"));
        }
        assertEquals(Map.of(hw, 30L, sw, 5L), perCategory, sums.json().toString());
        // An unknown field in a metrics expression is refused with 4001.
        assertEquals(4001, call("GET", "requests/metrics", json("{\"list_info\":{\"group_by\":[\"category\"],\"fields_required\":[\"nosuch:sum\"]}}")).code());
    }

    @Test
    void totalCountOperation() throws Exception {
        Answer a = call("GET", "requests/_total_count", json("{\"list_info\":{\"search_fields\":{\"subject\":\"" + tag + "\"}}}"));
        assertEquals(3, a.json().getLong("requests"));
        // _total_count on a single record path is refused with 4007.
        assertEquals(4007, call("GET", "requests/1/_total_count", null).code());
    }

    @Test
    void deletedCategoriesStayListed() throws Exception {
        String id = addCategory("Listed " + tag);
        // Marked deleted through a PUT, the category must still turn up in the list when searched
        // by name.
        call("PUT", "categories/" + id, json("{\"category\":{\"deleted\":true}}"));
        String text = call("GET", "categories", json("{\"list_info\":{\"row_count\":100,\"search_fields\":{\"name\":\"Listed " + tag + "\"}}}")).json().toString();
        assertTrue(text.contains("Listed " + tag), text);
    }
}
