/*
 * Extends T4Response with a raw byte payload and its content type, both set afterwards through
 * setters; the constructors only forward an error code and an optional description to the parent.
 */
package com.syvoto.time4eid.sdk.v2.models;

public class T4DataResponse extends T4Response {
    private byte[] dataBuffer;
    private String contentType;

    public T4DataResponse() {

    }

    public T4DataResponse(Integer errorCode) {
        super(errorCode);
    }

    public T4DataResponse(Integer errorCode, String description) {
        super(errorCode, description);
    }

    public byte[] getDataBuffer() {
        return dataBuffer;
    }

    public void setDataBuffer(byte[] dataBuffer) {
        this.dataBuffer = dataBuffer;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
