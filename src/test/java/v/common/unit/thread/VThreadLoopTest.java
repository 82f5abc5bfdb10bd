/*
 * Checks VThreadLoop: task order and executeFirst, where failures go, one-off, periodic and cron
 * timers, runAgain, and that a waiting loop wakes for new tasks and for destoryNow. WAIT, in
 * seconds, and await are shared with the executor tests.
 */
package v.common.unit.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import v.VRunnable;
import v.common.unit.DateCron;

class VThreadLoopTest {

	static final long WAIT = 20;

	private static VThreadLoop startLoop() {
		VThreadLoop loop = new VThreadLoop(true);
		loop.start();
		return loop;
	}

	/**
	 * Wraps InterruptedException so lambdas that cannot throw checked exceptions can call it.
	 */
	static void await(CountDownLatch latch) {
		try {
			assertTrue(latch.await(WAIT, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	void runsTasksInOrderExecuteFirstFirstAndStopsWhenDestoryed() throws Exception {
		VThreadLoop loop = startLoop();
		CountDownLatch gate = new CountDownLatch(1);
		List<String> order = new ArrayList<>();
		// Blocks the loop on the gate so the next tasks all queue behind it.
		loop.execute(() -> await(gate));
		loop.execute(() -> order.add("a"));
		VFuture<Integer> size = loop.submit(order::size);
		VFuture<String> given = loop.execute(() -> order.add("b"), "given");
		loop.executeFirst(() -> order.add("first"));
		gate.countDown();
		// size runs after first and a, so it sees 2; executeFirst jumped ahead even though it was
		// given last.
		assertEquals(2, size.get(WAIT, TimeUnit.SECONDS));
		assertEquals("given", given.get(WAIT, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("first", "a", "b"), order);

		loop.destory();
		loop.join(WAIT * 1000);
		assertFalse(loop.isAlive());
	}

	@Test
	void failuresReachTheFutureTheTaskOrTheExceptionHandler() throws Exception {
		VThreadLoop loop = new VThreadLoop(true);
		List<Throwable> handled = new ArrayList<>();
		CountDownLatch both = new CountDownLatch(2);
		// Set before start so it is in place when the loop runs.
		loop.setUncaughtExceptionHandler((t, e) -> {
			handled.add(e);
			both.countDown();
		});
		loop.start();
		VFuture<Object> failed = loop.submit(() -> {
			throw new IllegalStateException("future");
		});
		ExecutionException e = assertThrows(ExecutionException.class, () -> failed.get(WAIT, TimeUnit.SECONDS));
		assertEquals("future", e.getCause().getMessage());
		Runnable plain = () -> {
			throw new IllegalStateException("plain");
		};
		loop.execute(plain);
		loop.execute(new VRunnable() {
			@Override
			public void run() {
				throw new IllegalStateException("own");
			}

			@Override
			public void cause(Throwable t) {
				handled.add(t);
				both.countDown();
			}
		});
		await(both);
		// One loop thread runs tasks in order, so the plain failure is handled before the
		// VRunnable's own cause.
		assertEquals("plain", handled.get(0).getMessage());
		assertEquals("own", handled.get(1).getMessage());
		loop.destoryNow();
	}

	@Test
	void timersRunOnceByPeriodAndByCronUntilCancelled() throws Exception {
		VThreadLoop loop = startLoop();
		CountDownLatch once = new CountDownLatch(1);
		loop.schedule(once::countDown, 50);
		AtomicInteger periodic = new AtomicInteger();
		CountDownLatch thrice = new CountDownLatch(1);
		loop.schedule(() -> {
			if (periodic.incrementAndGet() == 3) {
				// cancelTask, called inside the task, stops the periodic timer after its third
				// run.
				assertTrue(VThreadLoop.cancelTask());
				thrice.countDown();
			}
		}, 0, 10);
		CountDownLatch twice = new CountDownLatch(2);
		VThreadLoop.VTimerTask cron = loop.schedule(twice::countDown, new DateCron(-1, -1, -1));
		AtomicInteger again = new AtomicInteger();
		CountDownLatch repeated = new CountDownLatch(1);
		loop.execute(() -> {
			// runAgain makes the loop run this task once more, until the count reaches 3.
			if (again.incrementAndGet() < 3) VThreadLoop.runAgain();
			else repeated.countDown();
		});
		await(once);
		await(thrice);
		await(twice);
		await(repeated);
		assertTrue(cron.cancel());
		assertTrue(cron.isCancel());
		// A pause for any stray runs; the counts staying at 3 show the cancel and the last
		// runAgain held.
		Thread.sleep(100);
		assertEquals(3, periodic.get());
		assertEquals(3, again.get());
		loop.destoryNow();
	}

	@Test
	void aTaskGivenJustBeforeTheLoopWaitsIsRunWithoutWaitingForTheTimer() throws Exception {
		VThreadLoop loop = startLoop();
		// A timer a minute away makes the loop wait with a long timeout, so a missed wake-up would
		// show as a stuck task.
		loop.schedule(() -> {}, 60000);
		AtomicInteger ran = new AtomicInteger();
		for (int i = 1; i <= 20000; i++) {
			loop.execute(ran::incrementAndGet);
			// spin, not park, so that the next task comes while the loop goes from its queue to its wait
			for (long end = System.nanoTime() + 20_000_000_000L; ran.get() < i;) {
				assertTrue(System.nanoTime() < end, "task " + i + " was not run");
			}
			// A busy delay of 0 to 1980 ns varies when the next task arrives.
			for (long end = System.nanoTime() + i % 100 * 20; System.nanoTime() < end;);
		}
		loop.destoryNow();
	}

	@Test
	void destoryNowWakesAWaitingLoop() throws Exception {
		VThreadLoop loop = startLoop();
		loop.schedule(() -> {}, 60000);
		CountDownLatch ran = new CountDownLatch(1);
		loop.execute(ran::countDown);
		await(ran);
		// Gives the loop time to reach its wait on the far timer before destoryNow.
		Thread.sleep(100);
		loop.destoryNow();
		loop.join(WAIT * 1000);
		assertFalse(loop.isAlive());
		assertTrue(loop.isDestory());
	}
}
