/*
 * Day comparison uses the default zone's calendar; the formatters apply the device's time and date
 * formats in a zone the caller chooses.
 */
package app.core.util;

import android.content.Context;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {
	public static boolean isSameDay(Date a, Date b) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		// Compares year and day of year, so 23:59 and 00:01 the next day differ although they are
		// two minutes apart.
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	public static String formatTime(Context context, Date date, TimeZone zone) {
		java.text.DateFormat format = DateFormat.getTimeFormat(context);
		format.setTimeZone(zone);
		return format.format(date);
	}

	public static String formatDate(Context context, Date date, TimeZone zone) {
		java.text.DateFormat format = DateFormat.getDateFormat(context);
		format.setTimeZone(zone);
		return format.format(date);
	}
}
