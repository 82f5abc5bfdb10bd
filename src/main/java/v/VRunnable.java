package v;

/**
 * 自带异常处理的任务
 */
public interface VRunnable extends Runnable {

    /**
     * run抛出的异常
     */
    void cause(Throwable t);
}
