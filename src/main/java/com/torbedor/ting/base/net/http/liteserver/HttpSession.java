/*
 * Declares an empty class with no fields or methods.
 */
package com.torbedor.ting.base.net.http.liteserver;

public class HttpSession {
}
