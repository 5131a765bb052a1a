/*
 * Formats epoch milliseconds as a 14-digit yyyyMMddHHmmss string, using the default time zone and
 * locale.
 */
package com.pd.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
	
	/**
	 * 将long型時間转化为时间，如20140514123456
	 */
    public static String formatToNormalStyleV2(long time){
        Date date = new Date(time);
        // HH is the 24-hour field, so 3 pm prints as 15.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        return format.format(date);
    }
}
