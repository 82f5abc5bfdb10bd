/*
 * Base for worker pools. Each pool takes a sequential id that is used in worker thread names.
 * destory and destoryNow share one flag, so only the first of them to be called runs its subclass
 * hook, and every later call does nothing. Subclasses supply execute, executeFirst and the
 * optional hooks.
 */
package v.common.unit.worker;

/**
 * <p>
 * 工作池抽象类 VWorkerAbsPool.java.
 * <p>
 */
public abstract class VWorkerAbsPool<W> implements VWorker<W> {

    private static int                  incNum = 0;

    /**
     * The static lock gives pools built on several threads distinct ids: the first pool gets 0,
     * the next 1.
     */
    private static final synchronized int getIncNum() {
        return incNum++;
    }

    protected final int                 poolId = getIncNum();
    protected final VWorkHandler<W>     handler;
    protected boolean                   destory = false;

    public VWorkerAbsPool(VWorkHandler<W> handler) {
        this.handler = handler;
    }

    protected final String getWorkerName(int idx) {
        // A subclass FooPool with id 0 names worker 2 "FooPool-0-worker-2".
        return getClass().getSimpleName() + '-' + poolId + "-worker-" + idx;
    }

    @Override
    public final void destory() {
        if (_destory()) {
            destory0();
        }
    }

    @Override
    public final void destoryNow() {
        if (_destory()) {
            destoryNow0();
        }
    }

    /**
     * Test-and-set under the lock, so exactly one caller gets true.
     */
    private final synchronized boolean _destory() {
        if (destory) {
            return false;
        }
        destory = true;
        return true;
    }

    protected void destory0() {}

    protected void destoryNow0() {}

    @Override
    public final boolean isInit() {
        return true;
    }

    @Override
    public final boolean isDestory() {
        return destory;
    }

    @Override
    public abstract void execute(W work);

    @Override
    public abstract void executeFirst(W work);
}
