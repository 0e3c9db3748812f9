/*
 * Formats the current time in the default locale as the date, 24-hour time and an AM/PM marker.
 */
package cn.renridex.streamer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    public static String showTime() {
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern("yyyy-MM-dd HH:mm:ss a");
        Date curDate = new Date(System.currentTimeMillis()); // 获取当前时间
        return formatter.format(curDate);

    }
}
