package v.common.unit.worker;

import v.Shutdownable;
import v.VObject;

/**
 * <p>
 * 执行工作的线程或池 VWorker.java.
 * <p>
 */
public interface VWorker<T> extends VObject, Shutdownable {

    void execute(T work);

    /**
     * 优先执行
     */
    void executeFirst(T work);
}
