/*
 * Answers a request for a packaged image: it loads the named drawable as a Bitmap, re-encodes it
 * as PNG in memory and writes a complete HTTP/1.1 response straight to the output stream.
 * writeResponse is the response writer shared with CacheProxyHandler, and it turns a null or empty
 * body into a 404 that has no content type.
 */
package com.torbedor.ting.base.net.http.liteserver;

import android.graphics.Bitmap;

import com.torbedor.ting.base.AppModule;
import com.torbedor.ting.base.ResourceUtil;
import com.torbedor.ting.base.log.LogRoot;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Serves a drawable packaged with the app, as PNG, for URIs of the form /pkg_images/<drawable
 * name>, e.g. /pkg_images/default_avatar. An unknown name gets 404 Not Found.
 */
public class PkgImageResourceHandler implements IResourceUriHandler {
    private static String pkgImagePrefix = "/pkg_images/";

    @Override
    public boolean isAccept(String uri) {
        return uri.startsWith(pkgImagePrefix);
    }

    @Override
    public void handle(String uri, OutputStream out) {
        try {
            // Everything after the prefix is taken as the name, with no decoding or trimming.
            String drawableName = uri.substring(pkgImagePrefix.length());
            // The application context stays valid while the server runs, whatever activity is
            // current.
            Bitmap image = ResourceUtil.getBitmapInResource(AppModule.getAppContext(), drawableName);

            if (image == null) {
                writeResponse(out, null, null);
                return;
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The quality value 100 has no effect for PNG, which is lossless.
            image.compress(Bitmap.CompressFormat.PNG, 100, bos);
            writeResponse(out, bos.toByteArray(), "image/png");
        } catch (Exception ex) {
            LogRoot.error("tr", ex);
        }
    }

    /**
     * Writes the raw response: 200 with the body and its type, or 404 Not Found when there is no
     * body. Also used by CacheProxyHandler.
     */
    static void writeResponse(OutputStream out, byte[] body, String contentType) {
        // The PrintStream is flushed but never closed, so the caller keeps ownership of out;
        // PrintStream also swallows write errors, so a dropped connection throws nothing here.
        PrintStream printer = new PrintStream(out);
        if (body == null || body.length == 0) {
            printer.print("HTTP/1.1 404 Not Found\r\n");
            printer.print("Connection:close\r\n");
            printer.print("Content-Length:0\r\n");
            printer.print("Server:RDC_Farmer\r\n");
            printer.print("\r\n");
            printer.flush();
            return;
        }

        printer.print("HTTP/1.1 200 OK\r\n");
        printer.print("Accept-Ranges:bytes\r\n");
        printer.print("Connection:close\r\n");
        // Content-Length is the body's byte count; together with Connection:close it tells the
        // client exactly where the response ends.
        printer.print("Content-Length:" + body.length + "\r\n");
        printer.print("Content-Type:" + contentType + "\r\n");
        printer.print("Server:RDC_Farmer\r\n");
        printer.print("\r\n");

        // The body is written as raw bytes, not printed as text, so binary image data passes
        // through unchanged.
        printer.write(body, 0, body.length);
        printer.flush();
    }
}
