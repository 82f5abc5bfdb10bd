/*
 * Computes the next firing time after a given instant from per-field rules: a non-negative second,
 * minute, hour, day or month is a fixed value, and a negative one is a step. nextTime sets fields
 * from seconds up to the year, and a field left at or before the start pushes the next larger
 * stepped field forward.
 */
package v.common.unit;

import java.util.Calendar;

/**
 * month/date/hour/minute/second<br>
 * >=0表示具体定点，如minute=5时就是每小时的第5分钟<br>
 * <0表示间隔，如minute=-5时就是每5分钟一次，即 0:0 0:5 0:10 0:15<br>
 *
 */
public class DateCron {
	protected final int month;
	protected final int date;
	protected final int hour;
	protected final int minute;
	protected final int second;
	/**
	 * 
	 * @param hour
	 * @param minute
	 * @param second
	 */
	public DateCron(int hour , int minute , int second){
		this(-1 , -1 , hour , minute , second);
	}
	/**
	 * 
	 * @param month
	 * @param date
	 * @param hour
	 * @param minute
	 * @param second
	 */
	public DateCron(int month , int date , int hour , int minute , int second){
		this.month = month;
		this.date = date;
		this.hour = hour;
		this.minute = minute;
		this.second = second;
	}

	/**
	 * 计算下一次的时间（精确到秒）
	 * @param time
	 * @return
	 */
	public long nextTime(long time){
		time = (time / 1000) * 1000;
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);

		set(calendar , time , Calendar.SECOND, second,59);
		set(calendar , time , Calendar.MINUTE, minute,59);
		set(calendar , time , Calendar.HOUR_OF_DAY, hour , 23);
		set(calendar , time , Calendar.DATE, date,getDateNumOfMonth(time));
		set(calendar , time , Calendar.MONTH, month, 11);
		set(calendar , time , Calendar.YEAR,-1,Integer.MAX_VALUE);
		return calendar.getTimeInMillis();
	}
	/**
	 * 设置一个字段：handler>=0时直接设值，<0时按间隔进到下一个倍数，超过max归0
	 * @param calendar
	 * @param base
	 * @param index
	 * @param handler
	 * @param max
	 */
	private void set(Calendar calendar,long base ,int index,int handler,int max){
		if(handler > -1)calendar.set(index,handler);
		else {
			// Example: DateCron(-1, -5, 0) at 10:07:30 first sets seconds to 0; then val=7 rounds
			// down to m=5, and 5<7 gives m=10, so the time is 10:10:00. The hour step then finds
			// that later than base and returns unchanged.
			handler = -handler;
			int val = calendar.get(index);
			int m = (val / handler) * handler;
			if(m < val)m += handler;
			else if(calendar.getTimeInMillis() <= base)m += handler ;
			else return ;
			// Wrapping does not carry by itself: at 10:57:30 the minute becomes 0, so 10:00:00 is
			// not after base and the hour step raises it to 11:00:00. The year, stepped by 1,
			// carries the same way.
			if(m > max)m = index == Calendar.DATE ? 1 : 0;
			calendar.set(index,m);
		}
	}
	/**
	 * 取当月天数
	 * @param time
	 * @return
	 */
	public static final int getDateNumOfMonth(long time){
		final Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.DATE, 1);
		// roll wraps within the month, so going back from day 1 lands on the month's last day
		// without changing the month.
		calendar.roll(Calendar.DATE, -1);
		return calendar.get(Calendar.DATE);
	}
	/**
	 * 取当月天数
	 * @param year
	 * @param month
	 * @return
	 */
	public static final int getDateNumOfMonth(int year,int month){
		final Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DATE, 1);
		calendar.roll(Calendar.DATE, -1);
		return calendar.get(Calendar.DATE);
	}
}
