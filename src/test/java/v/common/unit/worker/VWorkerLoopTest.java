/*
 * Tests VWorkerLoop in both its forms, given a VWorkHandler or subclassed with executeWork and
 * cause overridden; in both, a work that throws goes to cause and later works still run in order.
 */
package v.common.unit.worker;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class VWorkerLoopTest {

	@Test
	void handsWorksInOrderToItsHandlerAndErrorsToCause() throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		CountDownLatch gate = new CountDownLatch(1);
		CountDownLatch last = new CountDownLatch(1);
		List<Integer> seen = new ArrayList<>();
		List<Integer> failed = new ArrayList<>();
		VWorkerLoop<Integer> loop = new VWorkerLoop<>(new VWorkHandler<Integer>() {
			@Override
			public void executeWork(Integer work) {
				if (work == 0) {
					started.countDown();
					// Holding work 0 here keeps the loop busy, so the next four calls all queue up
					// before any of them runs.
					VStandardWorkerPoolTest.await(gate);
				}
				if (work < 0) throw new IllegalArgumentException();
				seen.add(work);
				if (work == 3) last.countDown();
			}

			@Override
			public void cause(Integer work, Throwable t) {
				failed.add(work);
			}
		}, true);
		loop.start();
		loop.execute(0);
		VStandardWorkerPoolTest.await(started);
		loop.execute(1);
		loop.execute(-1);
		// executeFirst puts 2 ahead of the queued 1, -1 and 3, giving 0, 2, 1, 3; -1 throws and is
		// recorded only in failed.
		loop.executeFirst(2);
		loop.execute(3);
		gate.countDown();
		VStandardWorkerPoolTest.await(last);
		// Both lists are written only on the loop thread; counting down last happens before the
		// await returns, so those writes are visible here.
		assertEquals(Arrays.asList(0, 2, 1, 3), seen);
		assertEquals(Arrays.asList(-1), failed);
		loop.destory();
		loop.join(20000);
		assertFalse(loop.isAlive());
	}

	@Test
	void aSubclassHandlesWorksAndErrors() throws Exception {
		CountDownLatch done = new CountDownLatch(2);
		List<String> seen = new ArrayList<>();
		VWorkerLoop<String> loop = new VWorkerLoop<String>(true) {
			@Override
			protected void executeWork(String work) {
				if (work.isEmpty()) throw new IllegalStateException();
				seen.add(work.toUpperCase());
				done.countDown();
			}

			@Override
			protected void cause(String work, Throwable t) {
				seen.add("cause " + t.getClass().getSimpleName());
				done.countDown();
			}
		};
		loop.start();
		loop.execute("");
		loop.execute("b");
		assertTrue(done.await(20, TimeUnit.SECONDS));
		assertEquals(Arrays.asList("cause IllegalStateException", "B"), seen);
		loop.destoryNow();
	}
}
