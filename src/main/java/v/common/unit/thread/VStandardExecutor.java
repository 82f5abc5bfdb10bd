/*
 * Elastic pool whose workers share one deque; after construction, worker count, task threshold and
 * next worker id change only under the queue monitor. A submission into an empty queue starts the
 * first worker or wakes one. Any other submission adds a worker when pending tasks exceed workers
 * squared times the factor and the maximum allows it. Workers in the deepest wait tier accumulate
 * idle time, and once past idleTime handleIdleWorker may retire one while more than minIdle remain
 * and the queue is empty. A worker whose loop ends removes itself from workers, which is what
 * isTerminated and awaitTermination observe.
 */
package v.common.unit.thread;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import v.Destoryable;
import v.WaitStandard;

/**
 * 标准线程池<br>
 * 特点：线程数在最小值与最大值之间伸缩，无队列限制，公用队列<br>
 * <br>
 * 实现原理<br>
 * 一个并发安全的双向队列，保存待执行任务；没有工作线程时新建线程，待执行任务数超过阈值时增加线程，
 * 空闲超时的线程在线程数大于最小线程数时被销毁
 * <br>
 * 说明<br>
 * 池最大线程数不受待执行任务队列的长度影响<br>
 */
public class VStandardExecutor extends VAbsExecutorService implements WaitStandard {

	/**空闲时间最小值*/
	public static final long		MIN_IDLE_TIME	= 100L;
	/**空闲时间最大值*/
	public static final long		MAX_IDLE_TIME	= 86400000L;

	protected final ConcurrentLinkedDeque<Runnable>	queue			= new ConcurrentLinkedDeque<Runnable>();
	protected final AtomicInteger						taskSize		= new AtomicInteger(0);
	protected final ConcurrentLinkedQueue<Worker>		workers		= new ConcurrentLinkedQueue<Worker>();
	protected int										incWorkerId	= 0;
	protected int										workerSize		= 0;

	protected final int								minIdle;
	protected final int								maxTotal;
	protected final long							idleTime;
	protected final int								workerTaskFactor;
	protected final boolean							daemon;
	protected int									taskThreshold;
	protected volatile int							waitable;

	/**
	 * The threshold grows quadratically: 4 workers with factor 8 need more than 128 pending tasks
	 * before a fifth is added, and 5 workers need more than 200.
	 */
	private static final int caculateThreshold(int totalWorker, int factor) {
		return totalWorker * totalWorker * factor;
	}

	/**
	 * 默认3秒的空闲时间
	 * 
	 * @param init
	 *           初始化线程数，同时也是允许的最小线程数
	 * @param max
	 *           最大线程数，同时也是最大并发数
	 */
	public VStandardExecutor(int init, int max) {
		this(init, init, max, 3000);
	}

	/**
	 * 默认3秒的空闲时间
	 * 
	 * @param init
	 *           初始化线程数
	 * @param min
	 *           允许的最小线程数
	 * @param max
	 *           最大线程数，同时也是最大并发数
	 */
	public VStandardExecutor(int init, int min, int max) {
		this(init, min, max, 3000);
	}

	/**
	 * 
	 * @param init
	 *           初始化线程数
	 * @param min
	 *           允许的最小线程数
	 * @param max
	 *           最大线程数，同时也是最大并发数
	 * @param idleTimeMillis
	 *           空闲线程超过该时间时，如果线程数大于最小线程数，那么该空闲线程将会被销毁
	 */
	public VStandardExecutor(int init, int min, int max, long idleTimeMillis) {
		this(init, min, max, idleTimeMillis, 8, true);
	}

	/**
	 * 
	 * @param init
	 *           初始化线程数
	 * @param min
	 *           允许的最小线程数
	 * @param max
	 *           最大线程数，同时也是最大并发数
	 * @param idleTimeMillis
	 *           空闲线程超过该时间时，如果线程数大于最小线程数，那么该空闲线程将会被销毁
	 * @param taskFactor
	 *           增加线程的因子，待执行任务数超过 线程数*线程数*因子 时增加工作线程，不大于1则取1<br>
	 *           系数越大，任务越优先放到任务容器中，由已有的工作线程来执行<br>
	 * @param useDaemon
	 *           是否为守护线程
	 */
	public VStandardExecutor(int init, int min, int max, long idleTimeMillis, int taskFactor, boolean useDaemon) {
		// Clamping: a negative min becomes 0, a max below 2 becomes 1, idle time is held between
		// 100 ms and 86400000 ms (50 becomes 100), and a factor below 2 becomes 1.
		minIdle = min > 0 ? min : 0;
		maxTotal = max > 1 ? max : 1;
		idleTime = idleTimeMillis > MIN_IDLE_TIME ? idleTimeMillis < MAX_IDLE_TIME ? idleTimeMillis : MAX_IDLE_TIME : MIN_IDLE_TIME;
		workerTaskFactor = taskFactor > 1 ? taskFactor : 1;
		daemon = useDaemon;
		taskThreshold = 0;
		waitable = 0;
		init(init);
	}

	private void init(int init) {
		// All initial workers are created and counted before any is started.
		List<Worker> ws = new LinkedList<Worker>();
		for (int i = 0; i < init; i++) {
			Worker w = addWorker();
			ws.add(w);
		}
		for (Worker w : ws) {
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
		if (destory) return;

		int index = addTask(command);
		// An index of 0 means the queue was empty, so a worker must exist or be woken; otherwise
		// the backlog may call for a new worker.
		if (index < 1) {
			checkWorkers();
		} else {
			checkTaskSizes(index);
		}
	}

	@Override
	public void executeFirst(Runnable command) {
		if (destory) return;

		int index = addTaskFirst(command);
		if (index < 1) {
			checkWorkers();
		} else {
			checkTaskSizes(index);
		}
	}

	private final void checkTaskSizes(int index) {
		// An unlocked pre-check on possibly stale fields is followed by a recheck against the live
		// count under the lock. Because addWorker raises the threshold, submitters crossing the
		// same threshold add one worker unless the count also exceeds the new threshold.
		if (index > taskThreshold && workerSize < maxTotal) {
			synchronized (queue) {
				if (taskSize.get() > taskThreshold) {
					if (workerSize < maxTotal) {
						Worker w = addWorker();
						w.start();
					}
				}
			}
		}
	}

	public final int taskSize() {
		return taskSize.get();
	}

	@Override
	protected List<Runnable> remainTasks() {
		return new LinkedList<Runnable>(queue);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Collection<Worker> threads() {
		return workers;
	}

	private final void checkWorkers() {
		synchronized (queue) {
			// With no workers, for example after all retired with minIdle 0, one is started.
			// Otherwise a single waiter is woken, and only when no credit is outstanding, with a
			// credit of 16.
			if (workerSize < 1) {
				Worker w = addWorker();
				w.start();// 无工作线程，直接新建
			} else {
				if (waitable < 1) {
					waitable = 16;
					queue.notify();
				}
			}
		}
	}

	/**
	 * This does not start the thread; callers start it afterwards, and outside the constructor
	 * they hold the queue lock. incWorkerId only grows, so names stay unique after workers retire.
	 */
	private final Worker addWorker() {
		Worker w = new Worker(this, getWorkerName(incWorkerId++), daemon);
		workers.add(w);
		++workerSize;
		taskThreshold = caculateThreshold(workerSize, workerTaskFactor);
		return w;
	}

	private final void handleIdleWorker(Worker w) {
		// Count and threshold drop here at once, but the thread leaves workers only when its loop
		// ends. The running check stops the same worker from being counted down twice.
		if (workerSize > minIdle) {
			synchronized (queue) {
				if (workerSize > minIdle) {
					if (w.running && queue.isEmpty()) {
						--workerSize;
						taskThreshold = caculateThreshold(workerSize, workerTaskFactor);
						w.destory();
					}
				}
			}
		}
	}

	private final void removeWorker(Worker w) {
		workers.remove(w);
	}

	private int addTask(Runnable command) {
		queue.add(command);
		return taskSize.getAndIncrement();
	}

	private int addTaskFirst(Runnable command) {
		queue.addFirst(command);
		return taskSize.getAndIncrement();
	}

	protected Runnable popTask() {
		Runnable r = queue.poll();
		if (r != null) {
			taskSize.getAndDecrement();
		}
		return r;
	}

	private final void _notifyAll() {
		synchronized (queue) {
			waitable = 16;
			queue.notifyAll();
		}
	}

	/**
	 * Uses the same escalation as the simple pool. index counts empty polls: above STOP_COUNT a
	 * timed monitor wait unless a credit exists, above YIELD_COUNT a park, above LOOP_COUNT a
	 * yield. -1 consumes one credit, and the result is index + 1, saturating.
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

		protected final VStandardExecutor	executor;
		protected volatile boolean	running;

		public Worker(VStandardExecutor e, String name, boolean daemon) {
			super(name, daemon);
			executor = e;
			running = true;
		}

		@Override
		public void destory() {
			running = false;
		}

		@Override
		public void run0() {
			VStandardExecutor e = executor;
			final long idleTime = e.idleTime;
			// idle counts only time spent in the deepest tier; any empty poll below that tier
			// resets it to 0.
			long idle = 0;
			int checks = 0;
			while (running) {
				Runnable c = e.popTask();
				if (c != null) {
					try {
						checks = 0;
						c.run();
					} catch (Throwable ex) {// 交由异常处理器处理
						e.handleException(this, c, ex);
					}
				} else {
					// Graceful destory is noticed only on an empty poll, so the queue is drained
					// before workers leave.
					if (e.destory) {
						break;
					}
					if (checks > STOP_COUNT) {
						// 队列没有了，等待新命令加入队列
						long monitor = System.currentTimeMillis();
						checks = e._wait(checks);
						idle += System.currentTimeMillis() - monitor;
						// After a retirement attempt, idle is lowered by 1000, so a worker kept
						// alive retries after about another second of waiting rather than on every
						// wait. With idleTime 3000, the first attempt comes past 3000 ms and the
						// next roughly 1000 ms later.
						if (idle > idleTime) {
							e.handleIdleWorker(this);
							idle -= 1000;
						}
					} else {
						idle = 0;
						checks = e._wait(checks);
					}
				}
			}
			// Runs however the loop ended, so workers holds only threads that have not yet
			// finished.
			e.removeWorker(this);
		}

	}

}
