package com.torbedor.ting.base.net.http.liteserver;

/**
 * Request context passed to RequestBaseHandler.request; it has no members.
 */
public class HttpContext {
}
