/*
 * One-shot result holder: a waiting thread blocks on a latch of count one until another thread
 * calls setResult, and the latch also makes the stored result visible to it.
 */
package com.torbedor.componments.base;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class IAsyncResult<T> {
	
	private T result;
	private CountDownLatch latch = new CountDownLatch(1);

	public T waitForResult() throws InterruptedException {
		latch.await();
		return result;
	}

	/**
	 * Returns null if the timeout, in milliseconds, passes before setResult is called.
	 */
	public T waitForResult(long timeout) throws InterruptedException {
		latch.await(timeout, TimeUnit.MILLISECONDS);
		return result;
	}
	
	public void setResult(T result) {
		this.result = result;
		latch.countDown();
	}
	
}
