/*
 * Tests ProductQueue's claim-then-finish protocol: product or consume returns an index, item gives
 * that slot, and finishProduct or finishConsume releases it. One test expects each item to reach
 * exactly one consumer, the other expects destory to end a producer blocked on a full queue.
 */
package v.common.util;

import static org.junit.jupiter.api.Assertions.*;
import static v.common.unit.ProductLineTest.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;

import org.junit.jupiter.api.Test;

class ProductQueueTest {

	private static ProductQueue<long[]> queue() {
		return new ProductQueue<>(64, items(1));
	}

	@Test
	void manyProducersAndConsumersConsumeEachItemOnce() throws Exception {
		ProductQueue<long[]> queue = queue();
		AtomicIntegerArray consumed = new AtomicIntegerArray(N);
		List<Thread> producers = new ArrayList<>(), consumers = new ArrayList<>();
		for (int p = 0; p < 2; p++) {
			int first = p;
			start(producers, () -> {
				// The two producers split the items by parity, so each index is written once.
				for (int i = first; i < N; i += 2) {
					long c = queue.product();
					queue.item(c)[0] = i;
					queue.finishProduct(c);
				}
			});
		}
		for (int t = 0; t < 2; t++) {
			start(consumers, () -> {
				long c;
				// A negative index stops a consumer; destory comes only after the producers
				// finish, and every item queued before it must still be consumed.
				while ((c = queue.consume()) >= 0) {
					consumed.incrementAndGet((int) queue.item(c)[0]);
					queue.finishConsume(c);
				}
			});
		}
		joinAll(producers);
		queue.destory();
		joinAll(consumers);
		for (int i = 0; i < N; i++) {
			assertEquals(1, consumed.get(i), "item " + i);
		}
		assertTrue(queue.isDestory());
	}

	@Test
	void destoryEndsAProducerWaitingForAFullQueue() throws Exception {
		ProductQueue<long[]> queue = queue();
		List<Thread> producers = new ArrayList<>();
		AtomicInteger produced = new AtomicInteger();
		start(producers, () -> {
			long c;
			while ((c = queue.product()) >= 0) {
				queue.finishProduct(c);
				produced.incrementAndGet();
			}
		});
		// With no consumer, the producer fills the queue and then blocks, so waiting for size - 1
		// items makes destory reach it mid-wait.
		for (long end = System.currentTimeMillis() + 20000; produced.get() < queue.size() - 1 && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		queue.destory();
		joinAll(producers);
		assertTrue(produced.get() <= queue.size());
	}
}
