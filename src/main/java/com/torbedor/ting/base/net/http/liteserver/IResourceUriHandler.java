/*
 * Server plug-in: isAccept filters request paths, handle writes the response.
 */
package com.torbedor.ting.base.net.http.liteserver;

import java.io.OutputStream;

public interface IResourceUriHandler {
    boolean isAccept(String uri);

    void handle(String uri, OutputStream out);
}
