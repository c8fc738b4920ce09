/*
 * Base for the connector's response objects: an optional error code, an optional message and the
 * raw response text. Subclasses pass the code and message up through the constructors. Callers
 * check the outcome with hasError and sessionError.
 */
package com.syvoto.time4eid.t4mconnector.models;

import com.syvoto.time4eid.t4mconnector.constants.T4eIDErrors;

public class T4MResponse {

    /**
     * Set to the empty string by every constructor, so getResponse returns "" rather than null
     * until setResponse is called.
     */
    private String response = "";
    private Integer errorCode = null;
    private String  errorMessage = null;

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getResponse() {

        return response;
    }

    public boolean hasError()  {
        // Null and 0 both mean success: code 0 gives false, while code 5 gives true.
        return ((errorCode != null) && (errorCode != 0));
    }

    public boolean sessionError()  {
        // True only for the three session or data error constants from T4eIDErrors; a null code
        // gives false.
        return ((errorCode != null)
                && ((errorCode == T4eIDErrors.SESSION_EXPIRED) || (errorCode == T4eIDErrors.SESSION_INVALID)
                        || (errorCode == T4eIDErrors.INVALID_DATA)));
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public T4MResponse(Integer errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.response = "";
    }

    public T4MResponse(Integer errorCode) {
        this.errorCode = errorCode;
        this.response = "";
    }

    public T4MResponse() {
        response = "";
    }
}
