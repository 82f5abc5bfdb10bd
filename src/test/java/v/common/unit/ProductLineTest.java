/*
 * Checks ProductLine with two producers and two stages, and that destory ends a producer blocked
 * on a full line; it also holds the item, thread and join helpers that other tests reuse.
 */
package v.common.unit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

import v.ObjBuilder;

public class ProductLineTest {

	public static final int N = 20000;
	/**
	 * Producers write i + 1 for each i below N, so a full pass over the items sums to 1 + ... + N.
	 */
	public static final long SUM = (long) N * (N + 1) / 2;

	/** builds long[size] items */
	public static ObjBuilder<long[]> items(int size) {
		return new ObjBuilder<long[]>() {
			@Override
			public long[] build() {
				return new long[size];
			}

			@Override
			public Class<?> getType() {
				return long[].class;
			}
		};
	}

	public static Thread start(List<Thread> threads, Runnable r) {
		Thread t = new Thread(r);
		// Daemon, so a thread stuck on a failing line cannot keep the JVM alive.
		t.setDaemon(true);
		threads.add(t);
		t.start();
		return t;
	}

	public static void joinAll(List<Thread> threads) throws InterruptedException {
		for (Thread t : threads) {
			t.join(60000);
			assertFalse(t.isAlive());
		}
	}

	@Test
	void everyReaderOfEveryStageSeesEachItemOnceInStageOrder() throws Exception {
		// Stage 0 has two readers and stage 1 one; each stage-0 reader sums every item, not a
		// share of them.
		ProductLine<long[]> line = new ProductLine<>(items(3), 64, 2, 1);
		List<Thread> producers = new ArrayList<>(), consumers = new ArrayList<>();
		AtomicLong[] sums = { new AtomicLong(), new AtomicLong(), new AtomicLong() };
		for (int p = 0; p < 2; p++) {
			int first = p;
			start(producers, () -> {
				for (int i = first; i < N; i += 2) {
					long c = line.product();
					line.item(c)[0] = i + 1;
					line.finishProduct(c);
				}
			});
		}
		for (int r = 0; r < 2; r++) {
			int reader = r;
			start(consumers, () -> {
				long c;
				while ((c = line.consume(0, reader)) >= 0) {
					long[] item = line.item(c);
					sums[reader].addAndGet(item[0]);
					item[1 + reader] = item[0];
					line.finishConsume(0, c);
				}
			});
		}
		start(consumers, () -> {
			long c;
			while ((c = line.consume(1, 0)) >= 0) {
				long[] item = line.item(c);
				// Stage 1 counts an item only if both stage-0 readers already copied its value,
				// which shows the stages run in order.
				if (item[1] == item[0] && item[2] == item[0]) sums[2].addAndGet(item[0]);
				line.finishConsume(1, c);
			}
		});
		joinAll(producers);
		// Consumers leave their loops only once consume returns a negative value after destory.
		line.destory();
		joinAll(consumers);
		for (AtomicLong sum : sums) {
			assertEquals(SUM, sum.get());
		}
	}

	@Test
	void destoryEndsAProducerWaitingForAFullLine() throws Exception {
		ProductLine<long[]> line = new ProductLine<>(items(1), 64, 1);
		AtomicLong produced = new AtomicLong();
		List<Thread> producers = new ArrayList<>();
		start(producers, () -> {
			long c;
			while ((c = line.product()) >= 0) {
				line.finishProduct(c);
				produced.incrementAndGet();
			}
		});
		for (long end = System.currentTimeMillis() + 20000; produced.get() < line.cacheSize() && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
		}
		line.destory();
		joinAll(producers);
		// With no consumer the producer fills exactly cacheSize items, then blocks until destory
		// makes product return a negative value.
		assertEquals(line.cacheSize(), produced.get());
	}
}
