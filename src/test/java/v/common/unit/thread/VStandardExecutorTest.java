package v.common.unit.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class VStandardExecutorTest {

	@Test
	void awaitTerminationSeesWorkersThatEnded() throws Exception {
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
			Thread.sleep(95 + i % 30);
		}
		executor.shutdownNow();
	}
}
