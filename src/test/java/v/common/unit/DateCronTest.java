package v.common.unit;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;

import org.junit.jupiter.api.Test;

class DateCronTest {

	private static long time(int year, int month, int date, int hour, int minute, int second) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, date, hour, minute, second);
		return c.getTimeInMillis();
	}

	@Test
	void aFixedHourPastTodayMovesToTheFirstOfTheNextMonthOrYear() {
		DateCron cron = new DateCron(3, 0, 0);
		assertEquals(time(2026, Calendar.FEBRUARY, 1, 3, 0, 0), cron.nextTime(time(2026, Calendar.JANUARY, 31, 10, 0, 0)));
		assertEquals(time(2027, Calendar.JANUARY, 1, 3, 0, 0), cron.nextTime(time(2026, Calendar.DECEMBER, 31, 10, 0, 0)));
	}
}
