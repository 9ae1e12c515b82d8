package com.calvodex.sdpod.v3api;

import java.util.ArrayList;
import java.util.List;

import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;

/** Flags that change how a request is checked and processed. */
public class RequestPolicy {
    public boolean isImport;
    public boolean isRetrospectiveImport;
    public boolean isCascadeDelete;
    public boolean skipAuthorization;
    public boolean skipBasicValidation;
    public boolean fromClient;
    public boolean fromReport;
    private final List<APIRequestValidator.ValidationType> validations = new ArrayList<>();

    /** The validations to run on the request; empty (none) unless a caller adds some. */
    public List<APIRequestValidator.ValidationType> getValidations() {
        return validations;
    }
}
