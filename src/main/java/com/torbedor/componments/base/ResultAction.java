/*
 * Callback that maps an argument to a result of the same type.
 */
package com.torbedor.componments.base;

public interface ResultAction<T> {

	public T execute(T arg);
	
}
