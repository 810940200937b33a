/*
 * Stands in for a React Native Promise in tests. Every reject overload funnels into the
 * four-argument one, and callers poll settled, or use wait and notify on the instance, before
 * reading the fields.
 */
package org.cydera.mustar;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

/**
 * Plays JavaScript's side of a promise: keeps what it was settled with, as JavaScript would see it.
 * settled is volatile and written last, so a thread that sees it also sees the rest.
 */
public class TestPromise implements Promise {
    public volatile boolean settled;
    /**
     * Set only by resolve; code, message and error are set only by reject.
     */
    public Object value;
    public String code;
    public String message;
    public Throwable error;

    @Override
    public synchronized void resolve(Object value) {
        // A WritableMap is stored as its HashMap so tests compare plain Java maps; any other value
        // is kept as it is.
        this.value = value instanceof WritableMap ? ((WritableMap) value).toHashMap() : value;
        settled = true;
        // Wakes any thread waiting on this object's monitor.
        notifyAll();
    }

    @Override
    public synchronized void reject(String code, String message, Throwable throwable, WritableMap userInfo) {
        this.code = code;
        this.message = message;
        this.error = throwable;
        settled = true;
        notifyAll();
    }

    @Override public void reject(String code, String message) { reject(code, message, null, null); }
    @Override public void reject(String code, Throwable throwable) { reject(code, null, throwable, null); }
    @Override public void reject(String code, String message, Throwable throwable) { reject(code, message, throwable, null); }
    /**
     * code stays null and message is the throwable's own message, which may be null; rejected()
     * still holds through error.
     */
    @Override public void reject(Throwable throwable) { reject(null, throwable.getMessage(), throwable, null); }
    @Override public void reject(Throwable throwable, WritableMap userInfo) { reject(null, throwable.getMessage(), throwable, userInfo); }
    @Override public void reject(String code, WritableMap userInfo) { reject(code, null, null, userInfo); }
    @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { reject(code, null, throwable, userInfo); }
    @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message, null, userInfo); }
    @Override public void reject(String message) { reject(null, message, null, null); }

    /**
     * A reject whose code, message and error are all null counts as not rejected, just like
     * resolve.
     */
    public boolean rejected() {
        return settled && (code != null || message != null || error != null);
    }
}
