/*
 * Coordinates one producer and a sequence of consumer chains over a ring of prebuilt objects,
 * where every reader of a chain is handed every slot. The producer claims a cursor with product,
 * fills item(cursor) and calls finishProduct. Each reader claims with consume and calls
 * finishConsume, which counts the slot's state up so the next chain, and finally the producer, may
 * take it. Cursors, limits and states are atomics shared by all threads, and ThreadCtrl objects
 * park idle threads until upstream work completes.
 */
package v.common.unit;

import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

import v.ObjBuilder;
import v.Shutdownable;
import v.VContext;
import v.VObject;
import v.WaitStandard;

/**
 * @param <T>
 */
public final class ProductLine <T> implements VObject ,Shutdownable , WaitStandard{
	/**
	 * 生产/消费的 destory 标记
	 */
	public final static int IDX_DESTORY = -1;
	/**
	 * <p>try方法等待超时的返回值
	 */
	public final static int IDX_EMTRY = -2;
	/**
	 * <p>最小缓存
	 */
	public final static int MIN_CACHE_SIZE = 64;
    /**
     * <p>sequence算法的时候，是2的幂次方
     */
	private final int cacheSize;
	/**
	 * <p>sequence算法的时候，是 cacheSize - 1
	 */
	private final int mask;
	/**
	 * <p>积压缓存的空间
	 */
	private final T caches[];
	/**
	 * <p>状态管理，值大表示进入链最多
	 */
	private final AtomicIntegerArray states;
	/** 生产link */
	private final AtomicLong pl,pw;
	/** 各管线的线程控制 */
	private final ThreadCtrl[] lctrls;
	/** lctrls的第一线程控制 */
	private final ThreadCtrl firstCtrl;
	/** 各管线的link */
	private final ProcessLink[] links;
	/** 生产是否运行中 */
    private volatile boolean isRun,isLoop;
    /**
     * <p>生产阀值
     * */
    private final int produceState;
    /**
     * <p>生产线等待线程控制
     */
    private final ThreadCtrl pctrl;
    /**
     * <p>最后一条消费线的进度，其writer作为生产线的读取上限
     */
    private final ProcessLink lastLink;
    /**
     * <p>指定缓存，指定每一个管线流程<br>
     * @param builder
     * @param cacheHintSize
     * @param processChain
     */
    public ProductLine(ObjBuilder< T > builder ,  int cacheHintSize , int ...processChain){
    	// Rounds the hint, raised to at least MIN_CACHE_SIZE, up to a power of two so cursor &
    	// mask picks a slot: 100 gives 99, with 25 leading zeros, so 1 << 7 = 128; 64 stays 64.
    	this.cacheSize = 1 << (32 - Integer.numberOfLeadingZeros((cacheHintSize > MIN_CACHE_SIZE ? cacheHintSize : MIN_CACHE_SIZE) - 1));
    	this.mask = cacheSize - 1;
        
    	//生产管理
    	caches = (T[]) new Object[cacheSize];
    	//状态管理
    	states = new AtomicIntegerArray(cacheSize);
    	//生产的数据
    	for(int size = 0 ;size < cacheSize ;size ++ ){	
    		caches[size] = builder.build();
    		states.set(size, IDX_DESTORY);
    	}
    	//生产临界
    	pl = new AtomicLong(cacheSize);
    	pw = new AtomicLong(0);
    	pctrl = new ThreadCtrl();
    	
    	links = new ProcessLink[processChain.length + 1];
    	lctrls = new ThreadCtrl[processChain.length + 1];
    	//计算生产完成标志
    	int processSum = 0;
    	int ri = 0;
    	for(int processRead : processChain){
    		// links[0] is the producer's; chain k uses links[k + 1], whose reqState sums the
    		// reader counts of earlier chains. With processChain {2, 1}, chain 0 needs state 0 and
    		// completes at 2, and chain 1 needs 2 and completes at 3, which is produceState.
    		links[ri + 1] = new ProcessLink(processSum,processRead);
    		lctrls[ri] = new ThreadCtrl();
    		processSum += processRead;
    		ri ++;
    	}
    	produceState = processSum;
    	//生产者link
    	links[0] = new ProcessLink(pl ,pw,processSum);
    	lastLink = links[ri];
    	// The last chain's writer counts slots it has freed and bounds the producer, so starting
    	// it at cacheSize lets the ring fill once before any recycling.
    	lastLink.writer.set(cacheSize);
    	lctrls[ri] = pctrl;
        firstCtrl = lctrls[0];
    	isRun = true;
    	isLoop = true;
    }
    /**
     * @see VObject#destory()
     */
    @Override
	public void destory() {
    	isRun = false;
    }
    /**
     * 立即停止所有的等待，使用于undeploy
     * @see Shutdownable#destoryNow()
     */
    @Override
	public void destoryNow() {
    	isRun = false;
    	isLoop = false;
	}
	/**
	 * @see Shutdownable#isDestory()
	 */
	@Override
	public boolean isDestory() {
		return !isRun;
	}
	/**
    * 取缓存大小
    * @return
    */
   public int cacheSize(){
   	return cacheSize;
   }
    /**
     * 根据下标取管理的对象
     * @param cursor
     * @return
     */
    public T item(long cursor){
    	return caches[(int) (cursor & mask)];
    }
    /**
     * 生产
     * @return
     */
    public long product(){
    	return isRun ? idx(0,lastLink.writer,pl, pw,IDX_DESTORY,pctrl) : IDX_DESTORY;
    }
    /**
     * 尝试
     * @param waitSize
     * @return
     */
    public long tryProduct(int waitSize){
    	return isRun ? idx(waitSize,lastLink.writer,pl, pw,IDX_DESTORY,pctrl) : IDX_DESTORY;
    }
    /**
     * 生产完成后，
     * @param cursor
     */
    public void finishProduct(long cursor){
    	// State 0 is chain 0's reqState, so this hands the slot to the first chain and wakes its
    	// waiters.
    	states.lazySet((int)(mask & cursor) , 0);
    	firstCtrl._notify();
    }
    /**
     * 阻塞下标，采用与product一样的阻塞模型。当返回-1时，说明已停止。完成后需要调用{@link ProductLine#finishConsume}
     * @param chainIdx
     * @param readerIdx
     * @return
     */
    public long consume(int chainIdx, int readerIdx) {
    	ThreadCtrl ctrl = lctrls[chainIdx];
    	ProcessLink prevLink = links[chainIdx];
        final ProcessLink link0 = links[chainIdx + 1];
        // Readers have separate cursors but share the chain's limit, so each reader gets each slot
        // once; the bound is the previous link's writer.
        return idx(0,prevLink.writer,link0.limit,link0.readers[readerIdx] , link0.reqState ,ctrl); 
    }
    /**
     * 与consume类似，增加waitSize
     * @param chainIdx
     * @param readerIdx
     * @param waitSize
     * @return
     */
    public long tryConsume(int chainIdx, int readerIdx, int waitSize) {
    	ThreadCtrl ctrl = lctrls[chainIdx];
    	ProcessLink prevLink = links[chainIdx];
        final ProcessLink link0 = links[chainIdx + 1];
        return idx(waitSize,prevLink.writer,link0.limit,link0.readers[readerIdx] , link0.reqState ,ctrl); 
    }
    /**
     * <p>消费完成，设置变量
     * @param chainIdx
     * @param cursor
     */
    public void finishConsume(int chainIdx,long cursor){
        final ProcessLink link0 = links[chainIdx + 1];
    	int idx = (int)(cursor & mask);
    	int val = states.incrementAndGet(idx);
    	// Only the finish that reaches finishState, when all readers of this and earlier chains
    	// are done, advances the writer. The writer is a completion count, not a slot position;
    	// moveLimit turns it into a position by scanning states in order.
    	if(val == link0.finishState){
    		if(val == produceState)states.lazySet(idx, IDX_DESTORY);
    		//链上全部完成，提高消费线或生产线
    		link0.writer.incrementAndGet();
    		lctrls[chainIdx + 1]._notify();
    	}
    }
    //--------------------------------------------------
    /**
     * <p>根据pl，pw做成线程转换机制。<br>
     * 
     * @param waitSize
     * @param readLimit
     * @param pl
     * @param pw
     * @param reqState
     * @param lctrl
     * @return
     */
    private long idx(int waitSize , AtomicLong readLimit,AtomicLong pl,AtomicLong pw,int reqState , ThreadCtrl lctrl){
    	// A caller owns cursor pre once its CAS moves pw from pre to pre + 1, allowed only while
    	// pre is below pl. At the limit it asks moveLimit to extend pl and otherwise backs off
    	// through lctrl.
    	final AtomicLong _pw = this.pw;//检查整条链是不是完成
    	final AtomicIntegerArray	_states = states;
    	final int _mask = mask;
    	long plv = pl.get();
    	for(int i = 0 ;isLoop ;){
        	long pre = pw.get();
        	long plvi = pre + 1;
	    	if(pre >= plv && pre >= (plv = pl.get())){
	    		if(!moveLimit(pre,_states,_mask,readLimit,pl,reqState)){
	    			// After destory, a consumer stops only once it has caught up with the
	    			// producer's cursor, so produced items are still drained; for the producer pw
	    			// is its own cursor.
	    			if(!isRun && pre >= _pw.get())return IDX_DESTORY;
	    			i = lctrl._wait(i);
	    			if(waitSize > 0 && i > waitSize)return  IDX_EMTRY;
	    		}
	    		else if(pre < (plv = pl.get())){
	    			if(pw.compareAndSet(pre, plvi))return pre;
	    			i = 0;
	    		}
	    	}else{
	    		if(pw.compareAndSet(pre, plvi))return pre;
	    	}
    	}
    	return IDX_DESTORY;
    }
    /**
     * 移动limit
     * @param pw
     * @param states
     * @param mask
     * @param readLimit
     * @param pl
     * @param reqState
     * @return
     */
    private final boolean moveLimit(long pw,AtomicIntegerArray states,int mask , AtomicLong readLimit,AtomicLong pl,int reqState){
    	// Advances pl from its current value toward readLimit over consecutive slots in state
    	// reqState, stopping at the first unfinished one so the limit stays contiguous when
    	// completions arrive out of order. Returns whether cursor pw now lies below the limit.
    	final long start = pl.get();
    	final long cwl = readLimit.get();
    	long inc = start;
    	for(long wl = inc ; wl < cwl;++wl){
    		if(states.get((int)(wl & mask)) != reqState)break;
    		++inc;
    	}
    	if(start < inc)pl.compareAndSet(start, inc);
    	return pw < inc;
    }
    /**
     * shutdown专用
     * @return
     */
	@Override
	public boolean isInit() {
		return isRun;
	}
    /**
     * Progress of one stage: readers are claim cursors, limit is the exclusive claim bound, and
     * writer is the completion count read by the next stage.
     */
    private final static class ProcessLink{
    	/**当前状态请求ID*/
    	public final int reqState,finishState;
    	/**上一个进度*/
    	public  final AtomicLong limit,readers[],writer;//pw,wl,rl

    	public ProcessLink(AtomicLong limit,AtomicLong writer,int reqState){
    		this.writer = writer;
    		this.limit = limit;
    		this.reqState = reqState;
    		this.finishState = 0;
    		this.readers = null;
    	}
    	public ProcessLink(int reqState,int readSize){
    		this.readers = new AtomicLong[readSize];
    		this.reqState = reqState;
    		this.finishState = reqState + readSize;
    		for(int i = 0 ;i < readSize ; i++)readers[i] = new AtomicLong(0L);
    		limit = new AtomicLong(0L);
    		writer = new AtomicLong(0L);
    	}
    }
	/**
	 * Escalating waiter: callers pass back the count it returns, so repeated empty waits move from
	 * spinning to yield, parkNanos and then a timed monitor wait, by thresholds from WaitStandard.
	 */
	private final static class ThreadCtrl{
		/** 线程统计，有循环使用 */
		private volatile int waitCount;
		private int waitable;
		public ThreadCtrl(){
			waitCount = 0;
			waitable = 0;
		}
    	/**
    	 * 等待，返回-1表示已被notify
		 * @param waitCount
		 */
		public final int _wait(int waitCount){
				if(waitCount > STOP_COUNT){
					// After a notify, waitable lets up to CORE_NUM callers return -1 instead of
					// sleeping; passing -1 back restarts the count at 0.
					if(waitable > 0)return -1;
					else synchronized(this){
						if(waitable > 0)return -1;
						this.waitCount ++;
						try{wait(WAIT_MS);}catch(InterruptedException e){}
						this.waitCount --;
					}
				}else{
					if(waitCount > YIELD_COUNT){
						LockSupport.parkNanos(PARK_NANO);
						if(waitable > 0)return -1;
					}
					else if(waitCount > LOOP_COUNT)Thread.yield();
					else if(waitCount == -1)this.waitable --;
				}
				return waitCount < Short.MAX_VALUE ? ++ waitCount : waitCount;
    	}
    	public final void _notify(){
			// The monitor is taken only when some thread sits in the timed wait.
			if(waitCount > 0)
				synchronized(this){
					this.waitable = VContext.CORE_NUM;
				if(waitCount > 0)notifyAll();
				}
    	}
	
    }
}
