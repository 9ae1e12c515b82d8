/*
 * Runs an HTTP front end for the entity API. main loads the settings into system properties, start
 * opens the database and binds a four-thread server on the loopback address, and handle receives
 * each exchange under the /api/v3/ context. handle picks the operation from the HTTP method and
 * the entity from the first path token. call signs the user in from the settings, turns the
 * remaining tokens into an id, a navigation chain and a convenience operation, reads the input
 * JSON and hands an APIRequest to the entity's handler. The handler's response becomes headers, an
 * HTTP status and a JSON body written by send.
 */
package com.calvodex.sdpod.v3api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Serves /api/v3/&lt;plural&gt;[/&lt;id&gt;][/&lt;field&gt;[/&lt;id&gt;]]...[/&lt;operation&gt;[/&lt;param&gt;]] over HTTP.
 * Sign-in is a stand-in: the settings map the authtoken header to a user id and roles.
 */
public class APIServer {

    private static final Logger LOGGER = Logger.getLogger(APIServer.class.getName());
    private static final String CONTEXT = "/api/v3/";
    private static final Map<String, EntityOperation> OPERATIONS = Map.of("GET", EntityOperation.GET, "POST", EntityOperation.ADD,
            "PUT", EntityOperation.UPDATE, "DELETE", EntityOperation.DELETE);

    public static void main(String[] args) throws Exception {
        loadSettings();
        // server.port must be an integer property once loadSettings has run, because
        // Integer.getInteger yields null otherwise and unboxing it for start's int parameter
        // throws.
        HttpServer server = start(Integer.getInteger("server.port"));
        // The bound port is read from the server, so it is the real port even when 0 was
        // requested.
        LOGGER.info("Serving http://127.0.0.1:" + server.getAddress().getPort() + CONTEXT);
    }

    /** Copies /sdpod.properties into the system properties; properties already set win. */
    public static void loadSettings() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = APIServer.class.getResourceAsStream("/sdpod.properties")) {
            // sdpod.properties must be on the classpath; when the resource is missing, the stream
            // is null and loading fails.
            settings.load(in);
        }
        // putIfAbsent keeps values already given with -D, so the command line overrides the file.
        settings.forEach(System.getProperties()::putIfAbsent);
    }

    /** Opens the database and serves on 127.0.0.1:port (0 picks a free port). */
    public static HttpServer start(int port) throws Exception {
        // The database is initialized before the server accepts any exchange.
        DataAccess.initialize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(CONTEXT, APIServer::handle);
        // Up to four exchanges run at once, each on a pool thread, and the per-thread APIContext
        // is set again for each call.
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            // The path after the context is split on '/', so /api/v3/requests/12/notes gives the
            // tokens requests, 12 and notes.
            String[] tokens = path.substring(CONTEXT.length()).split("/");
            // Methods other than GET, POST, PUT and DELETE map to null, which skips the entity
            // lookup and leads to the 404 below.
            EntityOperation operation = OPERATIONS.get(exchange.getRequestMethod());
            Entity entity = operation == null ? null : Entity.getByPluralName(tokens[0]);
            if (entity == null || !entity.isAPIPublished()) {
                fail(exchange, 404, 4007, "Unknown path " + exchange.getRequestMethod() + " " + path);
                return;
            }
            EntityOrRelationshipResponse er = call(exchange, path, tokens, entity, operation);
            if (er.getLocationHeader() != null) {
                exchange.getResponseHeaders().set("Location", er.getLocationHeader());
            }
            if (er.getETag() != null) {
                exchange.getResponseHeaders().set("ETag", er.getETag());
            }
            // The status is 400 when the final status is FAILED (for a bulk response, only when
            // every record failed), 201 for any other ADD, and otherwise 200. For example, a bulk
            // POST where one of two records fails gets 201.
            int status = er.getFinalStatus() == MessageType.FAILED ? 400 : operation == EntityOperation.ADD ? 201 : 200;
            send(exchange, status, er.getResultJSON(operation));
        } catch (Exception e) {
            // Failures outside call are logged with the path and answered with a 400 carrying code
            // 4004.
            LOGGER.log(Level.SEVERE, path, e);
            fail(exchange, 400, 4004, "Internal error");
        } finally {
            // The exchange is closed on every path, including after fail.
            exchange.close();
        }
    }

    /** Signs the user in, parses the path and input and runs the handler; any failure gives a failed response. */
    private static EntityOrRelationshipResponse call(HttpExchange exchange, String path, String[] tokens, Entity entity, EntityOperation operation) throws Exception {
        Long id = null;
        try {
            String token = exchange.getRequestHeaders().getFirst("authtoken");
            // The authtoken header selects the property users.<token>; without the header,
            // users.default supplies the token. The value has the form "id:role,role", so
            // "7:admin,tech" signs in id 7 with the roles admin and tech.
            String user = System.getProperty("users." + (token != null ? token : System.getProperty("users.default")));
            if (user == null) {
                // Without a mapping, the call is refused with code 4002 before the path or body is
                // read.
                throw new SDPAPIException(4002);
            }
            String[] idAndRoles = user.split(":", 2);
            // The split limit of 2 keeps any later colons inside the role list, and a value with
            // no colon gives an empty role set. An id that does not parse as a long throws and is
            // reported as 4004.
            APIContext.setLoggedInUser(Long.valueOf(idAndRoles[0].trim()), new HashSet<>(Arrays.asList(idAndRoles.length > 1 ? idAndRoles[1].split(",") : new String[0])));

            // After the entity: an id, a reference field that navigates, or the convenience
            // operation, whose parameter is the rest of the path.
            NavigationInfo navigationInfo = null;
            String operationName = null;
            String operationParam = null;
            // The loop stops at the first operation name, so every later token belongs to its
            // parameter. Trace requests/12/notes/5/close/x, where notes is a reference field: 12
            // sets the id; notes adds navigation from requests 12 and switches to the referenced
            // entity with the id cleared; 5 sets the new id; close becomes the operation with the
            // parameter x.
            for (int i = 1; i < tokens.length && operationName == null; i++) {
                // The lookup uses the current entity, which changes each time a reference field
                // navigates.
                Field field = EntityFields.getFieldByName(entity, tokens[i]);
                // Only the first number for each entity is taken as an id. The limit of 18 digits
                // keeps the value within a long.
                if (id == null && tokens[i].matches("\\d{1,18}")) {
                    id = Long.valueOf(tokens[i]);
                } else if (field != null && field.getRefEntity() != null) {
                    // Each NavigationInfo points to the previous one, forming a chain back to the
                    // outermost entity.
                    navigationInfo = new NavigationInfo(entity, id, field, navigationInfo);
                    entity = field.getRefEntity();
                    id = null;
                } else {
                    operationName = tokens[i];
                    // The remaining tokens are joined again with '/', so the parameter may contain
                    // slashes; it is null when the operation is the last token.
                    operationParam = i + 1 < tokens.length ? String.join("/", Arrays.copyOfRange(tokens, i + 1, tokens.length)) : null;
                }
            }

            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            // A body starting with '{' is taken as raw JSON; any other body is read as a form and
            // its input_data field is used, with the query string as the fallback.
            String data = body.startsWith("{") ? body : formValue(body, "input_data");
            if (data == null) {
                data = formValue(exchange.getRequestURI().getRawQuery(), "input_data");
            }
            // Missing or blank data becomes an empty object, while malformed JSON throws and is
            // reported as 4004.
            InputData inputData = new InputData(new JSONObject(data == null || data.isBlank() ? "{}" : data), entity, id);
            APIRequest request = APIRequest.getInstance(inputData, navigationInfo, false, operation);
            request.entity = entity;
            request.entityId = id;
            request.convenienceOperationName = operationName;
            request.convenienceOperationParam = operationParam;
            request.firstTokenInPath = tokens[0];
            request.reqPath = path;
            request.requestPolicy.fromClient = true;
            // The handler must set request.result, because the response is read from it.
            entity.getHandlerInstance().handleAPICall(request);
            return request.result.er;
        } catch (Exception e) {
            // Refusals thrown before the handler's own try (validation, licence, authorization)
            // keep their code; anything else is reported as 4004.
            if (!(e instanceof SDPAPIException)) {
                LOGGER.log(Level.SEVERE, path, e);
            }
            // The failure response is named after the entity reached so far, which after
            // navigation is the navigated entity.
            EntityMessages messages = new EntityMessages(id);
            messages.addFailure(e instanceof SDPAPIException ? e : new SDPAPIException(4004));
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(entity.getName());
            er.addMessages(messages);
            return er;
        }
    }

    private static String formValue(String form, String name) {
        // A null form, such as an absent query string, yields null. Only the first pair with
        // exactly this name counts, and its value is URL-decoded as UTF-8.
        for (String pair : form == null ? new String[0] : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void fail(HttpExchange exchange, int status, int code, String text) throws IOException {
        // The error body has the shape of a response_status: overall status code 4000 and one
        // failed message carrying the specific code and text.
        JSONObject message = new JSONObject().put("status_code", code).put("type", "failed").put("message", text);
        send(exchange, status, new JSONObject().put("response_status", new JSONObject().put("status_code", 4000).put("status", "failed").put("messages", new JSONArray().put(message))));
    }

    private static void send(HttpExchange exchange, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // The content length is the byte count after UTF-8 encoding, not the character count.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
