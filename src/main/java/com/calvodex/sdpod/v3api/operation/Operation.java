package com.calvodex.sdpod.v3api.operation;

import java.util.Set;

/** Link paths of entity operations. */
public class Operation {

    private static final Set<String> ON_PATH = Set.of("add", "get", "get_list", "edit", "delete");

    /** The CRUD operations act on the path itself; any other operation is a path segment after it. */
    public static String getPathForOpertion(String path, String operation) {
        return ON_PATH.contains(operation) ? path : path + "/" + operation;
    }
}
