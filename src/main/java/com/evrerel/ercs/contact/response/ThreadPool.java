/*
 * Runs response parsing on a shared fixed-size pool sized to the processor count, away from the
 * HTTP callback thread.
 */
package com.evrerel.ercs.contact.response;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 接收通讯录数据时.
 */
public final class ThreadPool {
	private static final  ExecutorService pool = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
	
	public static void runThread(Runnable r) {
		pool.execute(r);
	}
}
