/*
 * Checks that the API refuses bad input on add and edit, treats search text literally, matches
 * rule conditions without regard to case and refuses unknown paths and unknown sign-in tokens.
 * Values built from System.nanoTime keep names and subjects distinct from those of earlier runs in
 * the same database.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/** Input checks, literal search text, rule conditions, unknown paths and unknown sign-in tokens. */
class RulesAndErrorsTest extends ApiTestSupport {

    @Test
    void invalidValuesAreRefusedOnAddAndEdit() throws Exception {
        String cat = addCategory("Checks " + System.nanoTime());
        // A non-numeric value for a numeric custom field is refused with 4001 naming udf_long1,
        // here on an add with no category.
        assertFailure(call("POST", "requests", json("{\"request\":{\"subject\":\"s\",\"udf_fields\":{\"udf_long1\":\"abc\"}}}")), 4001, "udf_long1");
        String id = call("POST", "requests", json("{\"request\":{\"subject\":\"s\",\"category\":{\"id\":\"" + cat + "\"}}}"))
                .json().getJSONObject("request").getString("id");
        assertFailure(call("PUT", "requests/" + id, json("{\"request\":{\"udf_fields\":{\"udf_long1\":\"x\"}}}")), 4001, "udf_long1");
    }

    @Test
    void searchTextIsLiteralAndRulesMatchWithoutCase() throws Exception {
        String tag = "R" + System.nanoTime();
        // Of these two subjects, only the first contains the text "r * d"; if "*" were a wildcard
        // the search would match both.
        call("POST", "requests", json("{\"request\":{\"subject\":\"Star * deal " + tag + "\"}}"));
        call("POST", "requests", json("{\"request\":{\"subject\":\"Starship deal " + tag + "\"}}"));
        JSONArray literal = call("GET", "requests", json("{\"list_info\":{\"search_fields\":{\"subject\":\"r * d\"}}}")).json().getJSONArray("requests");
        assertEquals(1, literal.length());
        // The tag starts with "R" followed by digits, so lower-casing it changes only that letter,
        // and "STARS" matches "Starship" only in another case; one hit thus shows both conditions
        // ignore case and are joined by AND.
        String rule = "{\"list_info\":{\"search_criteria\":[{\"field\":\"subject\",\"condition\":\"ends with\",\"value\":\"" + tag.toLowerCase() + "\"},"
                + "{\"field\":\"subject\",\"condition\":\"starts with\",\"value\":\"STARS\",\"logical_operator\":\"AND\"}]}}";
        assertEquals(1, call("GET", "requests", json(rule)).json().getJSONArray("requests").length());
        // An unknown condition name is refused with 400.
        Answer bad = call("GET", "requests", json("{\"list_info\":{\"search_criteria\":[{\"field\":\"subject\",\"condition\":\"bogus\",\"value\":\"x\"}]}}"));
        assertEquals(400, bad.status());
    }

    @Test
    void unknownPathsAndTokensAreRefused() throws Exception {
        assertEquals(404, call("GET", "nosuch", null).status());
        assertFailure(call("GET", "categories", null, "nobody"), 4002, null);
    }
}
