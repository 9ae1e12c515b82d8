/*
 * Holds the one ApiInterface instance, created when the class loads, that every caller shares.
 */
package com.calvodex.sdpod.v3api.interfaces;

public class ApiInterfaceUtil {
    private static final ApiInterface INSTANCE = new ApiInterfaceImpl();

    public static ApiInterface getApiInterfaceImpl() {
        return INSTANCE;
    }
}
