/*
 * Builds ETag values by hashing text with SHA-1 and wrapping the lowercase hex digest in double
 * quotes. Both overloads go through hash, so the same input text always gives the same tag.
 */
package com.calvodex.sdpod.v3api.etag;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONObject;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/** ETags: a quoted SHA-1 hex of the JSON text (and of the other arguments, when given). */
public class ETagStore {

    public static String getETag(JSONObject json) throws NoSuchAlgorithmException {
        return hash(String.valueOf(json));
    }

    public static String getETag(JSONObject json, String entityName, Object key, String operationName, NavigationInfo navInfo, List<String> tables) throws NoSuchAlgorithmException {
        // Without navigation info this part is empty, so the joined text still has six parts; with
        // it, the part reads parentName/parentId/refFieldName. A null argument becomes the text
        // null, and the list becomes text such as [a, b].
        String nav = navInfo == null ? "" : navInfo.getParentEntity().getName() + "/" + navInfo.getParentId() + "/" + navInfo.getRefField().getName();
        return hash(json + "|" + entityName + "|" + key + "|" + operationName + "|" + nav + "|" + tables);
    }

    private static String hash(String text) throws NoSuchAlgorithmException {
        // SHA-1 gives 20 bytes, so the tag is 40 hex digits plus two quotes, 42 characters in all.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        return "\"" + HexFormat.of().formatHex(digest) + "\"";
    }
}
