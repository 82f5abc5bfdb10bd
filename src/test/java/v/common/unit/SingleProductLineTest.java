/*
 * Checks SingleProductLine with two producers, two threads on step 0 and one on step 1, using the
 * helpers from ProductLineTest.
 */
package v.common.unit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class SingleProductLineTest {

	@Test
	void everyStepSeesEachItemOnceAfterThePreviousStep() throws Exception {
		SingleProductLine<long[]> line = new SingleProductLine<>(ProductLineTest.items(2), 64, 2);
		List<Thread> producers = new ArrayList<>(), consumers = new ArrayList<>();
		AtomicLong[] sums = { new AtomicLong(), new AtomicLong() };
		for (int p = 0; p < 2; p++) {
			int first = p;
			ProductLineTest.start(producers, () -> {
				for (int i = first; i < ProductLineTest.N; i += 2) {
					long c = line.product();
					line.item(c)[0] = i + 1;
					line.finishProduct(c);
				}
			});
		}
		for (int t = 0; t < 3; t++) {
			// Threads 0 and 2 share step 0; unlike ProductLine readers they split the items, yet
			// together they must still sum to SUM.
			int step = t % 2;
			ProductLineTest.start(consumers, () -> {
				long c;
				while ((c = line.consume(step)) >= 0) {
					long[] item = line.item(c);
					if (step == 0) item[1] = item[0];
					// Step 1 counts an item only when step 0 has already copied its value.
					if (item[1] == item[0]) sums[step].addAndGet(item[0]);
					line.finishConsume(step, c);
				}
			});
		}
		ProductLineTest.joinAll(producers);
		line.destory();
		ProductLineTest.joinAll(consumers);
		for (AtomicLong sum : sums) {
			assertEquals(ProductLineTest.SUM, sum.get());
		}
	}
}
