/*
 * Sends messages to the Android log at error level under the fixed tag myLogs.
 */
package ru.almelor.and.app.flashoncallplus.objects;

import android.util.Log;

/**
 * object for print logs
 */
public class MyLogs {

    public static void print(String msg) {
        Log.e("myLogs", msg);
    }

    public static void print(int msg) {
        // Appending an empty string turns the int into its decimal text.
        Log.e("myLogs", msg + "");
    }
}
