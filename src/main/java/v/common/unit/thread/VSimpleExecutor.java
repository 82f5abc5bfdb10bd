/*
 * Fixed-size pool whose worker threads all poll one shared deque, with an atomic counter tracking
 * how many tasks are queued. execute appends and executeFirst pushes to the front, and only a
 * submission that finds the counter at zero wakes a sleeping worker. An idle worker escalates
 * through _wait from busy polling to yielding, parking and finally a timed wait on the queue
 * monitor. waitable acts as a wake-up credit that lets parked or waiting workers resume polling.
 * destory lets each worker exit once it finds the queue empty, while destoryNow also clears every
 * worker's running flag and wakes them all.
 */
package v.common.unit.thread;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import v.Destoryable;
import v.VContext;
import v.WaitStandard;

/**
 * 简单线程池<br>
 * 特点：固定线程数，无队列限制，公用队列
 */
public class VSimpleExecutor extends VAbsExecutorService implements WaitStandard {

	protected final ConcurrentLinkedDeque<Runnable>	queue;
	protected final AtomicInteger					taskSize;
	protected final List<Worker>					workers;
	protected final int							coreNum;
	protected volatile int						waitable;

	public VSimpleExecutor() {
		this(VContext.CORE_NUM);
	}

	public VSimpleExecutor(int coreNum) {
		this(coreNum, true);
	}

	public VSimpleExecutor(int coreNum, boolean daemon) {
		// Any count below 1 becomes a single worker.
		int core = coreNum > 1 ? coreNum : 1;
		queue = new ConcurrentLinkedDeque<Runnable>();
		waitable = 0;
		taskSize = new AtomicInteger(0);
		workers = new LinkedList<Worker>();
		this.coreNum = core;
		for (int i = 0; i < core; i++) {
			workers.add(new Worker(this, getWorkerName(i), daemon));
		}
		for (Worker w : workers) {
			w.start();
		}
	}

	@Override
	protected void destoryNow0() {
		for (Worker w : workers) {
			w.destory();
		}
		_notifyAll();
	}

	@Override
	public void execute(Runnable command) {
		// After destruction, new tasks are dropped without any error.
		if (destory) return;

		int index = addTask(command);
		// index is the count before this task, so only a submission into an empty queue (0)
		// notifies; busy workers poll the queue anyway.
		if (index < 1) {
			_notify();
		}
	}

	@Override
	public void executeFirst(Runnable command) {
		if (destory) return;

		int index = addTaskFirst(command);
		if (index < 1) {
			_notify();
		}
	}

	private final int addTask(Runnable command) {
		queue.add(command);
		return taskSize.getAndIncrement();
	}

	private final int addTaskFirst(Runnable command) {
		queue.addFirst(command);
		return taskSize.getAndIncrement();
	}

	/**
	 * The counter drops only when a task was actually taken.
	 */
	private final Runnable popTask() {
		Runnable r = queue.poll();
		if (r != null) {
			taskSize.getAndDecrement();
		}
		return r;
	}

	public final int taskSize() {
		return taskSize.get();
	}

	public final int coreNum() {
		return coreNum;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Collection<Worker> threads() {
		return workers;
	}

	@Override
	protected final List<Runnable> remainTasks() {
		return new LinkedList<Runnable>(queue);
	}

	private void _notify() {
		synchronized (queue) {
			// A credit of coreNum lets parked workers notice on their next check, not just the
			// single thread woken by notify.
			waitable = coreNum;
			queue.notify();
		}
	}

	private final void _notifyAll() {
		synchronized (queue) {
			waitable = coreNum;
			queue.notifyAll();
		}
	}

	/**
	 * index counts consecutive empty polls, and the result is the next count, saturating at
	 * Integer.MAX_VALUE. The first matching tier applies: above STOP_COUNT a timed wait on the
	 * monitor unless a credit exists, above YIELD_COUNT a park, above LOOP_COUNT a yield. A return
	 * of -1 restarts the worker at the bottom; its next empty call with -1 consumes one credit and
	 * returns 0.
	 */
	private final int _wait(int index) {
		if (index > STOP_COUNT) {
			if (waitable <= 0) {
				synchronized (queue) {
					if (waitable <= 0)
						try {
							queue.wait(WAIT_MS);
						} catch (InterruptedException e) {}
					else
						return -1;
				}
			} else
				return -1;
		} else if (index > YIELD_COUNT) {
			LockSupport.parkNanos(PARK_NANO);
			if (waitable > 0) {
				return -1;
			}
		} else if (index > LOOP_COUNT) {
			Thread.yield();
		} else if (index == -1) {
			--waitable;
		}
		return index < Integer.MAX_VALUE ? index + 1 : index;
	}

	private static final class Worker extends VThread implements Destoryable {

		final VSimpleExecutor executor;
		volatile boolean	running;

		Worker(VSimpleExecutor executor, String name, boolean daemon) {
			super(name, daemon);
			this.executor = executor;
			running = true;
		}

		@Override
		public void destory() {
			running = false;
		}

		@Override
		public void run0() {
			VSimpleExecutor root = executor;
			int  checks = 0;
			Runnable r;
			// A failing task is passed to handleException and the loop continues. checks is reset
			// after every task, so the next idle spell starts with spinning again.
			while (running) {
				if ((r = root.popTask()) != null) {
					try {
						checks = 0;
						r.run();
					} catch (Throwable ex) {
						root.handleException(this, r, ex);
					}
				} else {
					// The flag is checked only when no task was found, so after destory each
					// worker keeps draining the queue before it exits.
					if (root.destory) {
						break;
					}
					checks = root._wait(checks);
				}
			}
		}

	}

}
