/*
 * Gives the API tests one shared HTTP server and helpers to call it and read its answers.
 * startServer sets the database URL and data directory as system properties before loadSettings
 * and start run, so that order matters. call starts the server on first use, so any test may run
 * first. Answer wraps the status, the parsed body and the raw response, and assertFailure checks
 * the usual 400 error form. Because the fields are static in this base class, every test class in
 * the JVM shares the server, its database and the category id cached by generalCategory.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.json.JSONObject;

/** Starts the server once on an ephemeral port over an in-memory database and calls it over HTTP. */
public abstract class ApiTestSupport {

    /**
     * Null until the first startServer call, then kept for the whole JVM, so records added by one
     * test stay visible to the others.
     */
    static HttpServer server;
    static final HttpClient CLIENT = HttpClient.newHttpClient();

    static synchronized void startServer() throws Exception {
        if (server == null) {
            // DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database alive while no connection is
            // open, so data survives from one request to the next.
            System.setProperty("db.url", "jdbc:h2:mem:apitest;DB_CLOSE_DELAY=-1");
            System.setProperty("data.dir", Files.createTempDirectory("sdpod-data").toString());
            APIServer.loadSettings();
            // Port 0 lets the operating system choose a free port; call reads the chosen port back
            // from server.getAddress().
            server = APIServer.start(0);
        }
    }

    /** The answer of one call: HTTP status, the JSON body and the response headers. */
    record Answer(int status, JSONObject json, HttpResponse<String> raw) {
        String header(String name) {
            return raw.headers().firstValue(name).orElse(null);
        }
        JSONObject firstStatus() {
            // response_status comes either as one object or as an array of them; in the array case
            // the first one is used.
            Object s = json.get("response_status");
            return s instanceof JSONObject ? (JSONObject) s : json.getJSONArray("response_status").getJSONObject(0);
        }
        int code() {
            // Reads status_code from the first message only; a body without messages throws a
            // JSONException here rather than failing an assertion.
            return firstStatus().getJSONArray("messages").getJSONObject(0).getInt("status_code");
        }
    }

    static Answer call(String method, String path, Object input) throws Exception {
        return call(method, path, input, null);
    }

    static Answer call(String method, String path, Object input, String token) throws Exception {
        startServer();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v3/" + path;
        // The input JSON travels as one form field, input_data, holding the URL-encoded JSON text.
        String form = input == null ? null : "input_data=" + URLEncoder.encode(input.toString(), StandardCharsets.UTF_8);
        HttpRequest.Builder b;
        // Only POST and PUT with input carry a body; GET, DELETE and any call without input send
        // no body, and input goes into the query string, as in requests?input_data=%7B...
        if (form != null && (method.equals("POST") || method.equals("PUT"))) {
            b = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/x-www-form-urlencoded")
                    .method(method, HttpRequest.BodyPublishers.ofString(form));
        } else {
            b = HttpRequest.newBuilder(URI.create(form == null ? url : url + "?" + form))
                    .method(method, HttpRequest.BodyPublishers.noBody());
        }
        if (token != null) {
            b.header("authtoken", token);
        }
        // Every body is parsed as a JSON object, so a non-JSON answer fails with a JSONException
        // before any assertion runs.
        HttpResponse<String> r = CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
        return new Answer(r.statusCode(), new JSONObject(r.body()), r);
    }

    static void assertFailure(Answer a, int code, String field) {
        // The whole body is the assertion message, so a failed check shows what the server
        // answered.
        assertEquals(400, a.status(), a.json().toString());
        JSONObject m = a.firstStatus().getJSONArray("messages").getJSONObject(0);
        assertEquals(code, m.getInt("status_code"));
        // optString with a null default lets a caller pass null to require a message that has no
        // field key.
        assertEquals(field, m.optString("field", null));
    }

    static JSONObject json(String text) {
        return new JSONObject(text);
    }

    static String general;

    /** The id of the write-protected category "General", added once. */
    static synchronized String generalCategory() throws Exception {
        // The category is added only on the first call, so later calls never post the same name a
        // second time.
        if (general == null) {
            general = addCategory("General");
        }
        return general;
    }

    /** Adds a category and returns its id. */
    static String addCategory(String name) throws Exception {
        Answer a = call("POST", "categories", json("{\"category\":{\"name\":\"" + name + "\"}}"));
        // Throws when the answer lacks a category object, so a failed add stops the calling test
        // here.
        return a.json.getJSONObject("category").getString("id");
    }
}
