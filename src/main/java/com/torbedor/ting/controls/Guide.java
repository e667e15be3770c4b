/*
 * Marker interface with no methods; implementing it only tags a type.
 */
package com.torbedor.ting.controls;

public interface Guide {

}
