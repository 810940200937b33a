/*
 * Wraps a React Native Promise so that only the first resolve or reject reaches it. Every method
 * goes through claim, and any later call is dropped and recorded to Crashlytics as a repeated
 * call. This lets code with several completion paths settle one promise without settling it twice.
 */
package org.cydera.mustar.util;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class OncePromise implements Promise {
	private final Promise delegate;
	/**
	 * Never reset, so a wrapper can be settled just once in its life.
	 */
	private boolean called = false;

	public OncePromise(Promise delegate) {
		this.delegate = delegate;
	}

	private boolean claim() {
		if (called) {
			// The exception is created only to be logged; nothing is thrown to the caller.
			FirebaseCrashlytics.getInstance().recordException(new RuntimeException("Repeated call of Promise"));
			return false;
		}

		called = true;
		return true;
	}

	@Override
	public void reject(String code, String message) {
		if (claim())
			delegate.reject(code, message);
	}

	@Override
	public void resolve(Object value) {
		if (claim())
			delegate.resolve(value);
	}

	@Override
	public void reject(String code, Throwable throwable) {
		if (claim())
			delegate.reject(code, throwable);
	}

	@Override
	public void reject(String code, String message, Throwable throwable) {
		if (claim())
			delegate.reject(code, message, throwable);
	}

	@Deprecated
	@Override
	public void reject(String message) {
		if (claim())
			delegate.reject(message);
	}

	@Override
	public void reject(Throwable throwable) {
		if (claim())
			delegate.reject(throwable);
	}

	@Override
	public void reject(Throwable throwable, WritableMap writableMap) {
		if (claim())
			delegate.reject(throwable, writableMap);
	}

	@Override
	public void reject(String code, WritableMap writableMap) {
		if (claim())
			delegate.reject(code, writableMap);
	}

	@Override
	public void reject(String code, Throwable throwable, WritableMap writableMap) {
		if (claim())
			delegate.reject(code, throwable, writableMap);
	}

	@Override
	public void reject(String code, String message, WritableMap writableMap) {
		if (claim())
			delegate.reject(code, message, writableMap);
	}

	@Override
	public void reject(String code, String message, Throwable throwable, WritableMap writableMap) {
		if (claim())
			delegate.reject(code, message, throwable, writableMap);
	}
}
