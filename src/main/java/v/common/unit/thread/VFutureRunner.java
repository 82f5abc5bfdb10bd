/*
 * Adapts a Runnable: once it returns, the future succeeds with the fixed result given at
 * construction.
 */
package v.common.unit.thread;

/**
 * Runnable执行完成后给出指定结果
 */
public class VFutureRunner<T> extends VFuture<T> {

	private final Runnable	runnable;
	private final T			result;

	public VFutureRunner(Runnable runnable, T result) {
		this.runnable = runnable;
		this.result = result;
	}

	@Override
	protected T call0() {
		runnable.run();
		return result;
	}
}
