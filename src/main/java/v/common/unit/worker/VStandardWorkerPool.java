/*
 * Runs submitted work on a pool that grows and shrinks with load. execute and executeFirst push
 * onto the shared deque and bump workSize. A submit onto an empty queue starts the first worker or
 * signals an idle one, while a longer queue adds a worker once its length passes a threshold that
 * rises with the square of the worker count. Workers poll the deque and back off through _wait
 * when it is empty; after idling past idleTime they ask handleIdleWorker to retire them while more
 * than minIdle remain. After construction, worker creation and retirement happen under the queue
 * monitor, which is also the wait and notify object.
 */
package v.common.unit.worker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import v.Destoryable;
import v.WaitStandard;
import v.common.unit.thread.VThread;

/**
 * <p>
 * 标准工作池 VStandardWorkerPool.java.
 * <p>
 */
public class VStandardWorkerPool<W> extends VWorkerAbsPool<W> {

    public static final long              MIN_IDLE_TIME = 100L;
    /**
     * Bounds for idleTime, in milliseconds: 100 ms up to one day.
     */
    public static final long              MAX_IDLE_TIME = 24 * 60 * 60 * 1000L;
    protected final int                         minIdle;
    protected final int                         maxTotal;
    protected final long                        idleTime;
    protected final int                         workerTaskFactor;
    protected int                               incWorkerId;
    /**
     * Drops as soon as a worker is picked to retire, before its thread ends and leaves workers.
     */
    protected int                               workerSize;
    protected final ConcurrentLinkedQueue<Worker> workers;
    protected final AtomicInteger               workSize;
    protected final ConcurrentLinkedDeque<W>    queue;
    protected final boolean                     daemon;
    protected int                               taskThreshold;
    /**
     * Pending wake-ups, set to 16 by each signal and consumed one per worker through the -1 path
     * of _wait.
     */
    protected volatile int                      waitable;

    /**
     * 
     * @param size 线程数
     * @param factor 因子
     * @return 新增线程的任务数阈值
     */
    private static final int caculateThreshold(int size, int factor) {
        // With factor 8, one worker gives 8, two give 32 and three give 72, so each extra thread
        // needs a much longer queue; zero workers give 0.
        return size * size * factor;
    }

    public VStandardWorkerPool(VWorkHandler<W> handler, int minIdle, int maxTotal) {
        this(handler, minIdle, maxTotal, 3 * 1000L);
    }

    public VStandardWorkerPool(VWorkHandler<W> handler, int minIdle, int maxTotal, long idle) {
        this(handler, 0, minIdle, maxTotal, idle);
    }

    public VStandardWorkerPool(VWorkHandler<W> handler, int initSize, int minIdle, int maxTotal, long idle) {
        this(handler, initSize, minIdle, maxTotal, idle, 8, true);
    }

    public VStandardWorkerPool(VWorkHandler<W> handler, int initSize, int minIdleSize, int maxTotalSize, long idle, int taskFactor, boolean daemon) {
        super(handler);
        this.minIdle = minIdleSize > 0 ? minIdleSize : 0;
        this.maxTotal = maxTotalSize > minIdle ? maxTotalSize : minIdle;
        // For example, idle 50 is raised to 100, and a value above one day is cut to one day.
        this.idleTime = idle > MIN_IDLE_TIME ? (idle < MAX_IDLE_TIME ? idle : MAX_IDLE_TIME) : MIN_IDLE_TIME;
        this.workerTaskFactor = taskFactor > 0 ? taskFactor : 1;
        this.incWorkerId = 0;
        this.workerSize = 0;
        this.workers = new ConcurrentLinkedQueue<>();
        this.workSize = new AtomicInteger(0);
        this.queue = new ConcurrentLinkedDeque<>();
        this.waitable = 0;
        this.daemon = daemon;
        init(initSize);
    }

    private void init(int initSize) {
        final List<Worker> wes = new LinkedList<>();
        int i = 0;
        // Workers are created and counted before any starts; with initSize 0, none exist until the
        // first submit.
        while (i < initSize) {
            wes.add(addWorker());
            i++;
        }
        for (Worker worker : wes) {
            worker.start();
        }
    }

    @Override
    protected void destoryNow0() {
        // Iterates over a snapshot, since exiting workers remove themselves from workers.
        final Iterator<Worker> iterator = new ArrayList<>(workers).iterator();
        while (iterator.hasNext()) {
            iterator.next().destory();
        }
        workerSize = 0;
        _notifyAll();
    }
    @Override
    public void execute(W work) {
        if(destory) {
            return;
        }
        final int workSize = addWork(work);
        // 0 means the queue was empty before this add, so one worker is started or woken;
        // otherwise the queue length may call for another worker.
        if(workSize < 1) {
            checkWorkers();
        } else {
            checkWorkSize(workSize);
        }
    }

    @Override
    public void executeFirst(W work) {
        if(destory) {
            return;
        }
        final int workSize = addWorkFirst(work);
        if(workSize < 1) {
            checkWorkers();
        } else {
            checkWorkSize(workSize);
        }
    }

    public int workerSize() {
        return workerSize;
    }

    public int workSize() {
        return workSize.get();
    }

    private final void checkWorkers() {
        synchronized (queue) {
            // Starts the first worker without consulting maxTotal; otherwise grants 16 wake-ups
            // and signals one thread blocked on the queue.
            if(workerSize == 0) {
                addWorker().start();
            } else {
                waitable = 16;
                queue.notify();
            }
        }
    }
    private final void checkWorkSize(int workSize) {
        if(workSize > taskThreshold && workerSize < maxTotal) {
            synchronized (queue) {
                // Repeated under the lock with the live count so that racing submits do not each
                // add a worker. With one worker and factor 8 the threshold is 8, so a submit that
                // finds 9 items queued starts a second worker and the threshold becomes 32.
                if(this.workSize.get() > taskThreshold && workerSize < maxTotal) {
                    addWorker().start();
                }
            }
        }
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
    /**
     * Apart from init, callers hold the queue lock; ids are never reused, and the caller must
     * start the returned thread.
     */
    private final Worker addWorker() {
        Worker worker = new Worker(this, getWorkerName(incWorkerId++), daemon);
        workers.add(worker);
        workerSize++;
        taskThreshold = caculateThreshold(workerSize, workerTaskFactor);
        return worker;
    }
    private final void handleIdleWorker(Worker worker) {
        if(workerSize > minIdle) {
            synchronized (queue) {
                // Retires the caller only if the pool still has more than minIdle workers, this
                // one is still running and nothing is queued. The count and threshold drop at
                // once; removal from workers waits until the thread leaves run0.
                if (workerSize > minIdle && worker.running && queue.isEmpty()) {
                    workerSize--;
                    taskThreshold = caculateThreshold(workerSize, workerTaskFactor);
                    worker.destory();
                }
            }
        }
    }
    private final void removeWorker(Worker worker) {
        workers.remove(worker);
    }
    private final int _wait(int times) {
        if(times > WaitStandard.STOP_COUNT) {
            if(waitable > 0) {
                return -1;
            }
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
        // Same ladder as the simple pool, but the count stops at Short.MAX_VALUE.
        return times < Short.MAX_VALUE ? ++times : times;
    }
    private final void _notifyAll() {
        synchronized (queue) {
            waitable = 16;
            queue.notifyAll();
        }
    }

    private static final class Worker extends VThread implements Destoryable {

        protected final VStandardWorkerPool   pool;
        protected volatile boolean            running;
        
        public Worker(VStandardWorkerPool pool, String name, boolean daemon) {
            super(name, daemon);
            this.pool = pool;
            this.running = true;
        }

        @Override
        protected void run0() {
            Object work = null;
            final VStandardWorkerPool pool = this.pool;
            final VWorkHandler handler = pool.handler;
            final long idleTime = pool.idleTime;
            long idleTimes = 0L;
            int checks = 0;
            long current = 0L;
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
                // Idle time counts only in the blocking phase: the wall-clock length of each wait
                // is summed, and once the sum passes idleTime the worker asks to retire.
                if(checks > WaitStandard.STOP_COUNT) {
                    current = System.currentTimeMillis();
                    checks = pool._wait(checks);
                    idleTimes += System.currentTimeMillis() - current;
                    if(idleTimes > idleTime) {
                        pool.handleIdleWorker(this);
                        // If the worker is kept, it asks again after about one more second of
                        // waiting; with idleTime 3000 and 3050 ms summed, the total drops to 2050,
                        // and the next request comes once it passes 3000.
                        idleTimes -= 1000L;
                    }
                    continue;
                }
                // Any step outside the blocking phase resets the idle total.
                idleTimes = 0L;
                checks = pool._wait(checks);
            }
            // Runs however the loop ends, so the worker always leaves workers; it then prints its
            // toString to standard output.
            pool.removeWorker(this);
            System.out.println(toString());
        }

        @Override
        public void destory() {
            this.running = false;
        }

    }

}
