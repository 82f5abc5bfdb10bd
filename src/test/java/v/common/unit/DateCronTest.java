/*
 * Checks DateCron.nextTime for a fixed minute, a five-minute interval and a fixed hour, including
 * carries into the next hour, day, month and year.
 */
package v.common.unit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class DateCronTest {

	/**
	 * Local time from Calendar, with clear() first so milliseconds are zero; the month is
	 * zero-based.
	 */
	private static long time(int year, int month, int date, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, date, hour, minute, second);
		return c.getTimeInMillis();
	}

	@Test
	void givesTheNextFixedPointAndTheNextIntervalPoint() {
		DateCron fifthMinute = new DateCron(-1, 5, 0);
		DateCron everyFiveMinutes = new DateCron(-1, -5, 0);
		assertEquals(time(2026, 5, 10, 11, 5, 0), fifthMinute.nextTime(time(2026, 5, 10, 10, 7, 30)));
		// 10:04:59 gives 10:05:00 in the same hour, while 10:07:30 above has passed minute 5 and
		// waits for 11:05.
		assertEquals(time(2026, 5, 10, 10, 5, 0), fifthMinute.nextTime(time(2026, 5, 10, 10, 4, 59)));
		assertEquals(time(2026, 5, 10, 10, 10, 0), everyFiveMinutes.nextTime(time(2026, 5, 10, 10, 7, 30)));
		// A time already on a five-minute point gives the next point, not itself.
		assertEquals(time(2026, 5, 10, 10, 15, 0), everyFiveMinutes.nextTime(time(2026, 5, 10, 10, 10, 0)));
	}

	@Test
	void carriesAcrossTheEndOfAnHourAndADay() {
		DateCron everyFiveMinutes = new DateCron(-1, -5, 0);
		assertEquals(time(2026, 5, 10, 11, 0, 0), everyFiveMinutes.nextTime(time(2026, 5, 10, 10, 57, 30)));
		assertEquals(time(2026, 5, 11, 0, 0, 0), everyFiveMinutes.nextTime(time(2026, 5, 10, 23, 57, 30)));
		assertEquals(time(2026, 5, 11, 0, 5, 0), new DateCron(-1, 5, 0).nextTime(time(2026, 5, 10, 23, 7, 0)));
	}

	@Test
	void aFixedHourPastTodayMovesToTheFirstOfTheNextMonthOrYear() {
		DateCron cron = new DateCron(3, 0, 0);
		// Hour 3 has passed on a month's last day, so the next run is the first of the following
		// month.
		assertEquals(time(2026, Calendar.FEBRUARY, 1, 3, 0, 0), cron.nextTime(time(2026, Calendar.JANUARY, 31, 10, 0, 0)));
		assertEquals(time(2027, Calendar.JANUARY, 1, 3, 0, 0), cron.nextTime(time(2026, Calendar.DECEMBER, 31, 10, 0, 0)));
	}
}
