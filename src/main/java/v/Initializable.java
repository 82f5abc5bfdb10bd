/*
 * Marks an object that must be set up with one init call.
 */
package v;

/**
 * 可初始化的对象
 */
public interface Initializable {

    void init();
}
