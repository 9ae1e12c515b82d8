package com.calvodex.sdpod.v3api;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Per-thread context: the stack of requests being handled (a nested handleAPICall puts its request
 * on top and restores the outer one when it is removed) and the signed-in user of the HTTP call.
 */
public class APIContext {

    private static final ThreadLocal<Deque<APIRequest>> REQUESTS = ThreadLocal.withInitial(ArrayDeque::new);
    private static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();
    private static final ThreadLocal<Set<String>> USER_ROLES = new ThreadLocal<>();

    public static void setAPIrequest(APIRequest request) {
        REQUESTS.get().push(request);
    }

    public static void removeAPIRequest() {
        REQUESTS.get().poll();
    }

    public static APIRequest getAPIRequest() {
        return REQUESTS.get().peek();
    }

    public static NavigationInfo getNavigationInfo() {
        APIRequest request = getAPIRequest();
        return request == null ? null : request.navigationInfo;
    }

    public static void setLoggedInUser(Long userId, Set<String> roles) {
        USER_ID.set(userId);
        USER_ROLES.set(roles);
    }

    public static Long getLoggedInUserId() {
        return USER_ID.get();
    }

    public static Set<String> getLoggedInUserRoles() {
        return USER_ROLES.get();
    }
}
