/*
 * Checks that VSimpleExecutor starts a fixed thread count and runs tasks on all of them at once,
 * then runs the common executor checks.
 */
package v.common.unit.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class VSimpleExecutorTest {

	@Test
	void fixedThreadsTakeTasksFromOneQueue() throws Exception {
		VSimpleExecutor executor = new VSimpleExecutor(3);
		assertEquals(3, executor.threads().size());
		// The barrier opens only when three tasks wait together, so each get fails unless three
		// threads run at once.
		CyclicBarrier all = new CyclicBarrier(3);
		Future<?>[] meet = new Future<?>[3];
		for (int i = 0; i < 3; i++) {
			meet[i] = executor.submit(() -> all.await(VThreadLoopTest.WAIT, TimeUnit.SECONDS));
		}
		for (Future<?> f : meet) {
			f.get(VThreadLoopTest.WAIT, TimeUnit.SECONDS);
		}
		VExecutorTest.checkExecutorService(executor);
	}
}
