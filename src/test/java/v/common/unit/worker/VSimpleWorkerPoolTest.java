/*
 * Checks that VSimpleWorkerPool with 4 threads hands each work to its handler exactly once,
 * whether queued by execute or executeFirst or failing, and that destory ends every thread.
 */
package v.common.unit.worker;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.jupiter.api.Test;

class VSimpleWorkerPoolTest {

	@Test
	void fixedThreadsHandEveryWorkToTheHandlerOnce() throws Exception {
		int n = 10000;
		AtomicIntegerArray handled = new AtomicIntegerArray(n);
		CountDownLatch done = new CountDownLatch(n);
		VSimpleWorkerPool<Integer> pool = new VSimpleWorkerPool<>(new VWorkHandler<Integer>() {
			@Override
			public void executeWork(Integer work) {
				// Every hundredth work throws, so it is counted in cause instead of here.
				if (work % 100 == 0) throw new IllegalStateException();
				handled.incrementAndGet(work);
				done.countDown();
			}

			@Override
			public void cause(Integer work, Throwable t) {
				handled.incrementAndGet(work);
				done.countDown();
			}
		}, 4);
		assertEquals(4, pool.workers.size());
		for (int i = 0; i < n; i++) {
			// Even works queue normally and odd ones go first.
			if (i % 2 == 0) pool.execute(i);
			else pool.executeFirst(i);
		}
		VStandardWorkerPoolTest.await(done);
		for (int i = 0; i < n; i++) {
			assertEquals(1, handled.get(i), "work " + i);
		}
		pool.destory();
		assertTrue(pool.isDestory());
		for (Thread t : pool.workers) {
			t.join(20000);
			assertFalse(t.isAlive());
		}
	}
}
