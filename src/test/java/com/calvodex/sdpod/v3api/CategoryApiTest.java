/*
 * Exercises the category resource end to end over HTTP: add, get, list, edit and delete. Each test
 * adds its own record through the shared server of ApiTestSupport, so categories from other tests
 * may also be in the database and the checks avoid depending on them.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Add, get, list, edit and delete a category through the server. */
class CategoryApiTest extends ApiTestSupport {

    @Test
    void addAnswers201WithLocation() throws Exception {
        Answer a = call("POST", "categories", json("{\"category\":{\"name\":\"Printers\",\"description\":\"PCs\"}}"));
        assertEquals(201, a.status());
        JSONObject c = a.json().getJSONObject("category");
        assertEquals("Printers", c.getString("name"));
        assertEquals("PCs", c.getString("description"));
        assertFalse(c.getBoolean("deleted"));
        assertEquals("success", a.firstStatus().getString("status"));
        // The Location header must be the new record's path, built from the returned id under
        // /api/v3/categories/.
        assertEquals("/api/v3/categories/" + c.getString("id"), a.header("Location"));
    }

    @Test
    void addWithoutNameIsRefused() throws Exception {
        // A category without a name must be refused with status code 4012 naming the field name.
        assertFailure(call("POST", "categories", json("{\"category\":{\"description\":\"none\"}}")), 4012, "name");
    }

    @Test
    void getReturnsTheRecord() throws Exception {
        String id = addCategory("Scanners");
        Answer a = call("GET", "categories/" + id, null);
        assertEquals(200, a.status());
        assertEquals("Scanners", a.json().getJSONObject("category").getString("name"));
    }

    @Test
    void listHoldsAddedCategories() throws Exception {
        addCategory("Monitors");
        Answer a = call("GET", "categories", null);
        assertEquals(200, a.status());
        JSONArray rows = a.json().getJSONArray("categories");
        boolean found = false;
        for (int i = 0; i < rows.length(); i++) {
            // Other tests add categories too, so the loop only asks that Monitors appears
            // somewhere rather than at a given position.
            found |= "Monitors".equals(rows.getJSONObject(i).optString("name"));
        }
        assertTrue(found);
        JSONObject li = a.json().getJSONObject("list_info");
        // start_index counts from 1, not 0.
        assertEquals(1, li.getInt("start_index"));
        // The test expects every stored category to fit in the default page size.
        assertFalse(li.getBoolean("has_more_rows"));
    }

    @Test
    void editChangesOnlyTheGivenField() throws Exception {
        String id = addCategory("Laptop bags");
        // Only description is sent; the name assertion below checks that a PUT keeps fields it was
        // not given.
        Answer a = call("PUT", "categories/" + id, json("{\"category\":{\"description\":\"Laptops\"}}"));
        assertEquals(200, a.status());
        JSONObject c = a.json().getJSONObject("category");
        assertEquals("Laptops", c.getString("description"));
        assertEquals("Laptop bags", c.getString("name"));
    }

    @Test
    void deleteRemovesTheRecord() throws Exception {
        String id = addCategory("Fax");
        Answer a = call("DELETE", "categories/" + id, null);
        assertEquals(200, a.status());
        assertEquals("success", a.firstStatus().getString("status"));
        // After a delete, reading the same id must fail with code 4001 on the field id.
        assertFailure(call("GET", "categories/" + id, null), 4001, "id");
    }
}
