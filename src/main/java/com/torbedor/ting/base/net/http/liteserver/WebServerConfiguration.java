/*
 * Bare holder of the port; there is no range check, so 0 or a negative value is kept unchanged.
 */
package com.torbedor.ting.base.net.http.liteserver;

/**
 * Settings of a SimpleHttpServer: the loopback port it listens on.
 */
public class WebServerConfiguration {
    private int port;

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
