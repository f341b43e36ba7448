/*
 * Turns dates into display text and into the millisecond strings and ISO 8601 text used by queries
 * and sync. The display helpers format through Android's DateUtils against the current clock. The
 * timestamp helpers compute local midnight or a cutoff some days back and return it as a decimal
 * string. toMillis and toIso8601 convert between epoch milliseconds and UTC ISO text; toMillis
 * parses by hand the fraction and offset that its fixed pattern leaves out.
 */
package allen.town.focus.reader.util;

import allen.town.focus_common.util.Logger;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates for display and the timestamps the queries and sync APIs use (milliseconds as text,
 * ISO 8601).
 */
public class DateFormatter {

	/**
	 * Seven days in milliseconds: 604 800 000.
	 */
	private static final long WEEK = 7 * DateUtils.DAY_IN_MILLIS;

	/**
	 * "5 min. ago" within a week, the date after that; "" for no date.
	 */
	public static String formatDate(Context context, Date date) {
		if (date == null) {
			return "";
		}
		long time = date.getTime();
		long now = System.currentTimeMillis();
		// abs also covers future dates, so a date up to a week ahead also gets relative text.
		if (Math.abs(now - time) < WEEK) {
			// The smallest unit is the minute, so anything under a minute is given in minutes, not
			// seconds.
			return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS,
					DateUtils.FORMAT_ABBREV_RELATIVE).toString();
		}
		return DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
	}

	public static String formatToday() {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date());
	}

	public static String format(long time, String pattern) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	/**
	 * A list header for the day of date: "Today"/"Yesterday", otherwise weekday and date.
	 */
	public static String formatDay(Date date, Context context) {
		long time = date.getTime();
		long now = System.currentTimeMillis();
		// Only today and yesterday get relative text, at day resolution; other dates show weekday
		// and date.
		if (isSameDay(date, new Date(now)) || isSameDay(date, new Date(now - DateUtils.DAY_IN_MILLIS))) {
			return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.DAY_IN_MILLIS).toString();
		}
		return DateUtils.formatDateTime(context, time,
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_ALL);
	}

	public static boolean isSameDay(Date first, Date second) {
		if (first == null || second == null) {
			return false;
		}
		Calendar a = Calendar.getInstance();
		a.setTime(first);
		Calendar b = Calendar.getInstance();
		b.setTime(second);
		// Calendar.getInstance uses the default time zone, so days are compared as local calendar
		// days.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * Local midnight of today in milliseconds, as text.
	 */
	public static String todayStartTimestamp() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return String.valueOf(calendar.getTimeInMillis());
	}

	/**
	 * The moment the given number of days ago in milliseconds, as text; logged with the label.
	 */
	public static String cutoffTimestamp(int days, String logLabel) {
		// DAY_IN_MILLIS is long, so the product is computed in long: 30 days give 2 592 000 000 ms
		// without int overflow.
		long cutoff = System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS;
		Logger.debug("%s %s", logLabel, new Date(cutoff));
		return String.valueOf(cutoff);
	}

	/**
	 * Parses ISO 8601 such as 2013-02-19T15:33:38.449047Z or 2013-02-19T15:33:38+01:00.
	 */
	public static long toMillis(String iso) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			// The first 19 characters hold the date and time to the second, read as UTC; a shorter
			// string throws and ends in the catch.
			long time = format.parse(iso.substring(0, 19)).getTime();
			int i = 19;
			if (i < iso.length() && iso.charAt(i) == '.') {
				int start = ++i;
				while (i < iso.length() && Character.isDigit(iso.charAt(i))) {
					i++;
				}
				// Padded and then cut to three digits: .449047 gives 449 ms, and .5 gives 500.
				String fraction = (iso.substring(start, i) + "000").substring(0, 3);
				time += Integer.parseInt(fraction);
			}
			// +01:00 becomes 0100, which is 60 minutes; a plus offset is subtracted to reach UTC,
			// so 15:33:38+01:00 gives 14:33:38Z.
			if (i < iso.length() && (iso.charAt(i) == '+' || iso.charAt(i) == '-')) {
				String offset = iso.substring(i + 1).replace(":", "");
				int minutes = Integer.parseInt(offset.substring(0, 2)) * 60
						+ (offset.length() >= 4 ? Integer.parseInt(offset.substring(2, 4)) : 0);
				time -= (iso.charAt(i) == '+' ? 1 : -1) * minutes * DateUtils.MINUTE_IN_MILLIS;
			}
			return time;
		} catch (ParseException | RuntimeException e) {
			Logger.warn(e, "cannot parse date %s", iso);
			return 0;
		}
	}

	/**
	 * UTC with microseconds, as 2013-02-19T15:33:38.449000Z.
	 */
	public static String toIso8601(long time) {
		// Milliseconds are followed by a literal 000Z, giving the six fractional digits of the
		// example.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(time));
	}
}
