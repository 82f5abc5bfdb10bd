package v;

/**
 * 有生命周期的对象
 */
public interface VObject {

    /**
     * 停止，已有的工作完成后结束
     */
    void destory();
}
