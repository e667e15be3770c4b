/*
 * Plain holder with no synchronization: one thread fills it and the caller reads it afterwards.
 */
package com.torbedor.ting.base;

/**
 * Outcome of a remote call: a result, an error, or both (HttpConnProxy keeps a non-"OK" body as
 * the result next to the error). hasCompleted tells whether a result was set.
 */
public class RemoteResult<T> {
	private T result;
	private boolean completed;
	private Exception error;

	public void setResult(T result) {
		this.result = result;
		// A null result still counts as completed, so hasCompleted, not a null check, tells
		// whether setResult ran.
		this.completed = true;
	}

	public T getResult() {
		return result;
	}

	public boolean hasCompleted() {
		return completed;
	}

	public void setError(Exception error) {
		this.error = error;
	}

	public boolean hasError() {
		// Only the presence of an error can be read; the class has no getter for the exception.
		return error != null;
	}
}
