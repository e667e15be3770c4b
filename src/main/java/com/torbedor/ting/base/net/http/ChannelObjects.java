/*
 * Holds the HttpGet and the response stream of the request currently being read, so a download
 * events handler can reach them; HttpConnProxy sets one per attempt and clears it afterwards.
 */
package com.torbedor.ting.base.net.http;

import java.io.InputStream;

import org.apache.http.client.methods.HttpGet;

/**
 * 网络通道相关对象<p>
 */
public class ChannelObjects {
	
	private HttpGet currentGet;
	private InputStream currentIs;
	
	public ChannelObjects(HttpGet currentGet, InputStream currentIs) {
		this.currentGet = currentGet;
		this.currentIs = currentIs;
	}

	public HttpGet getCurrentGet() {
		return currentGet;
	}

	public void setCurrentGet(HttpGet currentGet) {
		this.currentGet = currentGet;
	}

	public InputStream getCurrentIs() {
		return currentIs;
	}

	public void setCurrentIs(InputStream currentIs) {
		this.currentIs = currentIs;
	}
}
