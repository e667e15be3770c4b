/*
 * A one-method callback that consumes a value of type T.
 */
package com.torbedor.ting.base;

public interface Action<T> {
    void execute(T value);
}
