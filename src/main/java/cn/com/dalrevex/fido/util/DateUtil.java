/*
 * Formats calendar dates relative to now, using per-thread SimpleDateFormat instances because that
 * class is not thread-safe.
 */
package cn.com.dalrevex.fido.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */

public final class DateUtil {

	private static ThreadLocal<SimpleDateFormat> dateTimeFormats = new DateTimeFormatHolder();
	private static ThreadLocal<SimpleDateFormat> dateFormats = new DateFormatHolder();
	private static ThreadLocal<SimpleDateFormat> timeFormats = new TimeFormatHolder();


	/**
	 * 获取当前时间之后多少天的日期
	 */
	public static String formatDateAfterDays(int days) {
		// Negative days count back: -15 gives the date fifteen days before today as yyyy-MM-dd,
		// which LogFileFilter uses as its cutoff.
		Calendar calendarInstance = Calendar.getInstance();
		calendarInstance.add(Calendar.DATE, days);
		Date date = calendarInstance.getTime();
		SimpleDateFormat format = dateFormats.get();
		if (format == null) {
			format = dateTimeFormats.get();
		}
		if (date == null) {
			return "";
		}
		return format.format(date);
	}

}
