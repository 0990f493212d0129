/*
 * Builds order IDs from the current time, to the second, followed by a four-digit counter that
 * wraps every 10000 calls.
 */
package com.tortemex.fhdt.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class StringUtils {

	private static final AtomicInteger sSequence = new AtomicInteger();

	/**
	 * 订单号：下单时间 yyyyMMddHHmmss 加 4 位序号，例如 "201507011230450042"，
	 * 同一秒内的多次调用也得到不同的号。
	 */
	public static String getOrderID() {
		String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
		// Counter 42 gives "0042", and counter 10042 gives "0042" again.
		return time + String.format(Locale.US, "%04d", sSequence.getAndIncrement() % 10000);
	}
}
