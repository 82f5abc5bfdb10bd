/*
 * Runs subclass work in run0, reports throwables through cause, and on exit releases the thread's
 * locals before calling onExit. VThreadLocal gives each local a small integer id and stores its
 * per-thread value at that index in an AutoArray of TLValue entries. The array is kept in tlMap on
 * a VThread, or in a NORMAL_TL holder on any other thread. Each value goes to the owning local's
 * destory, or, once that local is collected, is closed, destroyed or released by interface.
 */
package v.common.unit.thread;

import java.io.Closeable;

import java.lang.ref.WeakReference;
import java.util.PriorityQueue;

import v.Destoryable;
import v.Releasable;
import v.VRunnable;
import v.common.util.AutoArray;

public abstract class VThread extends Thread implements VRunnable{
    private static int incNum=0;

    private static final ThreadLocal<NormalTLMap> NORMAL_TL=new ThreadLocal<NormalTLMap>() {
        @Override
        protected NormalTLMap initialValue() {
            return new NormalTLMap();
        }
    };
    /**
     * Null until a local is first used on this thread; recycleTLMap skips a null array.
     */
    protected AutoArray<TLValue> tlMap;

    private static final class NormalTLMap {

        protected final AutoArray<TLValue> tlMap=new AutoArray<>(16,16);

        public NormalTLMap() {
        }

        @Override
        protected void finalize() throws Throwable{
            recycleTLMap(tlMap);
        }
    }

    /**
     * For example, two calls for VThread give "VThread-0" and "VThread-1"; the counter is shared
     * by all classes.
     */
    protected static final synchronized String getThreadName(Class<?> cls){
        String n=cls.getSimpleName();
        StringBuilder s=new StringBuilder(n.length()+6);
        s.append(n).append('-').append(incNum++);
        return s.toString();
    }

    public VThread(){
        this(false);
    }

    public VThread(boolean isDaemon){
        this(getThreadName(VThread.class),isDaemon);
    }

    public VThread(long stackSize){
        this(getThreadName(VThread.class),false,stackSize);
    }

    public VThread(String name,boolean isDaemon){
        this(name,isDaemon,0);
    }

    public VThread(boolean isDaemon,long stackSize){
        this(getThreadName(VThread.class),isDaemon,stackSize);
    }

    public VThread(String name,boolean isDaemon,long stackSize){
        this(null,name,isDaemon,stackSize);
    }

    /**
     * A null name gets a generated one; the daemon flag is set here because it cannot change after
     * start.
     */
    public VThread(ThreadGroup group,String name,boolean isDaemon,long stackSize){
        super(group,null,name==null?getThreadName(VThread.class):name,stackSize);
        super.setDaemon(isDaemon);
    }

    @Override
    public final void run(){
        try{
            run0();
        }catch(Throwable e){
            cause(e);
        }finally{
            recycleTLMap(tlMap);
            onExit();
        }
    }

    @Override
    public void cause(Throwable t){
        UncaughtExceptionHandler h=getUncaughtExceptionHandler();
        if(h==null){
            h=getThreadGroup();
        }
        h.uncaughtException(this,t);
    }

    protected abstract void run0();

    protected void onExit(){
    }

    /**
     * A slot whose local was collected passes a null local, so recycleRes uses the interface
     * checks.
     */
    private static final void recycleTLMap(AutoArray<TLValue> tlMap){
        if(tlMap==null)return;
        final int len=tlMap.length();
        for(int i=0;i<len;i++){
            final TLValue v=tlMap.get(i);
            if(v!=null){
                recycleRes(v.tl.get(),v.value);
            }
        }
    }

    /**
     * Only the first matching interface is used, and every throwable is swallowed so one failing
     * value does not stop the loop over the rest.
     */
    private static final void recycleRes(VThreadLocal tl,Object res){
        if(res==null){
            return;
        }
        try{
            if(tl!=null){
                tl.destory(res);
            }else{
                if(res instanceof Closeable){
                    ((Closeable)res).close();
                }else if(res instanceof Destoryable){
                    ((Destoryable)res).destory();
                }else if(res instanceof Releasable){
                    ((Releasable)res).release();
                }
            }
        }catch(Throwable t){
        }
    }

    protected static final class TLValue{

        /**
         * Weak so the local can be collected while threads still hold values; getValue checks it
         * by identity to find reused ids.
         */
        protected final WeakReference<VThreadLocal<?>> tl;
        protected Object value;

        public TLValue(VThreadLocal<?> tl,Object value){
            this.tl=new WeakReference<>(tl);
            this.value=value;
        }

        public Object setValue(Object value){
            Object v=this.value;
            this.value=value;
            return v;
        }
    }

    public static class VThreadLocal<T>{

        private static int incNumId=0;
        /**
         * Freed ids are reused smallest first: after 0, 1 and 2 are issued and 1 is freed, the
         * next locals get 1, then 3.
         */
        private static final PriorityQueue<Integer> ids=new PriorityQueue<>();

        private static final int incNum(){
            synchronized(ids){
                Integer id=ids.poll();
                return id==null?incNumId++:id;
            }
        }

        private static final void recycleId(int id){
            synchronized(ids){
                ids.add(id);
            }
        }

        private final int id;

        public VThreadLocal(){
            id=incNum();
        }

        /**
         * The first get on a thread stores initialValue's result, even null, so it runs once per
         * thread; after remove the slot remains and get returns null.
         */
        public final T get(){
            AutoArray<TLValue> tlMap=currentTLMap();
            TLValue v=getValue(tlMap);
            if(v==null){
                Object init=initialValue();
                tlMap.set(id,new TLValue(this,init));
                return (T)(init);
            }
            return (T)(v.value);
        }

        public final T set(T value){
            AutoArray<TLValue> tlMap=currentTLMap();
            TLValue v=getValue(tlMap);
            if(v==null){
                tlMap.set(id,new TLValue(this,value));
                return null;
            }
            return (T)(v.setValue(value));
        }

        /**
         * Keeps the slot and does not call destory on the old value.
         */
        public final T remove(){
            TLValue v=getValue(currentTLMap());
            return (T)(v==null?null:v.setValue(null));
        }

        private final TLValue getValue(AutoArray<TLValue> tlMap){
            TLValue v=tlMap.opt(id);
            if(v==null){
                return null;
            }
            if(v.tl.get()==this){
                return v;
            }
            // slot belongs to a collected local whose id was reused
            recycleRes(null,v.value);
            tlMap.set(id,null);
            return null;
        }

        protected T initialValue(){
            return null;
        }

        protected void destory(T value){
        }

        @Override
        public final int hashCode(){
            return id;
        }

        @Override
        protected final void finalize() throws Throwable{
            // Stale entries left under a reused id are cleared lazily by getValue.
            recycleId(id);
        }

        private static final AutoArray<TLValue> currentTLMap(){
            Thread curTr=Thread.currentThread();
            if(curTr instanceof VThread){
                AutoArray<TLValue> tlMap=((VThread)curTr).tlMap;
                return tlMap==null?(((VThread)curTr).tlMap=new AutoArray<>(16,16)):tlMap;
            }else{
                return NORMAL_TL.get().tlMap;
            }
        }
    }
}
