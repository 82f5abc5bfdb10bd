/*
 * Makes objects of one type on each build call, and reports that type.
 */
package v;

/**
 * 对象构建器
 */
public interface ObjBuilder<T> {

    T build();

    /**
     * 构建对象的类型
     */
    Class<?> getType();
}
