/*
 * Marks a container whose contents can be emptied with one clear call.
 */
package v;

/**
 * 可清空的容器
 */
public interface Clearable {

    void clear();
}
