/*
 * Combines the task and its result: an executor runs it as a Runnable, and the subclass's call0
 * computes the outcome. The state leaves RUNNING once, under the object's lock in finish, becoming
 * success, failure or cancel, and the value or exception goes into result. Waiters blocked in sync
 * are woken by notifyAll. Callbacks gathered while running are detached under the lock and then
 * called outside it, on the thread that finished the task. get turns a failure into
 * ExecutionException and a cancel into CancellationException.
 */
package v.common.unit.thread;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import v.common.unit.promise.PromiseCallback;

/**
 * 任务结果，同时是交给线程执行的任务
 */
public abstract class VFuture<T> implements Future<T>, Runnable {

	/**
	 * The state moves only from RUNNING to one of the other three, never back.
	 */
	private static final int	RUNNING	= 0, SUCC = 1, FAIL = 2, CANCEL = 3;

	private volatile int		state	= RUNNING;
	private Object				result;
	private List<PromiseCallback<VFuture<T>>>	callbacks;

	/**
	 * 计算结果
	 */
	protected abstract T call0() throws Exception;

	@Override
	public final void run() {
		// A task cancelled before it starts never calls call0. If it is cancelled while running,
		// finish rejects the late result.
		if (state != RUNNING) return;
		try {
			finish(SUCC, call0());
		} catch (Throwable t) {
			// Catches Throwable, so even an Error becomes a FAIL outcome instead of escaping to
			// the worker thread.
			finish(FAIL, t);
		}
	}

	private final boolean finish(int s, Object r) {
		List<PromiseCallback<VFuture<T>>> cs;
		synchronized (this) {
			// The first finish wins; later calls return false and leave result untouched.
			if (state != RUNNING) return false;
			result = r;
			state = s;
			notifyAll();
			cs = callbacks;
			callbacks = null;
		}
		if (cs != null) {
			for (PromiseCallback<VFuture<T>> c : cs) {
				c.onResult(this);
			}
		}
		return true;
	}

	/**
	 * 完成时回调，已完成则立即回调
	 */
	public final VFuture<T> addCallback(PromiseCallback<VFuture<T>> c) {
		synchronized (this) {
			// The check and the add share finish's lock, so a callback is never lost: it is either
			// in the list finish takes, or it runs here at once.
			if (state == RUNNING) {
				if (callbacks == null) callbacks = new LinkedList<PromiseCallback<VFuture<T>>>();
				callbacks.add(c);
				return this;
			}
		}
		c.onResult(this);
		return this;
	}

	public final VFuture<T> sync() throws InterruptedException {
		return sync(0);
	}

	/**
	 * 等待结果，最多ms毫秒，0为不限
	 */
	public final synchronized VFuture<T> sync(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (state == RUNNING) {
			long remain = end - System.currentTimeMillis();
			// Any ms below 1 waits with no limit. With ms = 500, the loop returns after about 500
			// ms even while the state is still RUNNING, and wait releases the lock so finish can
			// run.
			if (ms < 1) wait();
			else if (remain > 0) wait(remain);
			else break;
		}
		return this;
	}

	@Override
	public final boolean cancel(boolean mayInterruptIfRunning) {
		// mayInterruptIfRunning is ignored: a running thread is not interrupted, and cancelling a
		// finished future returns false.
		return finish(CANCEL, null);
	}

	@Override
	public final boolean isCancelled() {
		return state == CANCEL;
	}

	@Override
	public final boolean isDone() {
		return state != RUNNING;
	}

	@Override
	public final T get() throws InterruptedException, ExecutionException {
		return sync().result();
	}

	@Override
	public final T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		// The timeout is raised to at least 1 ms because sync treats 0 as no limit, so get(0,
		// unit) times out instead of blocking.
		if (sync(Math.max(1, unit.toMillis(timeout))).state == RUNNING) throw new TimeoutException();
		return result();
	}

	@SuppressWarnings("unchecked")
	private final T result() throws ExecutionException {
		if (state == CANCEL) throw new CancellationException();
		if (state == FAIL) throw new ExecutionException((Throwable) result);
		return (T) result;
	}
}
