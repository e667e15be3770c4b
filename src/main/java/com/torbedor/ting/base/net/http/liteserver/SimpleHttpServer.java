/*
 * Serves HTTP on the loopback address: startAsync runs an accept loop on its own thread, each
 * accepted connection goes to a cached thread pool, and onAcceptRemotePeer reads the request line,
 * skips the headers and lets each registered IResourceUriHandler whose isAccept matches write into
 * the socket. The port is read once, when the loop binds, so a config call after that does not
 * move the listening socket. stop clears the enable flag, closes the listening socket and blocks
 * until the accept loop has ended.
 */
package com.torbedor.ting.base.net.http.liteserver;

import com.torbedor.ting.base.log.LogRoot;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SimpleHttpServer {
    private ExecutorService threadPool;
    /**
     * Checked only before each accept, so a thread already blocked in accept notices a false value
     * only after the socket is closed.
     */
    private boolean isEnable;
    /**
     * Iterated by pool threads without locking while registration adds to it from the caller's
     * thread.
     */
    private List<IResourceUriHandler> resourceUriHandlers;
    private WebServerConfiguration config;
    private ServerSocket socket;
    private Object closingWaiter = new Object();

    public SimpleHttpServer(WebServerConfiguration config) {
        this.threadPool = Executors.newCachedThreadPool();
        this.config = config;
        resourceUriHandlers = new ArrayList<IResourceUriHandler>();
    }

    public void config(WebServerConfiguration config) {
        this.config = config;
    }

    public void registerResourceUriHandler(IResourceUriHandler resourceUriHandler) {
        resourceUriHandlers.add(resourceUriHandler);
    }


    public void startAsync() {
        isEnable = true;
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The accept loop holds closingWaiter for its whole run so that stop can only
                // enter after the loop ends.
                synchronized (closingWaiter) {
                    SimpleHttpServer.this.doProcSync();
                }
            }
        }).start();
    }

    protected void doProcSync() {
        try {
            // Binding to the loopback address means only processes on the same device can connect.
            InetSocketAddress listenAddr = new InetSocketAddress(InetAddress.getLoopbackAddress(), config.getPort());
            socket = new ServerSocket();
            socket.bind(listenAddr);

            Socket remotePeer;
            // The loop ends either when isEnable is false before the next accept or when stop
            // closes the socket and accept throws into the catch below.
            while (isEnable && (remotePeer = socket.accept()) != null) {

                final Socket rpeer = remotePeer;
                threadPool.submit(new Runnable() {

                    @Override
                    public void run() {
                        SimpleHttpServer.this.onAcceptRemotePeer(rpeer);
                    }
                });
            }

        } catch (Exception ex) {
            LogRoot.error("tr", ex);
        } finally {
            // This thread still owns the monitor here because the caller's synchronized block
            // encloses this call.
            closingWaiter.notifyAll();
        }
    }

    private void onAcceptRemotePeer(Socket peer) {
        try {
            InputStream nis = peer.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(nis));
            String buf;
            if ((buf = reader.readLine()) == null) {
                LogRoot.debug("tr", "parse http channel first line is null!");
                return;
            }

            LogRoot.info("tr", "parse http channel first line..."
                    + buf);

            // The second space-separated token of the request line is the path, e.g. GET
            // /icon_image/a.b HTTP/1.1 gives /icon_image/a.b; a line without a space throws, is
            // logged and the peer is closed.
            String resourceUri = buf.split(" ")[1];
            // skip the request headers up to the blank line
            do {
                // readLine strips the line ending, so the blank line before any body has length 0
                // and ends the loop, as does end of stream.
                buf = reader.readLine();
            } while (buf != null && buf.length() >= 2);

            // doRequest
            LogRoot.error("tr", "inbuild server-lite got the request:" + resourceUri);

            // Every matching handler runs in registration order, so two matches would both write
            // into the same response stream.
            for (Iterator<IResourceUriHandler> iterator = this.resourceUriHandlers.iterator(); iterator.hasNext(); ) {
                IResourceUriHandler resourceUriHandler = iterator.next();
                if (resourceUriHandler.isAccept(resourceUri)) {
                    resourceUriHandler.handle(resourceUri, peer.getOutputStream());
                }
            }
        } catch (Exception ex) {
            LogRoot.error("tr", ex);
        } finally {
            try {
                // Each connection serves one request and is closed here even when parsing or a
                // handler fails.
                peer.close();
            } catch (IOException e) {
                LogRoot.error("tr", e);
            }
        }
    }

    /**
     * Pool threads still handling connections are not waited for; only the accept loop is.
     */
    public void stop() throws Exception {
        this.isEnable = false;
        // Closing the socket makes the blocked accept throw; the accept thread then leaves its
        // loop and releases closingWaiter, which stop waits for by taking it.
        if (socket != null) {
            socket.close();
        }
        synchronized (closingWaiter) {
        }
    }
}
