/*
 * Maps the ExecutorService contract onto a one-shot destroy flag, two subclass hooks, the threads
 * a subclass runs and the tasks it still holds. shutdown and shutdownNow route into destory and
 * destoryNow, and a shared guard lets exactly one caller run destory0 or destoryNow0. Termination
 * is judged only from threads(): isTerminated checks liveness, while awaitTermination joins each
 * thread against a shrinking time budget. Every submit variant wraps the task in a future and
 * passes it to the subclass execute, and invokeAll and invokeAny are built on submit.
 */
package v.common.unit.thread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import v.Shutdownable;
import v.VObject;
import v.VRunnable;
import v.common.unit.promise.PromiseCallback;
import v.common.unit.promise.SimplePromise;

/**
 * 线程池抽象类
 */
abstract class VAbsExecutorService implements VObject, ExecutorService, Shutdownable {

	/**
	 * Counter shared by every executor instance and advanced only through the class-locked
	 * getIncNum, so each instance gets a distinct executorId.
	 */
	private static int			incNum	= 0;

	private static final synchronized int getIncNum() {
		return incNum++;
	}

	protected final int			executorId	= getIncNum();
	protected Thread.UncaughtExceptionHandler	exHandler;
	/**
	 * Volatile so worker loops and execute see the change without locking once another thread sets
	 * it.
	 */
	protected volatile boolean	destory		= false;

	/**
	 * Name is built from the concrete class, the executor id and the index, e.g. a VExecutor with
	 * id 3 names its first worker "VExecutor-3-worker-0".
	 */
	final String getWorkerName(int idx) {
		String n = getClass().getSimpleName();
		StringBuilder s = new StringBuilder(n.length() + 16);
		s.append(n).append('-').append(executorId).append("-worker-").append(idx);
		return s.toString();
	}

	@Override
	public final boolean isShutdown() {
		return isDestory();
	}

	@Override
	public final void shutdown() {
		destory();
	}

	@Override
	public final List<Runnable> shutdownNow() {
		// The stop is signalled before the pending tasks are collected, so the list is whatever
		// remainTasks reports at that moment; a repeated call still returns it although the hook
		// runs only once.
		destoryNow();
		return remainTasks();
	}

	@Override
	public final void destory() {
		if (_destory()) {
			destory0();
		}
	}

	@Override
	public final void destoryNow() {
		if (_destory()) {
			destoryNow0();
		}
	}

	/**
	 * Double-checked: the volatile read skips the lock once destroyed, and the recheck under the
	 * lock lets only one of several racing callers get true.
	 */
	private final boolean _destory() {
		if (destory) {
			return false;
		}
		synchronized (this) {
			if (destory) {
				return false;
			}
			destory = true;
			return true;
		}
	}

	/**
	 * Both hooks are empty by default; subclasses override them to stop their workers.
	 */
	protected void destory0() {}

	protected void destoryNow0() {}

	@Override
	public final boolean isInit() {
		return true;
	}

	@Override
	public final boolean isDestory() {
		return destory;
	}

	public final Thread.UncaughtExceptionHandler getExceptionHandler() {
		return exHandler;
	}

	public void setExceptionHandler(Thread.UncaughtExceptionHandler handler) {
		exHandler = handler;
	}

	/**
	 * A VRunnable receives its own failure through cause; any other task's failure goes to the
	 * configured handler, or to the thread's ThreadGroup when none is set.
	 */
	protected final void handleException(Thread t, Runnable r, Throwable e) {
		if (r instanceof VRunnable)
			((VRunnable) r).cause(e);
		else {
			(exHandler != null ? exHandler : t.getThreadGroup()).uncaughtException(t, e);
		}
	}

	@Override
	public final boolean isTerminated() {
		// An empty thread collection counts as terminated.
		for (Thread t : threads()) {
			if (t.isAlive()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public final boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		long remain = unit.toMillis(timeout);
		// Snapshot copy, so iteration stays stable while the subclass collection changes.
		Collection<? extends Thread> ts = new ArrayList<Thread>(threads());
		int ok = 0, len = ts.size();
		// Each live thread is joined for the remaining milliseconds and the elapsed time is
		// deducted. The result is false when a thread is still alive after its join, or when the
		// budget reaches zero before every thread is visited: with 100 ms and two threads, a first
		// join that uses all 100 ms leaves ok at 1 of 2. A zero timeout returns true only when
		// there are no threads.
		for (Thread t : ts) {
			if (remain > 0) {
				if (t.isAlive()) {
					long start = System.currentTimeMillis();
					t.join(remain);
					long pass = System.currentTimeMillis() - start;
					remain -= pass;
					if (t.isAlive()) {
						return false;
					}
				}
				++ok;
			} else {
				break;
			}
		}
		return ok == len;
	}

	protected abstract <T extends Thread> Collection<T> threads();

	protected abstract List<Runnable> remainTasks();

	public abstract void executeFirst(Runnable command);

	@Override
	public final <T> VFuture<T> submit(Callable<T> command) {
		// The VFutureCallable is both the Runnable handed to execute and the future returned.
		VFutureCallable<T> t = new VFutureCallable<T>(command);
		execute(t);
		return t;
	}

	@Override
	public final <T> VFuture<T> submit(Runnable command, T result) {
		VFutureRunner<T> t = new VFutureRunner<T>(command, result);
		execute(t);
		return t;
	}

	@Override
	public final Future<?> submit(Runnable command) {
		return submit(command, null);
	}

	@Override
	public final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> cs) throws InterruptedException {
		// A timeout of 0 means no limit in the private overload.
		return invokeAll(cs, 0);
	}

	@Override
	public final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> cs, long timeout, TimeUnit unit) throws InterruptedException {
		return invokeAll(cs, unit.toMillis(timeout));
	}

	private final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> cs, long timeout) throws InterruptedException {
		boolean ok;
		// A timeout below 1 ms, including zero and negative values, means waiting without limit;
		// timeout is forced to 1 only so the loop's timeout > 0 guard keeps passing.
		if (timeout < 1) {
			ok = true;
			timeout = 1;
		} else ok = false;
		List<Future<T>> list = new LinkedList<Future<T>>();
		// Every task is submitted before any is waited on, and the futures are returned in
		// submission order.
		for (Callable<T> c : cs) {
			list.add(submit(c));
		}
		for (Future<T> r : list) {
			if (timeout > 0) {
				if (ok) {
					((VFuture<T>) r).sync();
				} else {
					// Each bounded wait gets what is left of the budget, and once it is used up
					// the remaining futures are returned unwaited. For example, with 50 ms for
					// three tasks, a first wait that takes 50 ms leaves the other two unwaited.
					long start = System.currentTimeMillis();
					((VFuture<T>) r).sync(timeout);
					long pass = System.currentTimeMillis() - start;
					timeout -= pass;
				}
			} else break;
		}
		return list;
	}

	@Override
	public final <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
		try {
			return invokeAny(tasks, 0);
		} catch (TimeoutException e) {
			// never happen!!
			return null;
		}
	}

	@Override
	public final <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return invokeAny(tasks, unit.toMillis(timeout));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private final <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout) throws InterruptedException, ExecutionException, TimeoutException {
		InvokeAnyCallback<T> ca = new InvokeAnyCallback<T>();
		List<Future<T>> list = new LinkedList();
		// Submission stops early once an already submitted task has reported through the callback.
		for (Callable<T> c : tasks) {
			if (ca.isFinish()) break;
			list.add(submit(c).addCallback(ca));
		}
		ca.sync(timeout);
		// The TimeoutException is raised only for a positive timeout.
		if (!ca.isFinish() && timeout > 0)
			throw new TimeoutException();
		// The promise holds the first future that reported, so the value comes from that future's
		// get.
		return ca.hr().get();
	}

	/**
	 * Completes a promise with the first future whose callback fires; it carries the future
	 * itself, not its value.
	 */
	private static final class InvokeAnyCallback<T> implements PromiseCallback<VFuture<T>> {

		protected final SimplePromise<Future<T>>	p;

		public InvokeAnyCallback() {
			p = new SimplePromise<Future<T>>();
		}

		@Override
		public void onResult(VFuture<T> hr) {
			p.succ(hr);
		}

		public final boolean isFinish() {
			return p.isFinish();
		}

		public final boolean sync(long timeout) throws InterruptedException {
			return p.sync(timeout).isFinish();
		}

		public final Future<T> hr() {
			return p.hr();
		}

	}

}
