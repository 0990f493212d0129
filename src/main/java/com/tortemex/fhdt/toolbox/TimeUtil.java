/*
 * Turns durations and second-based Unix timestamps into display strings. Outputs include rounded
 * durations from string resources, mm:ss clocks, and Chinese relative labels such as today,
 * yesterday, a weekday or N minutes ago. The calendar helpers isSameDay, isSameWeek and isYestoday
 * take seconds and multiply by 1000, and getDynamicDate builds on the first two. Date-only output
 * shares one thread-local yyyy-MM-dd formatter, and the calendar work uses the device's default
 * time zone and locale.
 */
package com.tortemex.fhdt.toolbox;

import android.content.res.Resources;

import com.tortemex.fhdt.FMApplication;
import com.tortemex.fhdthy.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {
	
	public static final long SECOND_IN_MILLIS = 1000;     // 一秒
	public static final long MINUTE_IN_MILLIS = SECOND_IN_MILLIS * 60;    // 一分钟
	public static final long HOUR_IN_MILLIS = MINUTE_IN_MILLIS * 60;      // 一小时
	public static final long DAY_IN_MILLIS = HOUR_IN_MILLIS * 24;         // 一天
	public static final long WEEK_IN_MILLIS = DAY_IN_MILLIS * 7;          // 一周
	/**
	 * A month is counted as 30 days and a year as 365, so the month and year buckets in
	 * showUpdateTime are approximate.
	 */
	public static final long MONTH_IN_MILLIS = DAY_IN_MILLIS * 30;        // 一月
	public static final long YEAR_IN_MILLIS = DAY_IN_MILLIS * 365;         // 一个普通年
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
	 */
	private static final ThreadLocal<SimpleDateFormat> dateFormater = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };
	
	/**
	 * Formats a duration for display as a rounded number of hours, minutes
	 * or seconds, using the largest unit that fits.
	 * 
	 * @param duration a duration in milliseconds
	 * @return the formatted duration as a {@code String}
	 */
	public static CharSequence formatDuration(long duration) {
		final Resources res = FMApplication.getAppContext().getResources();
		if (duration >= HOUR_IN_MILLIS) {
			// Adding half a unit before integer division rounds to the nearest unit: 5,400,000 ms
			// (1.5 h) gives (1,800,000 + 5,400,000) / 3,600,000 = 2 hours.
			int hours = (int) ((30 * MINUTE_IN_MILLIS + duration) / HOUR_IN_MILLIS);
			return res.getString(R.string.duration_hours, hours);
		} else if (duration >= MINUTE_IN_MILLIS) {
			int minutes = (int) ((30 * SECOND_IN_MILLIS + duration) / MINUTE_IN_MILLIS);
			return res.getString(R.string.duration_minutes, minutes);
		}
		// Under a minute the value rounds to whole seconds, so 59,600 ms gives (500 + 59,600) /
		// 1000 = 60 seconds rather than one minute.
		int seconds = (int) ((500 + duration) / SECOND_IN_MILLIS);
		return res.getString(R.string.duration_seconds, seconds);
	}
	
	
	/**
	 * 获得动态时间格式
	 * @param latest_time
	 * @return
	 */
	public static String getDynamicDate(long latest_time) {
		// The argument is a Unix time in seconds; it is scaled to milliseconds here and divided
		// back when passed to the second-based helpers.
		latest_time = latest_time * 1000;
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(latest_time);
		String ftime = "";
		// 现在的时间
        Calendar cal = Calendar.getInstance();
        // 判断是否是同一天
		boolean ifsameDay = isSameDay(latest_time / 1000, (cal.getTimeInMillis() / 1000));
		// The labels are checked in order: the same calendar day gives today, a different year
		// gives earlier, and one day back gives yesterday. A date in the same week as now, per
		// isSameWeek, gives the weekday name, and anything else gives earlier.
		if (ifsameDay) {
			ftime = "今天";
		} else {
	         int lt = ca.get(Calendar.YEAR);
	         int ct = cal.get(Calendar.YEAR);
	         if (lt != ct) {
	        	 ftime = "更早";
			} else {
				lt = ca.get(Calendar.DAY_OF_YEAR);
				ct = cal.get(Calendar.DAY_OF_YEAR);
				int days = ct - lt;
				if (days == 0) {
					ftime = "今天";
				} else if (days == 1) {
					ftime = "昨天";
				} else {
					// 判断是否在同一个星期内
					boolean isSameWeek = isSameWeek(System
							.currentTimeMillis() / 1000, latest_time / 1000);
					if (isSameWeek) {
						Calendar c = Calendar.getInstance();
						c.setTimeInMillis(latest_time);
						ftime = "星期";
						// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and each value
						// appends one weekday character after 星期.
						switch (c.get(Calendar.DAY_OF_WEEK)) {
						case 1:
							ftime += "日";
							break;
						case 2:
							ftime += "一";
							break;
						case 3:
							ftime += "二";
							break;
						case 4:
							ftime += "三";
							break;
						case 5:
							ftime += "四";
							break;
						case 6:
							ftime += "五";
							break;
						case 7:
							ftime += "六";
							break;
						}
					} else {
						ftime = "更早";
					}
				}
			}
		}
		return ftime;
	}
	
	
	/**
	 * 判断是不是同一周<br>
	 * 周日与相邻一周的周一至周六视为同一周
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static boolean isSameWeek(long date1, long date2) {
		// Both arguments are in seconds. Weeks come from WEEK_OF_YEAR of the default Calendar, and
		// dates in different calendar years never count as the same week.
		Calendar ca = Calendar.getInstance();
		ca.setTimeInMillis(date1 * 1000);
		Calendar ca2 = Calendar.getInstance();
		ca2.setTimeInMillis(date2 * 1000);
		if (ca.get(Calendar.YEAR) != ca2.get(Calendar.YEAR)) {// 不同年
			return false;
		} else {
			int week = ca.get(Calendar.WEEK_OF_YEAR);
			int week2 = ca2.get(Calendar.WEEK_OF_YEAR);
			int dayWeek = ca.get(Calendar.DAY_OF_WEEK);
			int dayWeek2 = ca2.get(Calendar.DAY_OF_WEEK);
			// With weeks starting on Sunday, a Sunday in week 10 and a Wednesday in week 9 give
			// week - week2 = 1 and return true. The same Sunday with a Wednesday of week 10
			// returns false, and two non-Sunday days match only with equal week numbers.
			if (week == week2 && dayWeek == dayWeek2) {
				return true;
			} else if (dayWeek == Calendar.SUNDAY
					|| dayWeek2 == Calendar.SUNDAY) {
				if (week == week2) {
					return false;
				}
				// The sign shows which argument is in the later week, so only a Sunday one week
				// after a non-Sunday day counts, in either argument order.
				int absval = week - week2;
				if (absval == 1) {
					if (dayWeek == Calendar.SUNDAY) {
						if (dayWeek2 != Calendar.SUNDAY)
							return true;
					}

				} else if (absval == -1) {
					if (dayWeek2 == Calendar.SUNDAY) {
						if (dayWeek != Calendar.SUNDAY)
							return true;
					}
				}
				return false;
			} else {
				if (week == week2)
					return true;
			}
			return false;
		}
	}
	
	/**
	 * 判断是不是同一天
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static boolean isSameDay(long date1, long date2) {
		Calendar cal1 = Calendar.getInstance();
		cal1.setTimeInMillis(date1 * 1000);
		Calendar cal2 = Calendar.getInstance();
		cal2.setTimeInMillis(date2 * 1000);
		// Year, month and day of month are compared in the default time zone, and the time of day
		// is ignored.
		boolean isSameYear = cal1.get(Calendar.YEAR) ==

		cal2.get(Calendar.YEAR);
		boolean isSameMonth = isSameYear
				&& cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH);
		boolean isSameDate = isSameMonth
				&& cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
		return isSameDate;
	}
	
	/**
	 * 将收听历史时间转化成00:00格式
	 * @param progress
	 * @return
	 */
	public static String castToListenHistoryTime(int progress) {
		// Milliseconds are truncated to whole seconds and minutes do not wrap at an hour:
		// 3,725,000 ms gives 62:05.
		progress /= 1000;
		int min = progress / 60;
		int sec = progress % 60;
		return String.format(Locale.getDefault(),"%02d:%02d", min, sec);
	}
	
	/**
	 * 转换为%02d:%02d格式显示
	 * @param time
	 * @return
	 */
	public static String convertTimeToPlayerShow(long time) {
		time /= 1000;
		long min = time / 60;
		long sec = time % 60;
		return String
				.format(Locale.getDefault(),"%02d:%02d", min, sec);
	}
	/**
	 * 转换为%02d'%02d''格式显示
	 * @param time
	 * @return
	 */
	public static String convertTimeToPlayerShow2(long time) {
		// Milliseconds become minutes and seconds marked with ' and '', so 125,000 ms gives
		// 02'05''.
		time /= 1000;
		long min = time / 60;
		long sec = time % 60;
		return String
				.format(Locale.getDefault(),"%02d'%02d''", min, sec);
	}

	/***
	 * 转换成我的音频中43分23秒的格式
	 * 
	 * @param time
	 * @return
	 */
	public static String convertToMyAudioDuration(long time) {
		// Here the input is already in seconds: 2603 gives 43分23秒, and 5 gives only 05秒 because
		// zero minutes are left out.
		long min = time / 60;
		long sec = time % 60;

		String temp = "";

		if (min == 0) {
			temp = String.format(Locale.getDefault(),"%02d秒", sec);
		} else {

			temp = String.format(Locale.getDefault(),"%02d分%02d秒", min, sec);

		}

		return temp;

	}
	
	public static String getIfengStatTime() {
		// A new formatter is built on each call, with a plus sign between the date and the time.
		SimpleDateFormat format = new SimpleDateFormat(
				"yyyy-MM-dd+HH:mm:ss", Locale.getDefault());
		return format.format(new Date());
	}
	
	
	/**
	 * 判断是否是昨天
	 * @param todayTime  传入的当前时间
	 * @param targetTime
	 * @return
	 */
	public static boolean isYestoday(long todayTime, long targetTime) {
		// Both arguments are in seconds. A target not earlier than todayTime, or in another
		// calendar year, returns false; otherwise the days of year must differ by exactly one.
		if (targetTime < todayTime) {
			
			Calendar ca = Calendar.getInstance();
			ca.setTimeInMillis(targetTime * 1000);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(todayTime * 1000);
	         int lt = ca.get(Calendar.YEAR);
	         int ct = cal.get(Calendar.YEAR);
	         if (lt != ct) {
				return false;
			} else {
				lt = ca.get(Calendar.DAY_OF_YEAR);
				ct = cal.get(Calendar.DAY_OF_YEAR);
				int days = ct - lt;
				if (days == 1) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static long getStartTime() {
		// The first call that finds no time_key stores the current time in seconds, and later
		// calls return that stored value.
		if(!DictionaryUtils.getInstance().contains("time_key")){
			DictionaryUtils.getInstance().putLong("time_key",System.currentTimeMillis() / 1000);
		}
		return DictionaryUtils.getInstance().getLong("time_key");
	}
	
	/**
	 * timeOut is in seconds. On the same local date the result is hours or minutes ago, with at
	 * least 1 minute shown; other dates are sorted by a day count.
	 */
	public static String friendlyTime(long timeOut) {
		String ftime = "";
		Date time = new Date(timeOut * 1000);
        Calendar cal = Calendar.getInstance();
        // 判断是否是同一天
        boolean isSameDay = sameDay(timeOut, cal);
        if (isSameDay) {
            // Integer division truncates, so 1 h 59 min ago shows as 1 hour ago, and 0 means under
            // 60 minutes.
            int hour = (int) ((cal.getTimeInMillis() - time.getTime()) / 3600000);
            if (hour == 0) {
                ftime = Math.max(
                        (cal.getTimeInMillis() - time.getTime()) / 60000, 1)
                        + "分钟前";
            } else {
                ftime = hour + "小时前";
            }
        } else {
        	// 计算相差天数
        	long ct = cal.getTimeInMillis() / (1000 * 3600 * 24);
        	long lt = time.getTime() / (1000 * 3600 * 24);
        	
            int days= (int) (ct - lt);
            if (days == 0) {
            	int hour = (int) ((cal.getTimeInMillis() - time.getTime()) / 3600000);
                if (hour == 0) {
                    ftime = Math.max(
                            (cal.getTimeInMillis() - time.getTime()) / 60000, 1)
                            + "分钟前";
                } else {
                    ftime = hour + "小时前";
                }
			} else if(days == 1){
				ftime = "昨天";
			}else if(days >= 2 && days <= 10){
				ftime = days + "天前";
			}else{
				ftime = dateFormater.get().format(
						new java.util.Date(timeOut * 1000));
			}
        	
        }
        return ftime;
	}
	
	private static boolean sameDay(long timeOut, Calendar cal) {
		// The same-day test compares both dates formatted as yyyy-MM-dd.
		String curDate = dateFormater.get().format(cal.getTime());
		String paramDate = dateFormater.get().format(
				new java.util.Date(timeOut * 1000));
		return curDate.equals(paramDate);
	}
	
	/**
	 * 显示的评论时间，超过一年或晚于当前时间则显示为具体日期
	 * @param timeSecond 秒级时间戳
	 * @return
	 */
	public static String showUpdateTime(long timeSecond) {
		timeSecond = timeSecond*1000;
		
		long curren = System.currentTimeMillis();

		String time;

		// An exact millisecond match is rare, so just now mostly comes from the under-one-second
		// case below; a future time shows the date.
		if (curren == timeSecond) {
			time = "刚刚";
		} else if (curren < timeSecond) {

			time = dateFormater.get().format(new java.util.Date(timeSecond));

		} else {

			long t = curren - timeSecond;

			// The buckets truncate: 90 minutes gives 5,400,000 / 3,600,000 = 1 hour ago, 45 days
			// gives 45 / 30 = 1 month ago, and 365 days or more shows the date.
			if (t < 1000)
				time = "刚刚";
			else if (t < MINUTE_IN_MILLIS)
				time = t / 1000 + "秒前";
			else if (t < HOUR_IN_MILLIS)
				time = t / MINUTE_IN_MILLIS + "分钟前";
			else if (t < DAY_IN_MILLIS)
				time = t / HOUR_IN_MILLIS + "小时前";
			else if (t < MONTH_IN_MILLIS)
				time = t / DAY_IN_MILLIS + "天前";
			else if (t < YEAR_IN_MILLIS)
				time = t / MONTH_IN_MILLIS + "个月前";
			else
				time = dateFormater.get().format(new java.util.Date(timeSecond));
		}

		return time;
	}

}
