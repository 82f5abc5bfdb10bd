/*
 * Tests VStandardWorkerPool by holding its workers on a gate latch so a backlog builds, then
 * checking growth to the upper bound, handling of each work exactly once, and shrinking when idle;
 * a second pool with lower bound 0 gets works one at a time.
 */
package v.common.unit.worker;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.jupiter.api.Test;

class VStandardWorkerPoolTest {

	/**
	 * Bounds each wait to 20 seconds so a stuck pool fails the test instead of hanging it; the
	 * interrupt is rethrown unchecked because the handler methods declare no checked exceptions.
	 */
	static void await(CountDownLatch latch) {
		try {
			assertTrue(latch.await(20, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static VWorkHandler<CountDownLatch> countDown() {
		return new VWorkHandler<CountDownLatch>() {
			@Override
			public void executeWork(CountDownLatch work) {
				work.countDown();
			}

			@Override
			public void cause(CountDownLatch work, Throwable t) {
			}
		};
	}

	@Test
	void growsWithTheBacklogShrinksWhenIdleAndHandlesEveryWorkOnce() throws Exception {
		int n = 100;
		CountDownLatch gate = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(n);
		AtomicIntegerArray handled = new AtomicIntegerArray(n);
		VStandardWorkerPool<Integer> pool = new VStandardWorkerPool<>(new VWorkHandler<Integer>() {
			@Override
			public void executeWork(Integer work) {
				await(gate);
				handled.incrementAndGet(work);
				done.countDown();
			}

			@Override
			public void cause(Integer work, Throwable t) {
			}
		}, 1, 3, 100);
		for (int i = 0; i < n; i++) {
			pool.execute(i);
		}
		// All 100 works are queued while the first ones block on the gate, so the pool is expected
		// to have reached the 3 given as its upper bound.
		assertEquals(3, pool.workerSize());
		gate.countDown();
		await(done);
		for (int i = 0; i < n; i++) {
			assertEquals(1, handled.get(i), "work " + i);
		}
		// Polls for up to 20 seconds instead of asserting at once, giving idle workers time to
		// leave before the size is compared with the lower bound of 1.
		for (long end = System.currentTimeMillis() + 20000; pool.workerSize() > 1 && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		assertEquals(1, pool.workerSize());
		pool.destoryNow();
	}

	@Test
	void theLastWorkerDoesNotRetireWhileAWorkWaits() throws Exception {
		VStandardWorkerPool<CountDownLatch> pool = new VStandardWorkerPool<>(countDown(), 0, 1, 100);
		for (int i = 0; i < 60; i++) {
			CountDownLatch done = new CountDownLatch(1);
			pool.execute(done);
			assertTrue(done.await(20, TimeUnit.SECONDS), "work " + i + " stayed queued");
			// Gaps of 95 to 124 ms (i % 30 runs 0 to 29) fall just below and just above the pool's
			// last argument of 100, and each work must still be picked up within 20 seconds.
			Thread.sleep(95 + i % 30);
		}
		pool.destoryNow();
	}
}
