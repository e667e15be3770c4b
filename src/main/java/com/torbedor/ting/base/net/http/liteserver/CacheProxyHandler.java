/*
 * Turns a request URI into a remote URL by stripping protocolPrefix, gets the bytes through
 * FlexDownloadCache's synchronous call, and writes the answer with
 * PkgImageResourceHandler.writeResponse. The content type is chosen by guessContentType: first a
 * sniff of the body, then the URL's extension, and finally application/octet-stream.
 */
package com.torbedor.ting.base.net.http.liteserver;

import com.torbedor.ting.base.Action;
import com.torbedor.ting.base.cache.FlexDownloadCache;
import com.torbedor.ting.base.log.LogRoot;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Local proxy for remote resources (the avatar on the personal page): a URI of the form
 * protocolPrefix + <remote url> is answered with the remote resource, fetched through the
 * on-disk FlexDownloadCache, so a repeat request within the cache time is served from disk. A
 * resource that can be neither read from the cache nor downloaded gets 404 Not Found.
 */
public class CacheProxyHandler implements IResourceUriHandler {
    /**
     * The field is public, static and not final, so other code can change the prefix; isAccept and
     * handle both read its current value.
     */
    public static String protocolPrefix = "/cache_proxy/";

    @Override
    public boolean isAccept(String uri) {
        return uri.startsWith(protocolPrefix);
    }

    @Override
    public void handle(String uri, OutputStream out) {
        try {
            String remoteUrl = uri.substring(protocolPrefix.length());
            // A one-element array lets the anonymous callback hand its result out, because
            // captured locals must be effectively final.
            final byte[][] fetched = new byte[1][];
            // The sync form runs on this connection's thread, so the body is known before the
            // response starts.
            FlexDownloadCache.Instance.useCacheOrDownloadRawResultSync(remoteUrl, new Action<byte[]>() {
                @Override
                public void execute(byte[] raw) {
                    fetched[0] = raw;
                }
            });
            byte[] body = fetched[0];

            // An empty body is treated the same as no body and answered with 404.
            if (body == null || body.length == 0) {
                LogRoot.info("tr", "cache proxy got nothing for..." + remoteUrl);
                PkgImageResourceHandler.writeResponse(out, null, null);
                return;
            }
            PkgImageResourceHandler.writeResponse(out, body, guessContentType(remoteUrl, body));
        } catch (Exception ex) {
            // An exception thrown before writeResponse is only logged, so the client gets no
            // response bytes at all.
            LogRoot.error("tr", ex);
        }
    }

    /**
     * The body's leading bytes decide first, then the URL's file extension.
     */
    private static String guessContentType(String remoteUrl, byte[] body) {
        String type = null;
        try {
            // guessContentTypeFromStream recognizes a few leading byte patterns, mostly image
            // formats and markup, and needs mark support, which ByteArrayInputStream provides.
            type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(body));
        } catch (Exception ex) {
            LogRoot.error("tr", ex);
        }
        if (type == null) {
            // The query string is cut off first, so "a/b.png?x=1" is judged by "a/b.png".
            int end = remoteUrl.indexOf('?');
            type = URLConnection.guessContentTypeFromName(end < 0 ? remoteUrl : remoteUrl.substring(0, end));
        }
        return (type != null) ? type : "application/octet-stream";
    }
}
