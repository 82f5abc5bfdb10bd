/*
 * Runs submitted work items on a fixed set of coreNum threads, all created and started when the
 * pool is built. execute and executeFirst push onto the shared deque and bump the workSize
 * counter. Each Worker polls the deque, passes items to the pool handler and, when it finds
 * nothing, backs off through _wait. Only a submit that finds the counter at zero signals the
 * workers: it sets waitable to coreNum under the queue monitor so that parked or blocked workers
 * restart their spin.
 */
package v.common.unit.worker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import v.Destoryable;
import v.WaitStandard;
import v.common.unit.thread.VThread;

/**
 * <p>
 * 简单的工作池 VSimpleWorkerPool.java.
 * <p>
 */
public class VSimpleWorkerPool<W> extends VWorkerAbsPool<W> {

    /**
     * Clamped to at least 1; also the number of wake-ups each signal grants.
     */
    protected final int                         coreNum;
    protected final ConcurrentLinkedDeque<W>    queue;
    protected final AtomicInteger               workSize;
    protected final List<Worker>                workers;
    /**
     * Pending wake-ups; each worker that sees it above zero takes one back through the -1 path of
     * _wait.
     */
    protected volatile int                      waitable;
 
    public VSimpleWorkerPool(VWorkHandler<W> handler, int threadNum) {
        this(handler, threadNum, true);
    }

    public VSimpleWorkerPool(VWorkHandler<W> handler, int threadNum, boolean daemon) {
        super(handler);
        this.coreNum = threadNum > 0 ? threadNum : 1;
        this.queue = new ConcurrentLinkedDeque<>();
        this.workSize = new AtomicInteger(0);
        this.workers = new ArrayList<>(coreNum);
        this.waitable = 0;
        init(daemon);
    }

    private final void init(boolean daemon) {
        final int coreNum = this.coreNum;
        for (int i = 0; i < coreNum; i++) {
            workers.add(new Worker(this, getWorkerName(i), daemon));
        }
        for (Worker worker : workers) {
            worker.start();
        }
    }

    @Override
    protected void destoryNow0() {
        for (Worker worker : workers) {
            worker.destory();
        }
        // Wakes workers blocked on the queue monitor so they see their cleared running flag
        // instead of sleeping out the timeout.
        _notifyAll();
    }

    @Override
    public void execute(W work) {
        if(destory) {
            return;
        }
        // The count before this add: 0 means the queue was empty, so the workers are signalled;
        // with 3 items already queued, none is.
        if(addWork(work) < 1) {
            _notify();
        }
    }
    @Override
    public void executeFirst(W work) {
        if(destory) {
            return;
        }
        if(addWorkFirst(work) < 1) {
            _notify();
        }
    }

    public final int workSize() {
        return workSize.get();
    }
    public final int coreNum() {
        return coreNum;
    }

    private final int addWorkFirst(W work) {
        queue.addFirst(work);
        return workSize.getAndIncrement();
    }
    private final int addWork(W work) {
        queue.add(work);
        return workSize.getAndIncrement();
    }
    private final W popWork() {
        W w = queue.poll();
        if(w != null) {
            workSize.decrementAndGet();
        }
        return w;
    }
    private void _notify() {
        synchronized (queue) {
            waitable = coreNum;
            queue.notify();
        }
    }
    private final void _notifyAll() {
        synchronized (queue) {
            waitable = coreNum;
            queue.notifyAll();
        }
    }
    /**
     * Back-off step fed its own previous result; the count grows by one per call, capped at
     * Integer.MAX_VALUE, and moves from spinning to yield, a short park and finally a timed wait.
     * A -1 return means a wake-up is pending; passed back in, it reaches the last branch, takes
     * one unit of waitable and returns 0 to restart the spin.
     */
    private final int _wait(int times) {
        if(times > WaitStandard.STOP_COUNT) {
            if(waitable > 0) {
                return -1;
            }
            // Rechecked under the lock because _notify sets waitable while holding it, so a signal
            // sent between the first check and the wait is not lost.
            synchronized (queue) {
                if(waitable > 0){
                    return -1;
                }
                try {
                    queue.wait(WaitStandard.WAIT_MS);
                } catch (InterruptedException e) {
                }
            }
        } else if(times > WaitStandard.YIELD_COUNT) {
            LockSupport.parkNanos(WaitStandard.PARK_NANO);
            if(waitable > 0) {
                return -1;
            }
        } else if(times > WaitStandard.LOOP_COUNT) {
            Thread.yield();
        } else if(times == -1) {
            waitable--;
        }
        return times < Integer.MAX_VALUE ? ++times : times;
    }

    private static final class Worker extends VThread implements Destoryable {

        protected final VSimpleWorkerPool   pool;
        protected volatile boolean          running;
        
        public Worker(VSimpleWorkerPool pool, String name, boolean daemon) {
            super(name, daemon);
            this.pool = pool;
            this.running = true;
        }

        @Override
        public void destory() {
            this.running = false;
        }

        @Override
        protected void run0() {
            Object work = null;
            final VSimpleWorkerPool pool = this.pool;
            final VWorkHandler handler = pool.handler;
            int checks = 0;
            // A found item resets the back-off, and a Throwable from the handler goes to
            // handler.cause so the thread keeps running; the pool's destory flag ends the loop
            // only once the deque is empty.
            while (running) {
                if((work = pool.popWork()) != null) {
                    checks = 0;
                    try {
                        handler.executeWork(work);
                    } catch (Throwable t) {
                        handler.cause(work, t);
                    }
                    continue;
                }
                if(pool.destory) {
                    break;
                }
                checks = pool._wait(checks);
            }
        }

    }

}
