/*
 * Callback that takes a value of type T and returns one.
 */
package com.torbedor.ting.base;

public interface ResultAction<T> {

	T execute(T param);
}
