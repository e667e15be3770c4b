/*
 * Has one request method that takes an HttpContext and does nothing.
 */
package com.torbedor.ting.base.net.http.liteserver;

public class RequestBaseHandler {

    public void request(HttpContext context) {
    }
}
