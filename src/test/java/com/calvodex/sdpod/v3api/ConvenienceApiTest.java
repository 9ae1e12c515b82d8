/*
 * Covers the calls beside plain CRUD: the _links list for records and collections, meta info,
 * allowed values of references and fields, the history log and the trash operations. Most tests
 * add a category whose name carries a System.nanoTime suffix, keeping it unique on the shared
 * server, then add one request in it through request(). Link names are compared as exact lists, so
 * the order in which the server returns links is part of what is checked. values collects one key
 * per object and is how most answers are reduced before comparing.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Links, meta info, allowed values, history and trash operations, and the extras a GET can carry. */
class ConvenienceApiTest extends ApiTestSupport {

    static String request(String cat) throws Exception {
        // Each request is added with subject Conv, the given category by id and udf_long1 set to
        // 1, and its new id is returned.
        Answer a = call("POST", "requests", json("{\"request\":{\"subject\":\"Conv\",\"category\":{\"id\":\"" + cat + "\"},\"udf_fields\":{\"udf_long1\":1}}}"));
        return a.json().getJSONObject("request").getString("id");
    }

    /** The values of one key in each object of the array. */
    static List<String> values(JSONArray objects, String key) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < objects.length(); i++) {
            // getString throws when an object lacks the key, so a missing key fails the test here.
            out.add(objects.getJSONObject(i).getString(key));
        }
        return out;
    }

    static JSONArray linkObjects(String path, String input, String token) throws Exception {
        Answer a = call("GET", path + "/_links", input == null ? null : json(input), token);
        assertEquals(200, a.status(), a.json().toString());
        Object data = a.json().get("_links");
        // _links arrives either as a bare array or as an object holding the array under links;
        // both forms are accepted.
        return data instanceof JSONArray ? (JSONArray) data : ((JSONObject) data).getJSONArray("links");
    }

    static List<String> links(String path, String input, String token) throws Exception {
        return values(linkObjects(path, input, token), "name");
    }

    @Test
    void links() throws Exception {
        String cat = addCategory("Links " + System.nanoTime());
        String id = request(cat);
        JSONArray all = linkObjects("requests/" + id, null, null);
        // A request gets self, edit and delete, then two entries both named notes.
        assertEquals(List.of("self", "edit", "delete", "notes", "notes"), values(all, "name"));
        // Index 1 is the edit link, given the order asserted just above.
        JSONObject edit = all.getJSONObject(1);
        assertEquals("/api/v3/requests/" + id, edit.getString("href"));
        assertEquals("PUT", edit.getString("method"));
        assertEquals(List.of("add"), links("requests", null, null));
        // operations_required keeps self plus the named operations; the next line shows names that
        // are not operations, udf_fields and subject, add nothing.
        assertEquals(List.of("self", "edit"), links("requests/" + id, "{\"operations_required\":[\"edit\"]}", null));
        assertEquals(List.of("self", "edit"), links("requests/" + id, "{\"operations_required\":[\"edit\",\"udf_fields\",\"subject\"]}", null));
        assertEquals(List.of("self", "edit", "delete"), links("categories/" + cat, null, null));
        // With the authtoken tech, delete drops out of the category's links while self and edit
        // stay.
        assertEquals(List.of("self", "edit"), links("categories/" + cat, null, "tech"));
        // The General category offers only self, with neither edit nor delete.
        assertEquals(List.of("self"), links("categories/" + generalCategory(), null, null));
    }

    @Test
    void getWithExtrasAndETag() throws Exception {
        String cat = addCategory("Extras " + System.nanoTime());
        String id = request(cat);
        Answer a = call("GET", "requests/" + id, json("{\"meta_info\":true,\"links\":true,\"allowed_values\":true}"));
        // An ETag header is expected on a GET of a single record.
        assertNotNull(a.header("ETag"), a.json().toString());
        assertEquals("request", a.json().getJSONObject("meta_info").getString("entity"));
        assertTrue(values(a.json().getJSONArray("links"), "name").contains("edit"));
        assertTrue(values(a.json().getJSONObject("allowed_values").getJSONArray("category"), "id").contains(cat));
        // fields_required limits the record's columns, yet id still comes back and allowed_values
        // still lists the request's category.
        Answer limited = call("GET", "requests/" + id, json("{\"allowed_values\":true,\"list_info\":{\"fields_required\":[\"id\",\"name\"]}}"));
        assertEquals(id, limited.json().getJSONObject("request").getString("id"), limited.json().toString());
        assertTrue(values(limited.json().getJSONObject("allowed_values").getJSONArray("category"), "id").contains(cat));
    }

    @Test
    void metainfo() throws Exception {
        JSONObject m = call("GET", "requests/metainfo", null).json().getJSONObject("metainfo");
        assertEquals("requests", m.getString("plural_name"));
        JSONObject fields = m.getJSONObject("fields");
        assertEquals("string", fields.getJSONObject("udf_fields").getJSONObject("fields").getJSONObject("udf_char1").getString("type"));
        assertEquals("category", fields.getJSONObject("category").getString("ref_entity_name"));
    }

    @Test
    void allowedValuesOfAReference() throws Exception {
        String tag = "Allowed " + System.nanoTime();
        String cat = addCategory(tag);
        String gone = addCategory(tag + " gone");
        // A PUT with deleted true marks the category inactive; it must drop out of the default
        // allowed values and come back with include_inactive.
        call("PUT", "categories/" + gone, json("{\"category\":{\"deleted\":true}}"));
        String id = request(cat);
        String path = "requests/" + id + "/category/allowed_values";
        // row_count 500 makes room for the categories other tests added, so the new ones fall on
        // the first page.
        List<String> active = values(call("GET", path, json("{\"list_info\":{\"row_count\":500}}")).json().getJSONArray("category"), "name");
        assertTrue(active.contains(tag) && !active.contains(tag + " gone"), active.toString());
        List<String> all = values(call("GET", path, json("{\"include_inactive\":true,\"list_info\":{\"row_count\":500}}")).json().getJSONArray("category"), "name");
        assertTrue(all.contains(tag) && all.contains(tag + " gone"), all.toString());
        // Appending a category id to the allowed_values path returns that single value.
        assertEquals(tag, call("GET", path + "/" + cat, null).json().getJSONObject("category").getString("name"));
    }

    @Test
    void allowedValuesForFields() throws Exception {
        JSONObject a = call("GET", "requests/allowed_values_for_fields", json("{\"list_info\":{\"row_count\":500}}")).json().getJSONObject("allowed_values");
        // udf_pick1 defaults to Low and offers Low then High, in that order.
        assertEquals("Low", a.getJSONObject("default_values").getJSONObject("udf_pick1").getString("name"));
        assertEquals(List.of("Low", "High"), values(a.getJSONObject("udf_fields").getJSONArray("udf_pick1"), "name"));
        String active = addCategory("Active " + System.nanoTime());
        String cat = addCategory("Retired " + System.nanoTime());
        String id = request(cat);
        // The category is deleted after the request refers to it: the request's own allowed values
        // still include it, while the entity-wide list below leaves it out.
        call("DELETE", "categories/" + cat, null);
        JSONObject own = call("GET", "requests/" + id + "/allowed_values_for_fields", json("{\"list_info\":{\"row_count\":500}}")).json();
        List<String> ids = values(own.getJSONObject("allowed_values").getJSONArray("category"), "id");
        assertTrue(ids.contains(active) && ids.contains(cat), own.toString());
        JSONObject none = call("GET", "requests/allowed_values_for_fields", json("{\"list_info\":{\"row_count\":500}}")).json();
        ids = values(none.getJSONObject("allowed_values").getJSONArray("category"), "id");
        assertTrue(ids.contains(active) && !ids.contains(cat), none.toString());
    }

    @Test
    void history() throws Exception {
        String id = request(addCategory("History " + System.nanoTime()));
        call("PUT", "requests/" + id, json("{\"request\":{\"subject\":\"Conv 2\"}}"));
        call("POST", "requests/" + id + "/notes", json("{\"note\":{\"description\":\"n\"}}"));
        JSONArray rows = call("GET", "requests/" + id + "/history", null).json().getJSONArray("history");
        // Three entries in order: the add, the subject edit and the note added to the request.
        assertEquals(List.of("add", "edit", "note_add"), values(rows, "operation"));
        // The edit entry's first diff holds the subject change, from Conv to Conv 2.
        JSONObject diff = rows.getJSONObject(1).getJSONArray("diff").getJSONObject(0);
        assertEquals("Conv", diff.getString("previous_value"));
        assertEquals("Conv 2", diff.getString("current_value"));
        // The add entry carries no description key.
        assertFalse(rows.getJSONObject(0).has("description"), rows.toString());
        JSONObject paged = call("GET", "requests/" + id + "/history", json("{\"list_info\":{\"row_count\":1}}")).json();
        // With three history entries and row_count 1, more rows must remain.
        assertTrue(paged.getJSONObject("list_info").getBoolean("has_more_rows"), paged.toString());
    }

    @Test
    void trashIsNotSupported() throws Exception {
        String id = request(addCategory("Trash " + System.nanoTime()));
        // Both trash operations answer status code 4007 for requests.
        assertEquals(4007, call("PUT", "requests/" + id + "/move_to_trash", null).code());
        assertEquals(4007, call("PUT", "requests/" + id + "/restore_from_trash", null).code());
    }
}
