package v.common.unit.promise;

/**
 * called with the finished promise
 */
public interface PromiseCallback<P> {
	
	public void onResult(P hr);
}
