package v.common.unit.worker;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class VStandardWorkerPoolTest {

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
	void theLastWorkerDoesNotRetireWhileAWorkWaits() throws Exception {
		VStandardWorkerPool<CountDownLatch> pool = new VStandardWorkerPool<>(countDown(), 0, 1, 100);
		for (int i = 0; i < 60; i++) {
			CountDownLatch done = new CountDownLatch(1);
			pool.execute(done);
			assertTrue(done.await(20, TimeUnit.SECONDS), "work " + i + " stayed queued");
			Thread.sleep(95 + i % 30);
		}
		pool.destoryNow();
	}
}
