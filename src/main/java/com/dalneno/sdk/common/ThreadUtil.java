/*
 * Holds two lazily created static executors: one runs tasks one at a time in submission order, the
 * other runs them concurrently on a cached pool. Both methods are synchronized, so each pool is
 * created only once.
 */
package com.dalneno.sdk.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池
 * 
 * 
 */
public class ThreadUtil {
	private static ExecutorService otherExecutorService;/*其他线程池，单例*/
	private static ExecutorService moreExecutorService;/*多线程池*/
	
	/**
	 * 统一公共线程池
	 * 
	 * @param command
	 */
	public static synchronized void executeOnSingleThreadPool(
			Runnable command) {
		// Any failure while creating the pool or submitting is printed and swallowed, so the
		// caller gets no signal.
		try {
			if (otherExecutorService == null) {
				try {
					otherExecutorService = Executors.newFixedThreadPool(1);
				} catch (Exception e) {
					e.printStackTrace();
					otherExecutorService = Executors.newCachedThreadPool();
				}
			}
			otherExecutorService.execute(command);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static synchronized void executeMore(
			Runnable command) {
		if (moreExecutorService == null) {
			moreExecutorService = Executors.newCachedThreadPool();
		}
		moreExecutorService.execute(command);
	}
}
