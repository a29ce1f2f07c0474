/*
 * Represents a failed backend call as an IOException whose details sit in fields filled by setters
 * or constructors. The status code depends on the constructor: 400 from the no-argument one, -1
 * from the two taking a response string, and the HTTP code from the one taking a Response. Message
 * text comes only from the message field. A non-empty name takes over the localized message and
 * starts toString.
 */
package com.peldafen.passenger.data.models;

import com.peldafen.passenger.base.Application;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Response;

public class APIError extends IOException {
    public static final String LOGIN_FAILED = "LOGIN_FAILED";
    private String code;
    private HashMap<String, Object> details;
    private String name;
    private String message;
    private String stack;
    private String nextPossibility;
    private Integer status;
    private Integer statusCode;
    private String responseString;
    private Response response;

    public APIError() {
        statusCode = 400;
    }

    public String getCode() {
        return code;
    }

    public HashMap<String, Object> getDetails() {
        return details;
    }

    @Override
    public String getLocalizedMessage() {
        if (name != null && name.length() > 0) {
            return name;
        }
        return super.getLocalizedMessage();
    }

    @Override
    public String getMessage() {
        // Returns only the field set through setMessage. Text given to the superclass constructors
        // is not returned here, so this is null unless setMessage ran.
        return message;
    }

    public String getName() {
        return name;
    }

    public String getNextPossibility() {
        return nextPossibility;
    }

    public String getStack() {
        return stack;
    }

    @Override
    public StackTraceElement[] getStackTrace() {
        // Prefers the trace of the wrapped cause when there is one, and otherwise uses this
        // exception's own trace.
        if (getCause() != null && getCause().getStackTrace() != null) {
            return getCause().getStackTrace();
        } else {
            return super.getStackTrace();
        }
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getStatusCode() {
        return statusCode;
    }

    public boolean hasCode(String passedCode) {
        // Compares ignoring case; a null argument or a null stored code both give false.
        return passedCode != null && passedCode.equalsIgnoreCase(code);
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDetails(HashMap<String, Object> details) {
        this.details = details;
    }

    public void setMessage(String message) {
        // Any message about a failed connection is swapped for the app's failed_to_connect string,
        // which Application looks up by name.
        if (message != null && message.contains("Failed to connect to")) {
            this.message = Application.getSharedInstance().getString("failed_to_connect");
        } else {
            this.message = message;
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNextPossibility(String nextPossibility) {
        this.nextPossibility = nextPossibility;
    }

    public void setStack(String stack) {
        this.stack = stack;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStatusCode(Integer statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public String toString() {
        if (name != null && name.length() > 0) {
            // Name and message are joined with no separator, so name "X" and message "Y" give
            // "XY". The fallback goes through getLocalizedMessage, which reaches the message
            // field.
            return name + message;
        }
        return super.toString();
    }

    public APIError(String responseString, Response response) {
        super(responseString);
        this.responseString = responseString;
        statusCode = -1;
    }

    public APIError(String responseString, IOException e) {
        super(responseString, e);
        this.responseString = responseString;
        statusCode = -1;
    }

    public APIError(Response response) {
        this.response = response;
        // The response must be non-null, since its code is read at once.
        statusCode = response.code();
    }

}
