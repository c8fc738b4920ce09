package com.syvoto.time4eid.sdk.v2.models;

import com.syvoto.time4eid.sdk.v2.constants.T4Error;

/**
 * Callback response model returned by API calls
 */

public class T4Response {

    // the errorCode of the response
    private Integer errorCode = 0;

    // the errorMessage of the response
    private String errorMessage;

    // the response of the API call
    private String response = "";

    /**
     * Check if an error is occurred or not
     * @return true if an error is occurred, false otherwise
     */
    public boolean hasError() {
        // A null code counts as no error, as does the default 0. Any other value, negative ones
        // included, is an error.
        return errorCode != null && errorCode != 0;
    }

    /**
     * Check if a session error is occurred
     * @return true if a session error is occurred, false otherwise
     */
    public boolean sessionError() {
        // Codes 515, 516 and 517 mark a session error. Each is non-zero, so hasError is also true
        // for them.
        return errorCode != null && (errorCode == T4Error.SESSION_EXPIRED
                        || errorCode == T4Error.SESSION_INVALID
                        || errorCode == T4Error.INVALID_DATA);
    }

    /**
     * get the error code
     * @return the error code if exists, {@code null} otherwise
     */
    public Integer getErrorCode() {
        return errorCode;
    }

    /**
     * set the error code
     * @param errorCode the error code
     */
    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }


    /**
     * get the error message
     * @return the error message if exists, {@code null} otherwise
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * set the error message
     * @param errorMessage the error message
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * get the response message
     * @return the response message
     */
    public String getResponse() {
        // Defaults to an empty string, not null, when never set.
        return response;
    }

    /**
     * set the response
     * @param response the response
     */
    public void setResponse(String response) {
        this.response = response;
    }

    /**
     * model constructor
     */
    public T4Response() { }

    /**
     * model constructor
     * @param errorCode the error code to set
     */
    public T4Response(Integer errorCode) {
        // Passing null here gives a response that hasError reports as successful.
        this.errorCode = errorCode;
    }

    /**
     * model constructor
     * @param errorCode the error code to set
     * @param errorMessage the message to set
     */
    public T4Response(Integer errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

}
