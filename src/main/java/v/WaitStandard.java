package v;

/**
 * 等待标准
 */
public interface WaitStandard {

    /**
     * 自循环次数
     */
    int LOOP_COUNT = 2;
    /**
     * yield次数
     */
    int YIELD_COUNT = LOOP_COUNT + 8;
    /**
     * stop次数
     */
    int STOP_COUNT = YIELD_COUNT + 100;
    /**
     * 停止等待毫秒数
     */
    int WAIT_MS = 10;
    /**
     * 停止等待纳秒数
     */
    int PARK_NANO = WAIT_MS * 2000;
}
