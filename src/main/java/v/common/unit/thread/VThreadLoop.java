/*
 * Runs a single-threaded event loop: any thread can queue Runnables on a concurrent deque, while
 * fixed-delay or cron-driven timer tasks sit in a sorted queue that only the loop thread changes.
 * Each pass runs at most one queued task, then every due timer task, then waits until the next
 * expiry or a notify. Other threads schedule timers by pushing an AddTaskRunner to the front of
 * the deque. After destory the loop drains queued tasks without running timers and then ends;
 * destoryNow also stops it after the current pass.
 */
package v.common.unit.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

import v.Shutdownable;
import v.VObject;
import v.VRunnable;
import v.common.unit.DateCron;
import v.common.util.SimpleNodeQueue;
import v.common.util.VNode;

public final class VThreadLoop extends VThread implements VObject,Shutdownable,Executor{

    /**
     * Re-queues the running task at the back of the deque; inside a timer task that is its
     * runnable, added as a plain task. From a plain task no notify is needed, since a pass that
     * ran a task skips the wait.
     */
    public static final boolean runAgain(){
        VThreadLoop l=curLoop();
        if(l==null){
            return false;
        }
        Runnable r=l.curRun;
        if(r==null){
            return false;
        }
        return l.addLast(r);
    }

    /**
     * Non-null only while a timer task runs on the loop thread; plain tasks see null.
     */
    public static final VTimerTask curTimerTask(){
        final VThreadLoop l=curLoop();
        return l==null?null:l.curNode;
    }

    /**
     * A cancelled periodic task is not re-added after this run; a cron task is dropped when it
     * next reaches the head.
     */
    public static final boolean cancelTask(){
        VThreadLoop l=curLoop();
        if(l==null){
            return false;
        }
        VTimerTask t=l.curNode;
        if(t==null){
            return false;
        }
        return t.cancel();
    }

    public static final VThreadLoop curLoop(){
        final Thread t=Thread.currentThread();
        return t.getClass()==VThreadLoop.class?(VThreadLoop)t:null;
    }

    protected final ConcurrentLinkedDeque<Runnable> tasks=new ConcurrentLinkedDeque<>();
    protected final TimerTaskQueue timerTasks=new TimerTaskQueue();
    /**
     * running gates new work and timers, and loop gates the outer while; init records that start
     * ran, so isDestory means started and then destroyed.
     */
    private volatile boolean init,running,loop;
    private volatile boolean isWait,waitable;
    /**
     * Written and read only on the loop thread, by exeRun, exeRunTask and the static helpers.
     */
    private Runnable curRun;
    private TimerAbsTask curNode;

    public VThreadLoop(){
        this(false);
    }

    public VThreadLoop(boolean isDaemon){
        this(getThreadName(VThreadLoop.class),isDaemon);
    }

    public VThreadLoop(String name,boolean isDaemon){
        super(name,isDaemon);
    }

    @Override
    public final synchronized void start(){
        running=loop=init=true;
        isWait=false;
        waitable=true;
        super.start();
    }

    @Override
    public boolean isInit(){
        return init;
    }

    @Override
    public boolean isDestory(){
        return init&&!running;
    }

    @Override
    public final void destory(){
        running=false;
        _notify();
    }

    @Override
    public void destoryNow(){
        loop=false;
        destory();
    }

    public final boolean isCurLoop(){
        return Thread.currentThread()==this;
    }

    @Override
    public final void execute(Runnable r){
        if(addLast(r)){
            _notify();
        }
    }

    public final void executeFirst(Runnable r){
        if(addFirst(r)){
            _notify();
        }
    }

    public final <T> VFuture<T> execute(Callable<T> c){
        VFutureCallable<T> vb=new VFutureCallable<>(c);
        execute(vb);
        return vb;
    }

    public final <T> VFuture<T> executeFirst(Callable<T> c){
        VFutureCallable<T> vb=new VFutureCallable<>(c);
        executeFirst(vb);
        return vb;
    }

    public final <T> VFuture<T> execute(Runnable t,T result){
        VFutureRunner<T> vb=new VFutureRunner<>(t,result);
        execute(vb);
        return vb;
    }

    public final <T> VFuture<T> executeFirst(Runnable t,T result){
        VFutureRunner<T> vb=new VFutureRunner<>(t,result);
        executeFirst(vb);
        return vb;
    }

    public final <T> VFuture<T> submit(Callable<T> c){
        VFutureCallable<T> vb=new VFutureCallable<>(c);
        execute(vb);
        return vb;
    }

    public final Future<?> submit(Runnable t){
        return submit(t,null);
    }

    public final <T> VFuture<T> submit(Runnable t,T result){
        VFutureRunner<T> vb=new VFutureRunner<>(t,result);
        execute(vb);
        return vb;
    }

    private final boolean addLast(Runnable r){
        if(running){
            tasks.addLast(r);
            return true;
        }
        return false;
    }

    private final boolean addFirst(Runnable r){
        if(running){
            tasks.addFirst(r);
            return true;
        }
        return false;
    }

    public final VTimerTask schedule(Runnable r,long delay){
        return schedule(r,delay,0);
    }

    public final VTimerTask schedule(Runnable r,long delay,long period){
        return schedule(Integer.MAX_VALUE,r,delay,period);
    }

    /**
     * A negative delay counts as zero and period 0 means a single run; for example, delay 500 at
     * time 10000 first expires at 10500. Returns null once the loop is no longer running.
     */
    public final VTimerTask schedule(int priority,Runnable r,long delay,long period){
        if(running){
            PeriodTaskNode node=new PeriodTaskNode(priority,r,period,System.currentTimeMillis()+(delay>0?delay:0));
            // Off the loop thread the node goes to the deque front, so only the loop thread
            // changes timerTasks and the node is added ahead of waiting queued work.
            if(this==Thread.currentThread()){
                timerTasks.add(node);
            }else{
                addFirst(new AddTaskRunner(timerTasks,node));
                _notify();
            }
            return node;
        }
        return null;
    }

    public final VTimerTask schedule(Runnable r,DateCron cron){
        return schedule(Integer.MAX_VALUE,r,cron);
    }

    public final VTimerTask schedule(int priority,Runnable r,DateCron cron){
        if(running){
            DateTaskNode node=new DateTaskNode(priority,r,cron);
            if(this==Thread.currentThread()){
                timerTasks.add(node);
            }else{
                addFirst(new AddTaskRunner(timerTasks,node));
                _notify();
            }
            return node;
        }
        return null;
    }

    // if the loop is not waiting yet, clear waitable so the next wait is skipped
    private final void _notify(){
        // isWait and waitable are read and changed only under the tasks lock, so a notify between
        // the empty poll and the wait is not lost.
        synchronized(tasks){
            if(isWait){
                tasks.notify();
            }else{
                waitable=false;
            }
        }
    }

    /**
     * A skipped wait resets waitable; the wait is at least 1 ms because Object.wait(0) would block
     * until notified. Interrupts are ignored.
     */
    private final void _wait(long milliseconds){
        synchronized(tasks){
            if(waitable){
                isWait=true;
                try{
                    tasks.wait(milliseconds>1?milliseconds:1);
                }catch(InterruptedException e){
                }
                isWait=false;
            }else{
                waitable=true;
            }
        }
    }

    @Override
    public final void run0(){
        final ConcurrentLinkedDeque<Runnable> tasks=this.tasks;
        final TimerTaskQueue timerTasks=this.timerTasks;

        // Wait time in ms: 25 when no task was polled, otherwise the time left on the first
        // pending timer; for example, a timer due in 40 ms makes the loop wait 40 ms.
        long atime=25;
        TimerAbsTask task;
        Runnable r;
        while(loop){
            if((r=tasks.pollFirst())==null){
                atime=25;
            }else{
                exeRun(r);
            }
            // Cancelled tasks are dropped lazily when they reach the head; timers are skipped once
            // running is false.
            while(running&&((task=timerTasks.first())!=null)){
                if(task.isCancel){
                    timerTasks.pop();
                    continue;
                }
                if(((atime=task.expireTime-System.currentTimeMillis())<1)){
                    timerTasks.pop();
                    exeRunTask(task);
                    // A repeating task is re-added at its new sorted place.
                    if(task.newExpireTime()){
                        timerTasks.add(task);
                    }
                }else{
                    break;
                }
            }
            // Only a pass with no queued task waits, so a busy queue is polled without delay; once
            // stopped, the empty pass ends the loop.
            if(r==null){
                if(running){
                    _wait(atime);
                }else{
                    break;
                }
            }
        }
    }

    private final void exeRun(Runnable r){
        curRun=r;
        try{
            r.run();
        }catch(Throwable t){
            handleException(r,t);
        }
        curRun=null;
    }

    private final void exeRunTask(TimerAbsTask task){
        curNode=task;
        exeRun(task.runnable);
        curNode=null;
    }

    /**
     * A VRunnable task handles its own throwable and the others go to the loop's cause; either way
     * the loop goes on.
     */
    private final void handleException(Runnable r,Throwable t){
        if(r instanceof VRunnable){
            ((VRunnable)r).cause(t);
        }else{
            cause(t);
        }
    }

    private static final class AddTaskRunner implements Runnable{

        private final TimerTaskQueue timerTasks;
        private final TimerAbsTask node;

        public AddTaskRunner(TimerTaskQueue timerTasks,TimerAbsTask node){
            this.timerTasks=timerTasks;
            this.node=node;
        }

        @Override
        public final void run(){
            timerTasks.add(node);
        }
    }

    private static final class TimerTaskQueue extends SimpleNodeQueue<TimerAbsTask>{

        public final TimerAbsTask first(){
            return firstNode();
        }

        public final TimerAbsTask pop(){
            return popFirstNode();
        }

        @SuppressWarnings("unchecked")
        public final void add(TimerAbsTask tt){
            addNodeSort(tt);
        }
    };

    public interface VTimerTask{

        public Runnable runnable();

        public boolean isCancel();

        public boolean cancel();
    }

    private abstract static class TimerAbsTask extends VNode<TimerAbsTask> implements VTimerTask{

        final Runnable runnable;
        final int priority;
        long expireTime;
        volatile boolean isCancel;

        public TimerAbsTask(int priority,Runnable runnable){
            this.priority=priority;
            this.runnable=runnable;
            this.isCancel=false;
        }

        @Override
        public final int compareTo(TimerAbsTask t){
            if(expireTime<t.expireTime){
                return -1;
            }else if(expireTime>t.expireTime){
                return 1;
            }
            if(priority<t.priority){
                return -1;
            }
            return priority==t.priority?0:1;
        }

        public abstract boolean newExpireTime();

        @Override
        public final Runnable runnable(){
            return runnable;
        }

        @Override
        public final boolean isCancel(){
            return isCancel;
        }

        @Override
        public final boolean cancel(){
            if(isCancel){
                return false;
            }
            isCancel=true;
            return true;
        }
    }

    private static final class PeriodTaskNode extends TimerAbsTask{

        final long period;

        public PeriodTaskNode(int priority,Runnable runnable,long period,long expireTime){
            super(priority,runnable);
            this.period=period;
            this.expireTime=expireTime;
        }

        @Override
        public final boolean newExpireTime(){
            if(period>0){
                if(isCancel){
                    return false;
                }
                expireTime+=period;
                return true;
            }
            return false;
        }
    }

    private static final class DateTaskNode extends TimerAbsTask{

        final DateCron cron;

        public DateTaskNode(int priority,Runnable runnable,DateCron cron){
            super(priority,runnable);
            this.cron=cron;
            newExpireTime();
        }

        @Override
        public boolean newExpireTime(){
            expireTime=cron.nextTime(System.currentTimeMillis());
            return true;
        }
    }
}
