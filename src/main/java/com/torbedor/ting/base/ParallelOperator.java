/*
 * Runs work on a shared static executor chosen by optParallel, or on a one-thread pool created on
 * first use if none was chosen. Each submitted Runnable is wrapped so that its exceptions are
 * logged instead of escaping. The result-returning overload passes the action's value to an
 * IAsyncResult waiter. internalRun is a separate endless loop that takes tasks from a bounded FIFO
 * queue and runs them on the calling thread.
 */
package com.torbedor.ting.base;

import com.torbedor.componments.base.IAsyncResult;
import com.torbedor.ting.base.log.LogRoot;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 操作执行者, 用于设置操作的并行策略, 该类[不]是线程安全的.<br>
 * 该类内部新起后台线程，异步运行操作.
 * */
public class ParallelOperator {

	/**全局通用的操作执行者, 未设置时默认单线程*/
	private static ExecutorService esPool;
	
	public static class Opt
	{
		/** 按需新建 */
		public static final int CachedThreadPool = 1;
		/** 固定2个线程 */
		public static final int Fixed_AutoOptimized = 2;
		/** 1个线程 */
		public static final int SingleThread = 3;
	}

	public static void initOnce(){}
	
	/**
	 * Any value other than the three Opt constants leaves esPool unchanged.
	 */
	public static void optParallel(int opt)
	{
		switch(opt)
		{
		case Opt.CachedThreadPool:
			esPool = Executors.newCachedThreadPool();
			return;
			
		case Opt.Fixed_AutoOptimized:
			esPool = Executors.newFixedThreadPool(2);
			return;
			
		case Opt.SingleThread:
			esPool = Executors.newFixedThreadPool(1);
			return;
		}
	}
	
	public static Future<?> doAsync(final Runnable task) {
		
		// Without an earlier optParallel call, tasks run one at a time in submit order.
		if (esPool == null)
			optParallel(Opt.SingleThread);
		
		return esPool.submit(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
					
				} catch (Exception ex) {
					LogRoot.error("tr", ex);
				}
			}
		});
	}
	

	
	
	//执行队列（先入先出）
	private static ArrayBlockingQueue<Runnable> tasks = new ArrayBlockingQueue<Runnable>(1000);
	
	protected static void internalRun(){
		while (true) {
			
			try {
				// A 60-second timeout yields null, so the loop just polls again.
				Runnable t = tasks.poll(60, TimeUnit.SECONDS);
				if (t != null) {

					t.run();
				}
			} catch (Exception ex) {
				LogRoot.error("tr", ex);
				
			} catch (OutOfMemoryError err) {
				err.printStackTrace();
			}
		}
	}

	
	
	public static <X> IAsyncResult<X> doAsync(final com.torbedor.componments.base.ResultAction<X> action) {
		
		final IAsyncResult<X> waiter = new IAsyncResult<X>();
		doAsync(new Runnable(){
			
			@Override
			public void run() {
				X res = null;
				try {
					// The action always receives null. If it throws, the finally still sets null
					// on the waiter, and the wrapping doAsync logs the exception.
					res = action.execute(null);
				} finally {
					waiter.setResult(res);
				}
			}});
		
		return waiter;
	}
}
