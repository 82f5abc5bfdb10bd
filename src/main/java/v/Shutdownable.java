/*
 * Marks an object that can stop at once and report its init and destory state.
 */
package v;

/**
 * 可立即停止的对象
 */
public interface Shutdownable {

    /**
     * 立即停止
     */
    void destoryNow();

    boolean isDestory();

    boolean isInit();
}
