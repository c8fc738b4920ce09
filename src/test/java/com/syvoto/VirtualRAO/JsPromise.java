/*
 * Records how a module method settled its promise so a test thread can wait for it. Each method
 * writes value, message or error first and sets settled last, so a thread that sees settled change
 * also sees the field written before it.
 */
package com.syvoto.VirtualRAO;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.atomic.AtomicReference;

/** The promise the bridge hands a @ReactMethod: records how it settled. */
public class JsPromise implements Promise {

    /**
     * Null until settled; then "resolved", or "rejected " followed by the code or the throwable's
     * text.
     */
    public final AtomicReference<String> settled = new AtomicReference<>();
    public volatile Object value;
    public volatile String message;
    public volatile Throwable error;

    @Override
    public void resolve(Object value) {
        this.value = value;
        settled.set("resolved");
    }

    @Override
    public void reject(String code, String message) {
        this.message = message;
        settled.set("rejected " + code);
    }

    @Override
    public void reject(Throwable throwable) {
        error = throwable;
        settled.set("rejected " + throwable);
    }
}
