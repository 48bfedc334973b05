/*
 * Checks ThreadUtil's two executors: the single pool must run tasks one at a time in submission
 * order, and executeMore must run tasks at the same time.
 */
package com.dalneno.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadUtilTest {

	@Test
	public void singleThreadPoolRunsTasksOneAtATimeInOrder() throws Exception {
		List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
		AtomicInteger running = new AtomicInteger();
		AtomicInteger most = new AtomicInteger();
		CountDownLatch done = new CountDownLatch(4);
		for (int i = 0; i < 4; i++) {
			final int index = i;
			ThreadUtil.executeOnSingleThreadPool(() -> {
				// Keeps the highest number of tasks running at once; the 20 ms sleep widens the
				// window in which an overlap would be seen.
				most.accumulateAndGet(running.incrementAndGet(), Math::max);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
				order.add(index);
				running.decrementAndGet();
				done.countDown();
			});
		}
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(Arrays.asList(0, 1, 2, 3), order);
		// A peak of 1 proves that no two tasks ever overlapped.
		assertEquals(1, most.get());
	}

	@Test
	public void morePoolRunsTasksSideBySide() throws Exception {
		// The barrier trips only when both tasks wait on it at once. On one thread the first task
		// would time out, the exception would be printed, and met would never reach zero.
		CyclicBarrier together = new CyclicBarrier(2);
		CountDownLatch met = new CountDownLatch(2);
		for (int i = 0; i < 2; i++) {
			ThreadUtil.executeMore(() -> {
				try {
					together.await(5, TimeUnit.SECONDS);// 两个任务同时运行才能通过
					met.countDown();
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		}
		assertTrue(met.await(5, TimeUnit.SECONDS));
	}
}
