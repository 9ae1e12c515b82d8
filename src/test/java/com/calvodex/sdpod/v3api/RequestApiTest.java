/*
 * Exercises the request, note and category API end to end through the call helper of
 * ApiTestSupport, then checks the effects directly: rows are read over JDBC from the database
 * named by the db.url system property, and stored files are found under the data.dir directory.
 * Each test makes its own category with a distinct name and its own requests through addRequest,
 * so tests that share one database check only the ids they created. History tests compare the API
 * answers with REQUEST_HISTORY and REQUEST_HISTORY_DIFF rows. The bulk-delete test restarts two id
 * sequences, which changes the ids that later adds in the same database get.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.sdpod.v3api.entity.Entity;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Requests and notes: references, custom fields, HTML, history, tuple limit, write protection, cascade and bulk operations. */
class RequestApiTest extends ApiTestSupport {

    /**
     * Adds a request with an HTML description, the given category and two custom fields (udf_char1
     * "PRN-7", udf_long1 250), and returns its id as a string. The subject is pasted into the JSON
     * text without escaping, so callers pass plain text with no quotes or backslashes.
     */
    static String addRequest(String subject, String categoryId) throws Exception {
        Answer a = call("POST", "requests", json("{\"request\":{\"subject\":\"" + subject + "\",\"description\":\"<p>Paper <b>stuck</b></p>\","
                + "\"category\":{\"id\":\"" + categoryId + "\"},\"udf_fields\":{\"udf_char1\":\"PRN-7\",\"udf_long1\":250}}}"));
        // The response body is the failure message, so a refused add shows the server's reason
        // instead of just the status.
        assertEquals(201, a.status(), a.json().toString());
        return a.json().getJSONObject("request").getString("id");
    }

    /**
     * Runs a query on a new connection and returns the first column of every row as a string, in
     * result order. SQL NULL becomes a null entry and no rows give an empty list; e.g. COUNT(*)
     * comes back as List.of("0").
     */
    static List<String> column(String sql, Object... args) throws Exception {
        try (Connection c = DriverManager.getConnection(System.getProperty("db.url"));
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters are numbered from 1, so args[0] binds the first "?".
                ps.setObject(i + 1, args[i]);
            }
            List<String> out = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    out.add(rs.getString(1));
                }
            }
            return out;
        }
    }

    @Test
    void addStoresReferenceCustomFieldsAndHtmlFile() throws Exception {
        String cat = addCategory("Hardware-add");
        String id = addRequest("Printer jam", cat);
        JSONObject r = call("GET", "requests/" + id, null).json().getJSONObject("request");
        assertEquals("Printer jam", r.getString("subject"));
        assertEquals("Hardware-add", r.getJSONObject("category").getString("name"));
        assertEquals("PRN-7", r.getJSONObject("udf_fields").getString("udf_char1"));
        assertEquals(250, r.getJSONObject("udf_fields").getLong("udf_long1"));
        assertTrue(r.getString("description").contains("<b>stuck</b>"));
        // The HTML description is expected in a regular file somewhere under data.dir whose path
        // contains the new request id.
        try (Stream<Path> files = Files.walk(Path.of(System.getProperty("data.dir")))) {
            assertTrue(files.anyMatch(p -> p.toString().contains(id) && Files.isRegularFile(p)));
        }
    }

    @Test
    void unknownOrDeletedCategoryIsRefused() throws Exception {
        // Id 99999 is taken to be absent, so this covers an unknown category; assertFailure gets
        // code 4001 and the field name "category".
        assertFailure(call("POST", "requests", json("{\"request\":{\"subject\":\"x\",\"category\":{\"id\":\"99999\"}}}")), 4001, "category");
        String gone = addCategory("Retired");
        // The category is marked deleted rather than removed, and adding a request with it must
        // still fail with 4001.
        call("PUT", "categories/" + gone, json("{\"category\":{\"deleted\":true}}"));
        assertEquals(4001, call("POST", "requests", json("{\"request\":{\"subject\":\"x\",\"category\":{\"id\":\"" + gone + "\"}}}")).code());
    }

    @Test
    void editRecordsHistoryAndNoOpEditRecordsNone() throws Exception {
        String id = addRequest("Printer jam", addCategory("Hardware-edit"));
        // The edit changes two values: subject, and udf_long1 from 250 (set by addRequest) to 300.
        Answer a = call("PUT", "requests/" + id, json("{\"request\":{\"subject\":\"Printer jam on floor 2\",\"udf_fields\":{\"udf_long1\":300}}}"));
        JSONObject r = a.json().getJSONObject("request");
        assertEquals("Printer jam on floor 2", r.getString("subject"));
        assertEquals(300, r.getJSONObject("udf_fields").getLong("udf_long1"));
        String sql = "SELECT OPERATION FROM REQUEST_HISTORY WHERE REQUESTID = ? ORDER BY HISTORYID";
        // Ordered by HISTORYID, the request must have exactly one add row followed by one edit
        // row.
        assertEquals(List.of("add", "edit"), column(sql, Long.valueOf(id)));
        // Concatenates each changed column into one string, COLUMNNAME=PREV_VALUE>CURRENT_VALUE,
        // so a change reads as e.g. "udf_long1=250>300".
        List<String> diff = column("SELECT D.COLUMNNAME || '=' || D.PREV_VALUE || '>' || D.CURRENT_VALUE FROM REQUEST_HISTORY_DIFF D "
                + "JOIN REQUEST_HISTORY H ON H.HISTORYID = D.HISTORYID WHERE H.REQUESTID = ? AND H.OPERATION = 'edit'", Long.valueOf(id));
        assertTrue(diff.stream().anyMatch(d -> d.contains("subject=Printer jam>Printer jam on floor 2")), diff.toString());
        assertTrue(diff.stream().anyMatch(d -> d.contains("udf_long1=250>300")), diff.toString());
        // getString gives null for a NULL owner, so the list must contain no null: every timed
        // history row has an owner.
        assertFalse(column("SELECT OPERATIONOWNERID FROM REQUEST_HISTORY WHERE REQUESTID = ? AND OPERATIONTIME IS NOT NULL", Long.valueOf(id)).contains(null));

        // The subject sent equals the current one, so the edit still answers 200 but must add no
        // history row; the count stays at the two from before.
        Answer same = call("PUT", "requests/" + id, json("{\"request\":{\"subject\":\"Printer jam on floor 2\"}}"));
        assertEquals(200, same.status());
        assertEquals(2, column(sql, Long.valueOf(id)).size());
    }

    @Test
    void notesUnderARequestAndTheirTupleLimit() throws Exception {
        String id = addRequest("Notes", addCategory("Hardware-notes"));
        // A note under another request makes the single-entry list below show that the list holds
        // only this request's notes.
        String other = addRequest("Other", addCategory("Hardware-other"));
        call("POST", "requests/" + other + "/notes", json("{\"note\":{\"description\":\"elsewhere\"}}"));
        Answer n = call("POST", "requests/" + id + "/notes", json("{\"note\":{\"description\":\"Called the user\"}}"));
        assertEquals(201, n.status(), n.json().toString());
        JSONObject note = n.json().getJSONObject("note");
        assertEquals(id, note.getJSONObject("request").getString("id"));
        String noteId = note.getString("id");
        JSONArray list = call("GET", "requests/" + id + "/notes", null).json().getJSONArray("notes");
        assertEquals(1, list.length());
        Answer edited = call("PUT", "requests/" + id + "/notes/" + noteId, json("{\"note\":{\"description\":\"Called again\"}}"));
        assertEquals("Called again", edited.json().getJSONObject("note").getString("description"));
        // Adding a note is recorded in the owning request's history as note_add.
        assertTrue(column("SELECT OPERATION FROM REQUEST_HISTORY WHERE REQUESTID = ?", Long.valueOf(id)).contains("note_add"));
        // Four more notes make five under this request (one plus four); the sixth is then refused
        // with 400 and the note entity's tuple_properties error code.
        for (int i = 0; i < 4; i++) {
            assertEquals(201, call("POST", "requests/" + id + "/notes", json("{\"note\":{\"description\":\"n" + i + "\"}}")).status());
        }
        Answer sixth = call("POST", "requests/" + id + "/notes", json("{\"note\":{\"description\":\"too many\"}}"));
        assertEquals(400, sixth.status());
        assertEquals(Entity.getByName("note").getErrorCode("tuple_properties").intValue(), sixth.code());
        // The body names the request, yet notes at the top-level path answer 404 for every method;
        // they are reachable only under a request path.
        String input = "{\"note\":{\"description\":\"x\",\"request\":{\"id\":\"" + id + "\"}}}";
        for (String method : new String[] {"POST", "GET", "PUT", "DELETE"}) {
            assertEquals(404, call(method, "notes/" + (method.equals("POST") ? "" : noteId), json(input)).status(), method);
        }
        // Deleting one of the five leaves four; the refused sixth note was never stored.
        assertEquals(200, call("DELETE", "requests/" + id + "/notes/" + noteId, null).status());
        assertEquals(4, call("GET", "requests/" + id + "/notes", null).json().getJSONArray("notes").length());
    }

    @Test
    void generalCategoryIsWriteProtected() throws Exception {
        // generalCategory is given by ApiTestSupport; both edit and delete of it must fail with
        // the category entity's write_protection code.
        String id = generalCategory();
        Answer edit = call("PUT", "categories/" + id, json("{\"category\":{\"description\":\"changed\"}}"));
        assertEquals(400, edit.status());
        Answer del = call("DELETE", "categories/" + id, null);
        assertEquals(400, del.status());
        int code = Entity.getByName("category").getErrorCode("write_protection");
        assertEquals(code, edit.code());
        assertEquals(code, del.code());
    }

    @Test
    void referencedCategoryIsMarkedDeletedAndTechIsRefused() throws Exception {
        String cat = addCategory("Hardware-ref");
        String req = addRequest("Uses it", cat);
        // The same delete made with the "tech" argument is refused with 4002, and the category is
        // left for the next call.
        assertEquals(4002, call("DELETE", "categories/" + cat, null, "tech").code());
        // A category still used by a request answers 4005, yet its first message has type success:
        // it is marked deleted and stays readable, and the request keeps its category id.
        Answer a = call("DELETE", "categories/" + cat, null);
        assertEquals(4005, a.code());
        assertEquals("success", a.firstStatus().getJSONArray("messages").getJSONObject(0).getString("type"));
        assertTrue(call("GET", "categories/" + cat, null).json().getJSONObject("category").getBoolean("deleted"));
        assertEquals(cat, call("GET", "requests/" + req, null).json().getJSONObject("request").getJSONObject("category").getString("id"));
    }

    @Test
    void deletingARequestCascades() throws Exception {
        String id = addRequest("Doomed", addCategory("Hardware-del"));
        call("POST", "requests/" + id + "/notes", json("{\"note\":{\"description\":\"bye\"}}"));
        assertEquals(200, call("DELETE", "requests/" + id, null).status());
        Long rid = Long.valueOf(id);
        // After the delete, each of these five tables must hold zero rows with the request's id.
        for (String t : new String[] {"REQUEST", "NOTE", "REQUEST_UDF", "REQUEST_HISTORY", "REQUEST_DESCRIPTION"}) {
            assertEquals(List.of("0"), column("SELECT COUNT(*) FROM " + t + " WHERE REQUESTID = ?", rid), t);
        }
        try (Stream<Path> files = Files.walk(Path.of(System.getProperty("data.dir")))) {
            // No regular file may remain in a directory named by the request id.
            assertFalse(files.anyMatch(p -> p.toString().contains("/" + id + "/") && Files.isRegularFile(p)));
        }
    }

    @Test
    void bulkDeleteOfRequestsDeletesEachRequest() throws Exception {
        // Request and note ids restart at one value, so the notes of the first request hold the ids of both requests.
        String start = column("SELECT GREATEST(MAX(REQUESTID), (SELECT COALESCE(MAX(NOTEID), 0) FROM NOTE)) + 1 FROM REQUEST").get(0);
        try (Connection c = DriverManager.getConnection(System.getProperty("db.url")); Statement st = c.createStatement()) {
            // H2 syntax; the next REQUESTID and NOTEID both become start, so the two requests
            // below get ids start and start+1.
            st.execute("ALTER TABLE REQUEST ALTER COLUMN REQUESTID RESTART WITH " + start);
            st.execute("ALTER TABLE NOTE ALTER COLUMN NOTEID RESTART WITH " + start);
        }
        String cat = addCategory("Hardware-bulk");
        String first = addRequest("First", cat);
        String second = addRequest("Second", cat);
        // Both notes go under the first request and must get ids equal to the first and second
        // request ids, so note ids collide with both request ids.
        for (String noteId : new String[] {first, second}) {
            Answer n = call("POST", "requests/" + first + "/notes", json("{\"note\":{\"description\":\"n\"}}"));
            assertEquals(noteId, n.json().getJSONObject("note").getString("id"));
        }
        // With the ids colliding across tables, the count below checks that the bulk delete
        // removes both request rows.
        Answer del = call("DELETE", "requests", json("{\"ids\":[\"" + first + "\",\"" + second + "\"]}"));
        assertEquals(200, del.status(), del.json().toString());
        assertEquals(List.of("0"), column("SELECT COUNT(*) FROM REQUEST WHERE REQUESTID IN (?, ?)", Long.valueOf(first), Long.valueOf(second)));
    }

    @Test
    void bulkAddEditAndDelete() throws Exception {
        // The third item has no name; a bulk add reports one response_status per item, in input
        // order, so partial failure does not stop the first two.
        Answer add = call("POST", "categories", json("{\"categories\":[{\"name\":\"Bulk A\"},{\"name\":\"Bulk B\"},{}]}"));
        JSONArray items = add.json().getJSONArray("categories");
        JSONArray statuses = add.json().getJSONArray("response_status");
        assertEquals(3, statuses.length());
        assertEquals("success", statuses.getJSONObject(0).getString("status"));
        assertEquals("success", statuses.getJSONObject(1).getString("status"));
        assertEquals(4012, statuses.getJSONObject(2).getJSONArray("messages").getJSONObject(0).getInt("status_code"));
        // Items 0 and 1 are taken as the two added categories, matching the two success statuses.
        String a = items.getJSONObject(0).getString("id");
        String b = items.getJSONObject(1).getString("id");
        Answer edit = call("PUT", "categories", json("{\"categories\":[{\"id\":\"" + a + "\",\"description\":\"da\"},{\"id\":\"" + b + "\",\"description\":\"db\"}]}"));
        assertEquals("db", edit.json().getJSONArray("categories").getJSONObject(1).getString("description"));
        // Ids are sent here as JSON numbers, unlike the quoted strings in the bulk request delete,
        // so both forms are exercised.
        Answer del = call("DELETE", "categories", json("{\"ids\":[" + a + "," + b + "]}"));
        assertEquals(2, del.json().getJSONArray("response_status").length());
        assertEquals(List.of("0"), column("SELECT COUNT(*) FROM CATEGORY WHERE CATEGORYID IN (?, ?)", Long.valueOf(a), Long.valueOf(b)));
    }
}
