/*
 * Runs one producer and stepSize consumer steps in order over a power-of-two ring of prebuilt
 * objects, each slot going to one thread per step. The producer claims with product, fills
 * item(cursor) and calls finishProduct; then each step claims with consume(pull), works and calls
 * finishConsume, and the last step frees the slot. A slot's state equals the index of the step now
 * allowed to read it.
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
 * define 线程数的生产消费
 * @param <T>
 */
public final class SingleProductLine<T> implements VObject,Shutdownable , WaitStandard{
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
	///////////////////////////////////////////////////////////////
	private final int stepSize,capacity,mask;
	private final T[] cache;
	private final AtomicIntegerArray states;
	private final AtomicLong pMaxLimit;
	private final LR product,line[];
	private final ThreadCtrl pctrl;private final ThreadCtrl[] lctrl;
	private volatile boolean isLoop,isRun;
	
	//构建容器
	@SuppressWarnings("unchecked")
	public SingleProductLine(ObjBuilder<T> builder,int cacheHintSize,int stepSize){
		cacheHintSize = cacheHintSize > MIN_CACHE_SIZE ? cacheHintSize : MIN_CACHE_SIZE;
		stepSize = stepSize > 1 ? stepSize : 1;
		// Next power of two at or above the hint: 65 becomes 128, 64 stays 64.
		final int cacheSize = 1 << (32 - Integer.numberOfLeadingZeros(cacheHintSize - 1));
		//---------------------------------------------------------------------------------
		this.stepSize = stepSize;
		this.capacity = cacheSize;
		this.mask = cacheSize - 1;
		this.cache = (T[]) new Object[cacheSize];
		this.states = new AtomicIntegerArray(cacheSize);
		// Number of slots the producer may claim: cacheSize at first, plus one per slot the last
		// step frees.
		this.pMaxLimit = new AtomicLong(cacheSize);
		this.product = new LR(cacheSize,0);
		this.line = new LR[stepSize + 1];
		this.pctrl = new ThreadCtrl();
		this.lctrl = new ThreadCtrl[stepSize + 1];
		this.isLoop = true;
		this.isRun = true;
		//生成对象
    	for(int size = 0 ;size < cacheSize ;size ++ ){	
    		this.cache[size] = builder.build();
    		this.states.set(size, IDX_DESTORY);
    	}
    	line[0] = product;
    	// The last step notifies lctrl[stepSize], which is the producer's controller.
    	lctrl[stepSize] = pctrl;
    	for(int i = 0 ;i < stepSize;++i){
    		lctrl[i] = new ThreadCtrl();
    		line[i + 1] = new LR(0,0);
    	}
	}
	/**
	 *<br/>线程循环停止，线程锁中断
	 */
	@Override
	public final void destory() {
		isRun = false;
	}
	@Override
	public final void destoryNow() {
		destory();isLoop = false;
	}
	@Override
	public final boolean isInit(){
		return true;
	}
	@Override
	public final boolean isDestory() {
		return !isRun;
	}
	/**
	 * 取步长
	 * @return
	 */
	public final int stepSize(){
		return stepSize;
	}
	/**
	 * 取容量
	 * @return
	 */
	public final int capacity(){
		return capacity;
	}
	//////////////////////////////////////////////////////////////////
	/**
	 * <h1>generate Pull line<h1/>
	 * @return
	 */
	public final long product(){
		return product0(0);
	}
	/**
	 * <h1>generate Pull line<h1/>
	 * @param waitSize
	 * @return
	 */
	public final long tryProduct(int waitSize){
		return product0(waitSize);
	}
	/**
	 * 生成线程序列
	 * @param waitSize
	 * @return
	 */
	private final long product0(int waitSize){
		// Because stop is the producer's own cursor, after destory the producer stops as soon as
		// no freed slot is left.
		return isRun ? idx(product.read		//取链上最低index
				,pMaxLimit					//取对象上限
				,product.limit				//取writer最大值
				,product.read					//获取自身
				,pctrl									//等待线程控制器
				,IDX_DESTORY,waitSize) : IDX_DESTORY;
	}
	/**
	 * <h1>生产完成<h1/>
	 * @param cursor
	 */
	public final void finishProduct(long cursor){
		states.set((int)(mask & cursor) , 0);
		lctrl[0]._notify();
	}
	/////////////////////////////////////////////////////////
	/**
	 * <h1>consume Pull line<h1/>
	 * @param pull
	 * @return
	 */
	public final long consume(int pull){
		return consume0(pull,0);
	}
	/**
	 * <h1>consume Pull line<h1/>
	 * @param pull
	 * @param waitSize
	 * @return
	 */
	public final long tryConsume(int pull , int waitSize){
		return consume0(pull,waitSize);
	}
	/**
	 * 消费策略
	 * @param pull
	 * @param waitSize
	 * @return
	 */
	private final long consume0(int pull ,int waitSize){
		final LR prev = line[pull],next = line[pull + 1];
		// Step pull may claim up to the previous step's claim cursor, but moveLimit passes only
		// slots in state pull, finished by that step; threads with the same pull share next.read,
		// so each slot goes to one of them.
		return idx(product.read			//取生成对象前一个对象的index
				,prev.read					//获取前一个对象的index
				, next.limit					//取消费链的上一条的index
				,next.read						//获取自身消费链号的index
				,lctrl[pull]							//等待线程控制器
				,pull									//要求的状态值,即当前消费链号
				,waitSize);
	}
	/**
	 * 通用策略<br>
	 * <p>prev读链和next消费链的 IDX_EMTRY等待机制；
	 * <p>stop的IDX_DESTORY停止机制；
	 * @param stop
	 * @param prev
	 * @param next
	 * @param self
	 * @param ctrl
	 * @param error
	 * @param waitSize
	 * @return
	 */
	private final long idx(AtomicLong stop,AtomicLong prev,AtomicLong next
			,AtomicLong self,ThreadCtrl ctrl,int error,int waitSize){
		long altLimit = next.get();
		for(int i = 0 ;isLoop;){
			final long cursor = self.get();
			final long idx = cursor + 1;//页面序列
	    	// Claims are CAS increments of self below next; the cached altLimit is re-read only
	    	// when the cursor seems to have reached it.
	    	if(cursor >= altLimit && cursor >= (altLimit = next.get())){
	    		if(!moveLimit(states,prev ,next ,cursor,mask,error))
	    		{
	    			// After destory, consumers stop once caught up with the producer's cursor, so
	    			// produced items are still drained.
	    			if(!isRun && cursor >= stop.get())return IDX_DESTORY;
	    			i = ctrl._wait(i);
	    			if(waitSize > 0 && i > waitSize)return  IDX_EMTRY;
	    		}else if(cursor < (altLimit = next.get())){
	    			if(self.compareAndSet(cursor, idx))return cursor;
	    			i = 0;
	    		}
	    	}else{
	    		if(self.compareAndSet(cursor, idx))return cursor;
	    	}
		}
		return IDX_DESTORY;
	}
	/**
	 * 当前消费完成
	 * @param pull
	 * @param cursor
	 */
	public final void finishConsume(int pull , long cursor){
		int idx = (int)(mask & cursor);
		// States count finished steps: with stepSize 3 a slot goes 0, 1, 2, 3, and reaching 3
		// frees it and raises the producer's bound.
		if(states.incrementAndGet(idx) == this.stepSize){
			states.set(idx, IDX_DESTORY);
			pMaxLimit.incrementAndGet();//生产可以+1
		}
		// Notified on every finish; after the last step lctrl[stepSize] is the producer.
		lctrl[pull + 1]._notify();
	}
	////////////////////////////////////////////////////////////
	/**
	 * 移动limit
	 * @param states
	 * @param prev
	 * @param next
	 * @param self
	 * @param mask
	 * @param error
	 * @return
	 */
	private final boolean moveLimit(AtomicIntegerArray states
			,AtomicLong prev , AtomicLong next
			,long self ,int mask,int error){
		// Extends next toward prev over consecutive slots in state error, stopping at the first
		// mismatch; a failed CAS is not retried, as the caller re-reads next. Returns whether
		// cursor self now lies below the limit.
		final long limit = prev.get() , prev0 = next.get();
		long inc = prev0;
		while(inc < limit && states.get((int)(mask & inc)) == error)++inc;
    	if(inc > prev0)next.compareAndSet(prev0, inc);
    	return self < inc;
    }
	/**
	 * <h1>digest object<h1/>
	 * @param directory
	 * @return T
	 */
	public final T item(long directory){
		return cache[(int)(mask & directory)];
	}
	//---------------------------------------------------------------------	
	/**
	 * <p>标值
	 *
	 */
	private final static class LR{
		public final AtomicLong limit,read;
		public LR(int limit,int read){
			this.limit = new AtomicLong(limit);
			this.read = new AtomicLong(read);
		}
	}
	/**
	 * <p>生产/消费的线程控制器
	 *
	 */
	private final static class ThreadCtrl{
		/** 线程统计，有循环使用 */
		private volatile int waiting;
		private int waitable;
		public ThreadCtrl(){
			waiting = 0;
			waitable = 0;
		}
    	/**
    	 * 等待
		 * @param waitCount
		 */
		public final int _wait(int waitCount){
				// Returned counts are passed back in, escalating from spin to yield, parkNanos and
				// a timed wait; -1 means a notify arrived and the next call restarts at 0.
				if(waitCount > STOP_COUNT){
					if(waitable > 0)return -1;
					else synchronized(this){
						if(waitable > 0)return -1;
						this.waiting ++;
						try{wait(WAIT_MS);}catch(InterruptedException e){}
						this.waiting --;
					}
				}else{
					if(waitCount > YIELD_COUNT)LockSupport.parkNanos(PARK_NANO);
					else if(waitCount > LOOP_COUNT)Thread.yield();
					else if(waitCount == -1)this.waitable --;
				}
				return waitCount < Short.MAX_VALUE ? ++ waitCount : waitCount;
    	}
    	public final void _notify(){
			// Sets waitable to CORE_NUM so that many callers skip the monitor wait, then wakes
			// sleepers; locks only when a thread waits.
			if(waiting > 0)
				synchronized(this){
					this.waitable = VContext.CORE_NUM;
				if(waiting > 0)notifyAll();
				}
    	}
	}
}
