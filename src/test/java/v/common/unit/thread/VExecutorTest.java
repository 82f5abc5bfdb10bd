/*
 * Checks VExecutor, and holds checkExecutorService, which runs the common ExecutorService calls on
 * any VAbsExecutorService and is reused by the other executor tests.
 */
package v.common.unit.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class VExecutorTest {

	static final long WAIT = VThreadLoopTest.WAIT;

	/** the ExecutorService calls a caller makes, then shutdown */
	static void checkExecutorService(VAbsExecutorService executor) throws Exception {
		CountDownLatch handled = new CountDownLatch(1);
		// A failing plain execute reaches this handler; a failing submit instead reaches its
		// future as an ExecutionException.
		executor.setExceptionHandler((t, e) -> {
			if ("plain".equals(e.getMessage())) handled.countDown();
		});
		executor.execute(() -> {
			throw new IllegalStateException("plain");
		});
		VThreadLoopTest.await(handled);

		assertEquals(6, executor.submit(() -> 2 * 3).get(WAIT, TimeUnit.SECONDS));
		assertEquals("r", executor.submit(() -> {}, "r").get(WAIT, TimeUnit.SECONDS));
		Future<Object> failed = executor.submit(() -> {
			throw new IllegalStateException("failed");
		});
		assertThrows(ExecutionException.class, () -> failed.get(WAIT, TimeUnit.SECONDS));

		List<Callable<Integer>> tasks = Arrays.asList(() -> 1, () -> 2, () -> 3);
		// invokeAll returns only when every future is done, in task order.
		List<Future<Integer>> all = executor.invokeAll(tasks);
		for (int i = 0; i < 3; i++) {
			assertTrue(all.get(i).isDone());
			assertEquals(i + 1, all.get(i).get());
		}
		assertTrue(Arrays.asList(1, 2, 3).contains(executor.invokeAny(tasks)));
		assertTrue(Arrays.asList(1, 2, 3).contains(executor.invokeAny(tasks, WAIT, TimeUnit.SECONDS)));

		// Kept last because shutdown ends the executor; awaitTermination must then succeed within
		// WAIT seconds.
		executor.shutdown();
		assertTrue(executor.isShutdown());
		assertTrue(executor.awaitTermination(WAIT, TimeUnit.SECONDS));
		assertTrue(executor.isTerminated());
	}

	@Test
	void runsExecutorServiceCallsAndTheSameHashOnTheSameLoop() throws Exception {
		VExecutor executor = new VExecutor(3);
		// The test expects 4 loops for an argument of 3.
		assertEquals(4, executor.coreNum());
		Thread[] ran = new Thread[2];
		CountDownLatch both = new CountDownLatch(2);
		executor.execute(5, () -> {
			ran[0] = Thread.currentThread();
			both.countDown();
		});
		// 9 is 5 plus coreNum; the test expects both hashes to run on the thread that
		// workerByHash(5) returns.
		executor.execute(5 + 4, () -> {
			ran[1] = Thread.currentThread();
			both.countDown();
		});
		VThreadLoopTest.await(both);
		assertSame(executor.workerByHash(5), ran[0]);
		assertSame(ran[0], ran[1]);
		checkExecutorService(executor);
	}
}
