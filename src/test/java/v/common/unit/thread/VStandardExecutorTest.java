/*
 * Checks that VStandardExecutor grows and shrinks its threads with load, terminates after an early
 * shutdown, and still runs a task given as its only worker times out.
 */
package v.common.unit.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class VStandardExecutorTest {

	@Test
	void growsWithTheBacklogUpToMaxAndRetiresIdleThreadsDownToMin() throws Exception {
		VStandardExecutor executor = new VStandardExecutor(0, 1, 3, 100);
		CountDownLatch gate = new CountDownLatch(1);
		CountDownLatch done = new CountDownLatch(100);
		for (int i = 0; i < 100; i++) {
			executor.execute(() -> {
				VThreadLoopTest.await(gate);
				done.countDown();
			});
		}
		// 100 blocked tasks push the pool to its maximum of 3 threads and no further.
		assertEquals(3, executor.threads().size());
		gate.countDown();
		VThreadLoopTest.await(done);
		for (long end = System.currentTimeMillis() + 20000; executor.threads().size() > 1 && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		assertEquals(1, executor.threads().size());
		VExecutorTest.checkExecutorService(executor);
	}

	@Test
	void awaitTerminationSeesWorkersThatEnded() throws Exception {
		// Repeated five times because the outcome depends on thread timing.
		for (int i = 0; i < 5; i++) {
			VStandardExecutor executor = new VStandardExecutor(4, 8);
			executor.shutdown();
			assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
			assertTrue(executor.isTerminated());
		}
	}

	@Test
	void theLastWorkerDoesNotRetireWhileATaskWaits() throws Exception {
		VStandardExecutor executor = new VStandardExecutor(0, 0, 1, 100);
		for (int i = 0; i < 60; i++) {
			CountDownLatch done = new CountDownLatch(1);
			executor.execute(done::countDown);
			assertTrue(done.await(20, TimeUnit.SECONDS), "task " + i + " stayed queued");
			// Gaps of 95 to 124 ms straddle the 100 ms idle time, so some tasks arrive just as the
			// lone worker would retire.
			Thread.sleep(95 + i % 30);
		}
		executor.shutdownNow();
	}
}
