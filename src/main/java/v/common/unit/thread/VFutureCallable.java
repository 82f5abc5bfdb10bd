/*
 * Adapts a Callable: running the future calls it, and its return value or thrown exception becomes
 * the outcome.
 */
package v.common.unit.thread;

import java.util.concurrent.Callable;

/**
 * Callable的结果
 */
public class VFutureCallable<T> extends VFuture<T> {

	private final Callable<T>	callable;

	public VFutureCallable(Callable<T> callable) {
		this.callable = callable;
	}

	@Override
	protected T call0() throws Exception {
		return callable.call();
	}
}
