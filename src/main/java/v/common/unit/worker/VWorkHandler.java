package v.common.unit.worker;

/**
 * <p>
 * 工作处理器 VWorkHandler.java.
 * <p>
 */
public interface VWorkHandler<W> {

    void executeWork(W work);

    /**
     * executeWork抛出的异常
     */
    void cause(W work, Throwable t);
}
