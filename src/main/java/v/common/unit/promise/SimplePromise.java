package v.common.unit.promise;

/**
 * a value set once, waited for by others
 */
public class SimplePromise<T> {
	private T hr;
	private volatile boolean finish;
	
	/**
	 * the first value wins
	 */
	public final boolean succ(T hr) {
		synchronized (this) {
			if (finish) return false;
			this.hr = hr;
			finish = true;
			notifyAll();
			return true;
		}
	}
	
	public final boolean isFinish() {
		return finish;
	}
	
	/**
	 * wait until finished or ms pass, 0 = no limit
	 */
	public final SimplePromise<T> sync(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		synchronized (this) {
			while (!finish) {
				long remain = ms > 0 ? end - System.currentTimeMillis() : 0;
				if (ms > 0 && remain <= 0) break;
				wait(remain);
			}
		}
		return this;
	}
	
	public final T hr() {
		return hr;
	}
}
