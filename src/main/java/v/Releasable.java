/*
 * A resource that is given back by calling release.
 */
package v;

/**
 * 可释放的资源
 */
public interface Releasable {

    void release();
}
