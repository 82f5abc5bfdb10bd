/*
 * Fixed pool of VThreadLoop workers, each running its own task loop, where a task's hash picks the
 * worker. The requested size is rounded up to a power of two so that hash & mask always lands on a
 * valid index, and the same hash always reaches the same worker. Shutdown is forwarded to every
 * worker's own destory or destoryNow.
 */
package v.common.unit.thread;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import v.VContext;

/**
 * 线程池
 */
public final class VExecutor extends VAbsExecutorService {

	private final VThreadLoop[]			workers;
	private final int					mask;
	private final List<VThreadLoop>	threads;

	public VExecutor() {
		this(VContext.CORE_NUM_DOUBLE);
	}

	public VExecutor(int core) {
		this(core, true);
	}

	public VExecutor(int core, boolean daemon) {
		if (core <= 0) {
			core = VContext.CORE_NUM_DOUBLE;
		}
		// Rounds up to a power of two. For 6, the value 5 has 29 leading zeros, so shift is 3,
		// giving 8 workers with mask 7; a size of 1 stays 1 with mask 0.
		int shift = 32 - Integer.numberOfLeadingZeros(core - 1);
		core = 1 << shift;
		mask = core - 1;
		workers = new VThreadLoop[core];
		// All workers are created and the threads list is fixed before any worker is started.
		for (int i = 0; i < core; i++) {
			workers[i] = new VThreadLoop(getWorkerName(i), daemon);
		}
		threads = Arrays.asList(workers);
		for (VThreadLoop w : workers) {
			w.start();
		}
	}

	@Override
	public void setExceptionHandler(Thread.UncaughtExceptionHandler handler) {
		super.setExceptionHandler(handler);
		for (VThreadLoop w : workers) {
			w.setUncaughtExceptionHandler(handler);
		}
	}

	@Override
	protected final void destory0() {
		for (VThreadLoop w : workers) {
			w.destory();
		}
	}

	@Override
	protected final void destoryNow0() {
		for (VThreadLoop w : workers) {
			w.destoryNow();
		}
	}

	public final VThreadLoop worker() {
		// A thread that is itself a loop gets that loop; other threads are spread by id, e.g. id
		// 13 with mask 7 picks worker 5.
		VThreadLoop r = VThreadLoop.curLoop();
		if (r == null) {
			long i = Thread.currentThread().getId();
			r = workers[(int) (i & mask)];
		}
		return r;
	}

	/**
	 * There is no masking here, so idx must be from 0 to coreNum() - 1.
	 */
	public final VThreadLoop workerByIdx(int idx) {
		return workers[idx];
	}

	public final VThreadLoop workerByHash(int hash) {
		// Masking also clears the sign bit, so negative hashes work: -1 with mask 7 gives 7.
		hash &= mask;
		return workers[hash];
	}

	@Override
	public final void execute(Runnable command) {
		// The default hashCode is the object's identity hash, so distinct tasks spread; pass an
		// explicit hash to pin related tasks to one worker.
		execute(command.hashCode(), command);
	}

	public final void execute(int hash, Runnable command) {
		hash &= mask;
		VThreadLoop w = workers[hash];
		w.execute(command);
	}

	@Override
	public void executeFirst(Runnable command) {
		executeFirst(command.hashCode(), command);
	}

	public final void executeFirst(int hash, Runnable command) {
		hash &= mask;
		VThreadLoop w = workers[hash];
		w.executeFirst(command);
	}

	public final int coreNum() {
		return workers.length;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Collection<VThreadLoop> threads() {
		return threads;
	}

	@Override
	protected List<Runnable> remainTasks() {
		List<Runnable> list = new LinkedList<Runnable>();
		// Collects each worker's tasks, in worker order.
		for (VThreadLoop w : workers) {
			list.addAll(w.tasks);
		}
		return list;
	}

}
