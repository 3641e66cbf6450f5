/*
 * Offers a static log entry point and formats the current time as day, month and clock time, for
 * example "05 03 14:07:09".
 */
package ru.almelor.and.app.flashoncallplus.objects;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFlash {
    public static void writeLog(String eventString){
    }

    private static String nowDate(){
        SimpleDateFormat sdf = new SimpleDateFormat("dd MM HH:mm:ss");
        return sdf.format(new Date());
    }
}
