/*
 * Holds the CPU core count, read once when the class loads, and twice that count.
 */
package v;

/**
 * 运行环境
 */
public final class VContext {

    /**
     * cpu核数
     */
    public static final int CORE_NUM = Runtime.getRuntime().availableProcessors();

    public static final int CORE_NUM_DOUBLE = CORE_NUM * 2;

    private VContext() {
    }
}
