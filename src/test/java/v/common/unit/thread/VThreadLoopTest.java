package v.common.unit.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class VThreadLoopTest {

	private static VThreadLoop startLoop() {
		VThreadLoop loop = new VThreadLoop(true);
		loop.start();
		return loop;
	}

	@Test
	void aTaskGivenJustBeforeTheLoopWaitsIsRunWithoutWaitingForTheTimer() throws Exception {
		VThreadLoop loop = startLoop();
		loop.schedule(() -> {}, 60000);
		AtomicInteger ran = new AtomicInteger();
		for (int i = 1; i <= 20000; i++) {
			loop.execute(ran::incrementAndGet);
			// spin, not park, so that the next task comes while the loop goes from its queue to its wait
			for (long end = System.nanoTime() + 20_000_000_000L; ran.get() < i;) {
				assertTrue(System.nanoTime() < end, "task " + i + " was not run");
			}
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
		assertTrue(ran.await(10, TimeUnit.SECONDS));
		Thread.sleep(100);
		loop.destoryNow();
		loop.join(20000);
		assertFalse(loop.isAlive());
		assertTrue(loop.isDestory());
	}
}
