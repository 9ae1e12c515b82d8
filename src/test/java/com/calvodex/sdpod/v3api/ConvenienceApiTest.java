package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Issue 5: convenience operations and response extras. */
class ConvenienceApiTest extends ApiTestSupport {

    static String request(String cat) throws Exception {
        Answer a = call("POST", "requests", json("{\"request\":{\"subject\":\"Conv\",\"category\":{\"id\":\"" + cat + "\"},\"udf_fields\":{\"udf_long1\":1}}}"));
        return a.json().getJSONObject("request").getString("id");
    }

    static boolean hasLink(JSONArray links, String name) {
        for (int i = 0; i < links.length(); i++) {
            if (links.getJSONObject(i).has(name)) {
                return true;
            }
        }
        return links.toString().contains("\"" + name + "\"");
    }

    @Test
    void links() throws Exception {
        String cat = addCategory("Links " + System.nanoTime());
        String id = request(cat);
        JSONObject a = call("GET", "requests/" + id + "/_links", null).json();
        String text = a.toString();
        for (String name : new String[] {"self", "edit", "delete", "notes"}) {
            assertTrue(text.contains(name), text);
        }
        assertTrue(text.contains("href") && text.contains("method"), text);
        assertTrue(call("GET", "requests/_links", null).json().toString().contains("add"));
        String onlyEdit = call("GET", "requests/" + id + "/_links", json("{\"operations_required\":[\"edit\"]}")).json().toString();
        assertTrue(onlyEdit.contains("edit") && !onlyEdit.contains("\"delete\""), onlyEdit);
        String tech = call("GET", "categories/" + cat + "/_links", null, "tech").json().toString();
        assertFalse(tech.contains("\"delete\""), tech);
    }

    @Test
    void getWithExtrasAndETag() throws Exception {
        String id = request(addCategory("Extras " + System.nanoTime()));
        Answer a = call("GET", "requests/" + id, json("{\"meta_info\":true,\"links\":true,\"allowed_values\":true}"));
        assertNotNull(a.header("ETag"), a.json().toString());
        String text = a.json().toString();
        assertTrue(text.contains("meta_info") && text.contains("links") && text.contains("allowed_values"), text);
    }

    @Test
    void metainfo() throws Exception {
        JSONObject m = call("GET", "requests/metainfo", null).json();
        String text = m.toString();
        assertTrue(text.contains("\"requests\"") && text.contains("udf_char1") && text.contains("category"), text);
    }

    @Test
    void allowedValuesOfAReference() throws Exception {
        String cat = addCategory("Allowed " + System.nanoTime());
        String id = request(cat);
        String text = call("GET", "requests/" + id + "/category/allowed_values", json("{\"list_info\":{\"row_count\":500}}")).json().toString();
        assertTrue(text.contains(cat), text);
        String one = call("GET", "requests/" + id + "/category/allowed_values/" + cat, null).json().toString();
        assertTrue(one.contains(cat), one);
        assertEquals(200, call("GET", "requests/category/allowed_values", null).status());
    }

    @Test
    void allowedValuesForFields() throws Exception {
        JSONObject a = call("GET", "requests/allowed_values_for_fields", null).json();
        String text = a.toString();
        assertTrue(text.contains("High") && text.contains("Low") && text.contains("default_values"), text);
        String limited = call("GET", "requests/allowed_values_for_fields", json("{\"include_fields\":[\"category\"]}")).json().toString();
        assertTrue(limited.contains("category"), limited);
    }

    @Test
    void history() throws Exception {
        String id = request(addCategory("History " + System.nanoTime()));
        call("PUT", "requests/" + id, json("{\"request\":{\"subject\":\"Conv 2\"}}"));
        call("POST", "requests/" + id + "/notes", json("{\"note\":{\"description\":\"n\"}}"));
        JSONObject h = call("GET", "requests/" + id + "/history", null).json();
        String text = h.toString();
        assertTrue(text.contains("previous_value") && text.contains("current_value") && text.contains("\"by\""), text);
        JSONObject paged = call("GET", "requests/" + id + "/history", json("{\"list_info\":{\"row_count\":1}}")).json();
        assertTrue(paged.getJSONObject("list_info").getBoolean("has_more_rows"), paged.toString());
    }

    @Test
    void trashIsNotSupported() throws Exception {
        String id = request(addCategory("Trash " + System.nanoTime()));
        assertEquals(4007, call("PUT", "requests/" + id + "/move_to_trash", null).code());
        assertEquals(4007, call("PUT", "requests/" + id + "/restore_from_trash", null).code());
    }
}
