/*
 * Marks an object that can be torn down with one destory call.
 */
package v;

/**
 * 可销毁的对象
 */
public interface Destoryable {

    void destory();
}
