package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.QEvent;

/** One API call (or a request spawned by one): what to do, on what, and where the answer goes. */
public class APIRequest {

    private static final Logger LOGGER = Logger.getLogger(APIRequest.class.getName());

    public EntityOperation operation;
    public String convenienceOperationName;
    public String convenienceOperationParam;
    public EntityOrRelationshipResponse er;
    public Long entityId;
    public Entity entity;
    public InputData inputData;
    public NavigationInfo navigationInfo;
    public String firstTokenInPath;
    public String reqPath;
    public RequestPolicy requestPolicy = new RequestPolicy();
    public AuthInfo authInfo;
    public APIResult result;
    public List<APIRequest.SubApiRequest> subRequest;
    /** Events queued for dispatch; stays null until the first event is appended. */
    public List<EntityEvent> allEvents;
    /** False: this request never opens a transaction of its own (it only joins an open one). */
    public boolean beginNewTxn = true;
    public boolean isInternalReq;

    /** True for a request that runs as part of another operation (history, recent item, cascade child). */
    private boolean partOfOperation;
    private boolean ownsTxn;
    private final Map<String, Object> transientValues = new HashMap<>();
    private final List<Object> preDBOperations = new ArrayList<>();
    private final List<QEvent> qEvents = new ArrayList<>();

    /**
     * @param subRequest true when the request is made by the program as part of another
     *                   operation (then isSubRequest() answers true)
     */
    public static APIRequest getInstance(InputData inputData, NavigationInfo navInfo, boolean subRequest, EntityOperation operation) {
        return new APIRequest().init(inputData, navInfo, subRequest, operation);
    }

    private APIRequest init(InputData input, NavigationInfo navInfo, boolean subRequest, EntityOperation oper) {
        inputData = input;
        navigationInfo = navInfo;
        partOfOperation = subRequest;
        operation = oper;
        entity = input.entity;
        entityId = input.getEntityId();
        boolean bulk = isBulkOperation();
        er = new EntityOrRelationshipResponse(bulk ? entity.getPluralName() : entity.getName(), bulk);
        return this;
    }

    /**
     * Creates a request on inputData's entity that the caller completes (operation, navigation)
     * and queues it in subRequest. The flag has the meaning of getInstance's.
     */
    public APIRequest addSubRequest(Field parentField, InputData input, boolean subRequest) {
        SubApiRequest request = new SubApiRequest();
        ((APIRequest) request).init(input, null, subRequest, null);
        request.parentField = parentField;
        if (this.subRequest == null) {
            this.subRequest = new ArrayList<>();
        }
        this.subRequest.add(request);
        return request;
    }

    public void appendEvent(EntityEvent event) {
        if (allEvents == null) {
            allEvents = new ArrayList<>();
        }
        allEvents.add(event);
    }

    public void appendBulkEvent(EntityEvent event) {
        appendEvent(event);
    }

    public void appendQEvent(QEvent event) {
        qEvents.add(event);
    }

    /** Opens a transaction owned by this request when none is open; otherwise joins the open one. */
    public void beginTxn() throws DataAccessException {
        if (beginNewTxn && !DataAccess.isInTransaction()) {
            DataAccess.beginTransaction();
            ownsTxn = true;
        }
    }

    /** Only the request that opened the transaction commits it. */
    public void commitTxn() throws DataAccessException {
        if (ownsTxn) {
            DataAccess.commitTransaction();
            ownsTxn = false;
        }
    }

    /** The owner rolls back what it has not committed; a no-op for everyone else. */
    public void endTxn() {
        if (ownsTxn) {
            ownsTxn = false;
            try {
                DataAccess.rollbackTransaction();
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "rollback failed", e);
            }
        }
    }

    public ListIterator<Object> getPreDBOperationsIterator() {
        return preDBOperations.listIterator();
    }

    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }

    public boolean isBulkOperation() {
        return inputData != null && inputData.bulk;
    }

    public boolean isSubRequest() {
        return partOfOperation;
    }

    public boolean isUserInRole(String role) {
        Set<String> roles = APIContext.getLoggedInUserRoles();
        return roles != null && roles.contains(role);
    }

    public void setResult(APIResult result) {
        this.result = result;
    }

    public static class SubApiRequest extends APIRequest {
        public Field parentField;
    }
}
