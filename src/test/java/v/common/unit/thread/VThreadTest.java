/*
 * Checks VThreadLocal: each thread gets its own initial value named after itself, and a VThread's
 * value is passed to destory when that thread ends, while a plain thread's values are not.
 */
package v.common.unit.thread;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class VThreadTest {

	@Test
	void valuesArePerThreadAndReleasedWhenAVThreadEnds() throws Exception {
		List<String> released = Collections.synchronizedList(new ArrayList<>());
		VThread.VThreadLocal<StringBuilder> local = new VThread.VThreadLocal<StringBuilder>() {
			@Override
			protected StringBuilder initialValue() {
				return new StringBuilder(Thread.currentThread().getName());
			}

			@Override
			protected void destory(StringBuilder value) {
				released.add(value.toString());
			}
		};
		local.get().append("-test");
		VThread vthread = new VThread("vthread", true) {
			@Override
			protected void run0() {
				local.get().append("-run");
			}
		};
		String[] plain = new String[2];
		Thread thread = new Thread(() -> {
			plain[0] = local.get().toString();
			local.set(new StringBuilder("set"));
			// remove hands back the value just set.
			plain[1] = local.remove().toString();
		}, "plain");
		vthread.start();
		thread.start();
		vthread.join(20000);
		thread.join(20000);
		// Only the VThread's value was released; the plain thread's and the main thread's were
		// not.
		assertEquals(Arrays.asList("vthread-run"), released);
		assertArrayEquals(new String[] { "plain", "set" }, plain);
		// The main thread's value kept its own append.
		assertEquals(Thread.currentThread().getName() + "-test", local.get().toString());
	}
}
