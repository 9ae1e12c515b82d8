package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.nio.file.Files;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Issue 2: add, get, list, edit and delete a category through the server. */
class CategoryApiTest extends ApiTestSupport {

    @Test
    void addAnswers201WithLocation() throws Exception {
        Answer a = call("POST", "categories", json("{\"category\":{\"name\":\"Printers\",\"description\":\"PCs\"}}"));
        assertEquals(201, a.status());
        JSONObject c = a.json().getJSONObject("category");
        assertEquals("Printers", c.getString("name"));
        assertEquals("PCs", c.getString("description"));
        assertFalse(c.getBoolean("deleted"));
        assertEquals("success", a.status0().getString("status"));
        assertEquals("/api/v3/categories/" + c.getString("id"), a.header("Location"));
    }

    @Test
    void addWithoutNameIsRefused() throws Exception {
        assertFailure(call("POST", "categories", json("{\"category\":{\"description\":\"none\"}}")), 4012, "name");
    }

    @Test
    void getReturnsTheRecordAndUnknownIdAnswers4001() throws Exception {
        String id = addCategory("Scanners");
        Answer a = call("GET", "categories/" + id, null);
        assertEquals(200, a.status());
        assertEquals("Scanners", a.json().getJSONObject("category").getString("name"));
        assertFailure(call("GET", "categories/99999", null), 4001, "id");
    }

    @Test
    void listHoldsAddedCategories() throws Exception {
        addCategory("Monitors");
        Answer a = call("GET", "categories", null);
        assertEquals(200, a.status());
        JSONArray rows = a.json().getJSONArray("categories");
        boolean found = false;
        for (int i = 0; i < rows.length(); i++) {
            found |= "Monitors".equals(rows.getJSONObject(i).optString("name"));
        }
        assertTrue(found);
        JSONObject li = a.json().getJSONObject("list_info");
        assertEquals(1, li.getInt("start_index"));
        assertFalse(li.getBoolean("has_more_rows"));
    }

    @Test
    void editChangesOnlyTheGivenField() throws Exception {
        String id = addCategory("Laptop bags");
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
        assertEquals("success", a.status0().getString("status"));
        assertEquals(4001, call("GET", "categories/" + id, null).code());
    }

    @Test
    void dataSurviveARestart() throws Exception {
        startServer();
        HttpServer shared = server;
        String memory = System.getProperty("db.url");
        System.setProperty("db.url", "jdbc:h2:" + Files.createTempDirectory("sdpod-db").resolve("sdpod"));
        try {
            server = APIServer.start(0);
            String id = addCategory("Kept");
            server.stop(0);
            server = APIServer.start(0);
            assertEquals("Kept", call("GET", "categories/" + id, null).json().getJSONObject("category").getString("name"));
            server.stop(0);
        } finally {
            server = shared;
            System.setProperty("db.url", memory);
        }
    }
}
