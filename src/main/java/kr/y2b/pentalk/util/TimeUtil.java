package kr.y2b.pentalk.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kr.y2b.pentalk.R;

/**
 * Parses server and notice times and turns them into display strings: "N분 전" under an hour,
 * "N시간 전" under a day, and yyyy.MM.dd after that.
 */
public class TimeUtil {
	private static Context mContext = null;

	private TimeUtil() {
	}

	/**
	 * Keeps the application context, which supplies the min_ago and hour_ago strings.
	 */
	public static void initialize(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * A time in the future (clock skew) counts as 0 minutes ago.
	 */
	public static String getTimeString(Date time) {
		long minutes = Math.max(0, System.currentTimeMillis() - time.getTime()) / (60 * 1000);
		if (minutes < 60) {
			return minutes + mContext.getString(R.string.min_ago);
		}
		long hours = minutes / 60;
		if (hours < 24) {
			return hours + mContext.getString(R.string.hour_ago);
		}
		return new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(time);
	}

	public static String getTimeString(String time) throws ParseException {
		return getTimeString(parseISODateTime(time));
	}

	/**
	 * Parses a server time such as 2012-05-01T10:15:30.123456, which is UTC with no zone. The
	 * fraction may be missing or already cut, and a space may stand for the 'T'.
	 */
	public static Date parseISODateTime(String time) throws ParseException {
		if (time == null) {
			throw new ParseException("null time", 0);
		}
		String s = time.trim().replace(' ', 'T');
		int dot = s.indexOf('.');
		if (dot >= 0) {
			s = s.substring(0, dot);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		format.setLenient(false);
		return format.parse(s);
	}

	/**
	 * Formats a notice date such as 2012-05-01 10:15:30 GMT.
	 */
	public static String getTumblrTimeString(String time) throws ParseException {
		if (time == null) {
			throw new ParseException("null time", 0);
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", Locale.US);
		format.setLenient(false);
		return getTimeString(format.parse(time.trim()));
	}
}
