/*
 * Callback that consumes one argument and returns nothing.
 */
package com.torbedor.componments.base;

public interface Action<T> {

	public void execute(T arg);

}
