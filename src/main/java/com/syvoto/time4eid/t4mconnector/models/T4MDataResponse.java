/*
 * Response carrying a raw byte payload and its content type, on top of the inherited error code
 * and message. The array is stored and returned as given, so caller and response share it.
 */
package com.syvoto.time4eid.t4mconnector.models;

public class T4MDataResponse extends T4MResponse {

    private String contentType;
    private byte[] dataBuffer;

    public T4MDataResponse(Integer errorCode, String errorMessage) {
        super(errorCode, errorMessage);
    }

    public T4MDataResponse(Integer errorCode) {
        super(errorCode);
    }

    public T4MDataResponse() {
        super();
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getDataBuffer() {
        return dataBuffer;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setDataBuffer(byte[] dataBuffer) {
        this.dataBuffer = dataBuffer;
    }
}
