/*
 * Runs a bounded ring of pre-built items shared by producer and consumer threads. A producer
 * claims a sequence with product, fills item(seq), then calls finishProduct. A consumer claims one
 * with consume or tryConsume, reads item(seq), then calls finishConsume. A per-slot status (1
 * filled, 0 free) lets each side move its limit only over slots the other side has finished, so
 * slots are handed over in sequence order. Each side backs off through its own ThreadCtrl, and
 * each finish call wakes the opposite side.
 */
package v.common.util;

import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import v.ObjBuilder;
import v.Shutdownable;
import v.VContext;
import v.VObject;
import v.WaitStandard;

public final class ProductQueue<T> implements VObject, Shutdownable, WaitStandard {

	public static final int IDX_DESTORY = -1;
	public static final int IDX_EMTRY = -2;
	public static final int MIN_CACHE_SIZE = 64;
	
	private final int size;
	private final int mask;
	private final T[] caches;
	private final AtomicIntegerArray statuses;
	//[ ************* P ************* ]
	private final AtomicLong pLimit;//yield------->|
	/**
	 * pReader is the next producer sequence; pLimit starts at mask, so producers can claim at most
	 * size-1 sequences ahead of consumers.
	 */
	private final AtomicLong pReader;
//[ **************************** ] -----> cursor
//[ ************* C ************* ]
	private final AtomicLong cLimit;//yield------->|
	/**
	 * Holds the next consumer sequence plus mask, so it serves directly as the bound for pLimit in
	 * moveLimit; consumers subtract mask to get their sequence.
	 */
	private final AtomicLong cReader;
	private final ThreadCtrl pctrl;
	private final ThreadCtrl cctrl;
	/**
	 * Clearing isRun stops producers but lets consumers drain what was produced, while clearing
	 * isLoop stops consumers at once.
	 */
	private volatile boolean isRun;
	private volatile boolean isLoop;
	private volatile boolean isDestory;
	
	public ProductQueue(final int minCacheSize, final ObjBuilder<T> builder) {
		//size value min is 64
		final int size = minCacheSize > MIN_CACHE_SIZE ? minCacheSize : MIN_CACHE_SIZE;
		//ceil 2 power
		int nextSize = 32 - Integer.numberOfLeadingZeros(size - 1);
		// Rounds up to a power of two so reader & mask maps a sequence to a slot: 100 gives 32 -
		// numberOfLeadingZeros(99) = 7 and size 128, while 64 stays 64.
		nextSize = 1 << nextSize;
		
		final T[] caches = (T[])new Object[nextSize];
		this.caches = caches;
		this.statuses = new AtomicIntegerArray(nextSize);
		this.size = nextSize;
		this.mask = nextSize - 1;
		this.pLimit = new AtomicLong(mask);
		this.pReader = new AtomicLong(0);
		this.cLimit = new AtomicLong(0);
		this.cReader = new AtomicLong(mask);
		this.pctrl = new ThreadCtrl();
		this.cctrl = new ThreadCtrl();
		this.isRun = true;
		this.isLoop = true;
		this.isDestory = false;
		
		// Slots are filled once here, and the queue hands out these same objects again and again.
		int index = 0;
		while(index < nextSize) {
			caches[index] = builder.build();
			statuses.set(index, 0);
			++index;
		}
	}

	@Override
	public final boolean isDestory() {
		return isDestory;
	}

	@Override
	public final void destory() {
		isRun = false;
		isDestory = true;
		pctrl._notify();
		cctrl._notify();
	}
	
	/**
	 * Clears isLoop before destory so consumers return -1 right away instead of draining.
	 */
	@Override
	public final void destoryNow() {
		isLoop = false;
		destory();
	}

	@Override
	public final boolean isInit() {
		return !isDestory;
	}

	public final long product() {
		final AtomicIntegerArray statuses = this.statuses;
		final AtomicLong cReader = this.cReader;
		final AtomicLong pLimit = this.pLimit;
		final AtomicLong pReader = this.pReader;
		final ThreadCtrl pctrl = this.pctrl;
		int count = 0;
		final int mask = this.mask;
		long limit = pLimit.get();
		long reader;
		while (true) {
			if (!isRun) return -1;
			reader = pReader.get();
			// The cached limit is tested first and pLimit is reread only if that fails; a lost CAS
			// means another producer took this sequence, so the loop retries.
			if (reader < limit || reader < (limit = pLimit.get())) {
				if (pReader.compareAndSet(reader, reader + 1)) 
					return reader;
			} else if (moveLimit(reader, cReader.get(), mask, pLimit, statuses, 0)) {
				// moveLimit may have pushed pLimit over freed slots, so this rechecks; after a
				// lost race the backoff count resets because progress is possible.
				if (reader < (limit = pLimit.get())) {
					if (pReader.compareAndSet(reader, reader + 1)) 
						return reader;
					count = 0;
				}
			} else {
				if (!isRun) return -1;
				// With no free slot it backs off; a -1 from _wait after a notify makes the next
				// call restart the backoff.
				count = pctrl._wait(count);
			}
		}
	}
	
	/**
	 * Setting status 1 lets the consumers' moveLimit pass this slot.
	 */
	public final void finishProduct(final long reader) {
		this.statuses.set((int)(reader & mask), 1);
		cctrl._notify();
	}
	
	public final long consume() {
		return tryConsume(0);
	}
	
	//returns -2 when the wait count exceeds a positive maxCount
	public long tryConsume(final int maxCount) {
		final AtomicIntegerArray statuses = this.statuses;
		final AtomicLong pReader = this.pReader;
		final AtomicLong cLimit = this.cLimit;
		final AtomicLong cReader = this.cReader;
		final ThreadCtrl cctrl = this.cctrl;
		int count = 0;
		final int mask = this.mask;
		long limit = cLimit.get();
		long reader;
		while (true) {
			if (!isLoop)
				return -1;
			// With size 64, cReader starts at 63, which gives sequence 0, and the CAS moves it to
			// 64 for sequence 1.
			reader = cReader.get() - mask;
			if (reader < limit || reader < (limit = cLimit.get())) {
				if (cReader.compareAndSet(reader + mask, reader + 1 + mask))
					return reader;
			} else if (moveLimit(reader, pReader.get(), mask, cLimit, statuses, 1)) {
				if (reader < (limit = cLimit.get())) {
					if (cReader.compareAndSet(reader + mask, reader + 1 + mask)) 
						return reader;
					count = 0;
				}
			} else {
				// After destory, consumers return -1 only once they have caught up with every
				// claimed producer sequence.
				if (!isRun && reader >= pReader.get())
					return -1;
				count = cctrl._wait(count);
				// consume passes 0, so it never gets -2.
				if (maxCount > 0 && count > maxCount)
					return -2;
			}
		}
	}
	
	/**
	 * Setting status 0 frees the slot for the producers' moveLimit.
	 */
	public final void finishConsume(final long reader) {
		this.statuses.set((int)(reader & mask), 0);
		pctrl._notify();
	}
	
	public final T item(final long reader) {
		return caches[(int)(reader & mask)];
	}
	
	public final int size() {
		return this.size;
	}
	
	/**
	 * Scans forward from the current limit while slots have targetStatus and stay below reader,
	 * then tries a single CAS; a lost CAS means another thread already moved the limit. Returns
	 * whether cursor is under the scanned limit.
	 */
	private final boolean moveLimit(final long cursor, final long reader, final int mask, final AtomicLong limit, final AtomicIntegerArray statuses, final int targetStatus) {
		final long oldLimit = limit.get();
		long tempLimit = oldLimit;
		while(tempLimit < reader && statuses.get((int)(tempLimit & mask)) == targetStatus)
			++tempLimit;
		if (oldLimit < tempLimit) 
			limit.compareAndSet(oldLimit, tempLimit);
		return cursor < tempLimit;
	}
	
	private static final class ThreadCtrl {
		private volatile int waitCount = 0;
		private int waitable = 0;
		public ThreadCtrl() {}

		/**
		 * Escalates with the running count through spinning, Thread.yield, parkNanos and a timed
		 * wait, using the LOOP_COUNT, YIELD_COUNT and STOP_COUNT thresholds. Returns -1 when
		 * waitable shows a recent notify; passing that -1 back uses up one unit of waitable and
		 * returns 0, restarting the escalation.
		 */
		public final int _wait(int count) {
			if (count > STOP_COUNT) {
				synchronized (this) {
					if (waitable <= 0) {
						waitCount++;
						try {
							wait(WAIT_MS);
						} catch (InterruptedException e) {
						}
						waitCount--;
					} else
						return -1;
					}
				} else if (count > YIELD_COUNT) {
					LockSupport.parkNanos(PARK_NANO);
					if (waitable > 0)
						return -1;
				} else if (count > LOOP_COUNT) {
					Thread.yield();
				} else if (count == -1) {
					--waitable;
				}
			return count < Integer.MAX_VALUE ? count + 1 : count;
		}

		/**
		 * The volatile waitCount check skips the lock when no thread is in the timed wait;
		 * waitable is set to VContext.CORE_NUM so that many callers see the notify.
		 */
		public final void _notify() {
			if (waitCount > 0) {
				synchronized (this) {
					waitable = VContext.CORE_NUM;
					if (waitCount > 0) notifyAll();
				}
			}
		}
	}

}
