/*
 * Runs tasks one at a time on its own thread, taking them from the head of a deque to which
 * execute appends and executeFirst prepends. Tasks go to the handler when one was given, otherwise
 * to the executeWork and cause hooks. The running flag controls whether tasks are accepted and
 * isLoop controls whether the thread keeps looping, so destory lets queued tasks drain while
 * destoryNow stops the loop at its next check. When idle, the thread backs off through _wait, and
 * _notify signals it only while it is blocked on the deque's monitor.
 */
package v.common.unit.worker;

import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.locks.LockSupport;

import v.WaitStandard;
import v.common.unit.thread.VThread;

/**
 * <p>
 * 工作循环 VWorkerLoop.java.
 * <p>
 */
public class VWorkerLoop<T> extends VThread implements VWorker<T> {
    private final ConcurrentLinkedDeque<T>      tasks   = new ConcurrentLinkedDeque<T>();
    private final VWorkHandler<T>               handler;

    private volatile boolean              isInit; // 是否初始化
    private volatile boolean              running; // 逻辑运行态
    private volatile boolean              isLoop; // 线程运行态
    /**
     * True only while the thread is inside the timed wait; it is set and cleared under the tasks
     * monitor.
     */
    private volatile boolean              waiting;
    /**
     * False means a wake-up arrived just as the thread left its wait; the next wait or park step
     * then returns -1 instead of blocking.
     */
    private volatile boolean              waitable;

    public VWorkerLoop() {
        this(false);
    }

    public VWorkerLoop(VWorkHandler<T> handler) {
        this(handler, getThreadName(VWorkerLoop.class), false);
    }

    public VWorkerLoop(boolean daemon) {
        this(null, getThreadName(VWorkerLoop.class), daemon);
    }

    public VWorkerLoop(VWorkHandler<T> handler, boolean daemon) {
        this(handler, getThreadName(VWorkerLoop.class), daemon);
    }

    public VWorkerLoop(String name, boolean daemon) {
        this(null, name, daemon);
    }

    public VWorkerLoop(VWorkHandler<T> handler, String name, boolean daemon) {
        super(name, daemon);
        this.handler = handler;
    }

    @Override
    public final synchronized void start() {
        isLoop = running = isInit = true;
        waiting = false;
        waitable = true;
        super.start();
    }

    @Override
    public final boolean isInit() {
        // Reports the running flag, which is true from start until destory or destoryNow.
        return running;
    }

    @Override
    public final boolean isDestory() {
        // True only after start has run and a destroy call has since cleared running.
        return isInit && !running;
    }

    @Override
    public final void destory() {
        running = false;
    }

    @Override
    public final void destoryNow() {
        destory();
        isLoop = false;
    }

    @Override
    public final void execute(T task) {
        // Tasks offered while running is false, either before start or after a destroy, are
        // dropped and no signal is sent.
        if(addLast(task)) {
            _notify();
        }
    }
    
    @Override
    public final void executeFirst(T task) {
        if(addFirst(task)) {
            _notify();
        }
    }

    private final boolean addLast(T task) {
        if(running) {
            tasks.addLast(task);
            return true;
        }
        return false;
    }
    private final boolean addFirst(T task) {
        if(running) {
            tasks.addFirst(task);
            return true;
        }
        return false;
    }
    
    /**
     * Does nothing while the thread is spinning or parked. The recheck under the lock catches a
     * thread that left the wait in between and clears waitable, so that thread's next wait or park
     * step returns -1.
     */
    private final void _notify() {
        if(waiting) {
            synchronized (tasks) {
                if(waiting) {
                    tasks.notify();
                } else {
                    waitable = false;
                }
            }
        }
    }

    /**
     * Back-off ladder in which low counts spin, then yield, then take a short park, then a timed
     * wait on tasks; the count rises by one per call and stops at Short.MAX_VALUE. A -1 result is
     * fed back in and, when it reaches the last branch, re-arms waitable and returns 0 to restart
     * the spin.
     */
    private final int _wait(int times) {
        if(times > WaitStandard.STOP_COUNT) {
            if(!waitable) {
                return -1;
            }
            synchronized (tasks) {
                if(waitable){
                    waiting = true;
                    try {
                        tasks.wait(WaitStandard.WAIT_MS);
                    } catch (InterruptedException e) {
                    }
                    waiting= false;
                } else {
                    return -1;
                }
            }
        } else if(times > WaitStandard.YIELD_COUNT) {
            LockSupport.parkNanos(WaitStandard.PARK_NANO);
            if(!waitable) {
                return -1;
            }
        } else if(times > WaitStandard.LOOP_COUNT) {
            Thread.yield();
        } else if(times == -1) {
            waitable = true;
        }
        return times < Short.MAX_VALUE ? ++times : times;
    }

    @Override
    protected final void run0() {
        if(handler == null) {
            execute0(tasks);
        } else {
            execute1(tasks, handler);
        }
    }
    private final void execute0(ConcurrentLinkedDeque<T> tasks) {
        T task = null;
        int checks = 0;
        while (isLoop) {
            if((task = tasks.pollFirst()) != null) {
                checks = 0;
                try {
                    executeWork(task);
                } catch (Throwable t) {
                    cause(task, t);
                }
                continue;
            }
            // Reached only with an empty deque, so a plain destory finishes every queued task
            // before exiting, while destoryNow ends the loop at its next test of isLoop.
            if(!running) {
                break;
            }
            checks = _wait(checks);
        }
    }
    private final void execute1(ConcurrentLinkedDeque<T> tasks, VWorkHandler<T> handler) {
        T task = null;
        int checks = 0;
        while (isLoop) {
            if((task = tasks.pollFirst()) != null) {
                checks = 0;
                try {
                    handler.executeWork(task);
                } catch (Throwable t) {
                    handler.cause(task, t);
                }
                continue;
            }
            if(!running) {
                break;
            }
            checks = _wait(checks);
        }
    }
    /**
     * Default hooks do nothing; subclasses override them when no handler is given.
     */
    protected void executeWork(T task) {
    }
    protected void cause(T work, Throwable t) {
    }
}
