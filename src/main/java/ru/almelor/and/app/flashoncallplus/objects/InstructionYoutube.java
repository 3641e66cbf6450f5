/*
 * Turns one of the instruction constants into a YouTube video id and opens that video. It first
 * tries an app that handles the vnd.youtube scheme and otherwise uses whatever handles the web
 * watch URL. The constants are the only keys that watchYoutubeVideo maps in its switch before it
 * hands the id to openVideo. DeviceInfo stores one of the BACKGROUND values for the current
 * manufacturer.
 */
package ru.almelor.and.app.flashoncallplus.objects;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * object that open requested youtube video (content how to configure features)
 */
public class InstructionYoutube {
    /**
     * ids youtube video instruction
     */

    public static final int MENU_FLASH_SIDE = 1;
    public static final int MENU_RINGER_MODE = 2;
    public static final int MENU_SCHEDULE_FLASH_WORK = 4;
    public static final int MENU_EMERGENCY_FLASH_BY_SMS = 5;
    public static final int MENU_SETTING_FLASH_CALL = 8;

    public static final int PERMISSION_INFO = 200;

    public static final int BACKGROUND_DEFAULT = 100;
    public static final int BACKGROUND_HUAWEI = 101;
    public static final int BACKGROUND_XIAOMI = 102;
    public static final int BACKGROUND_MEIZU = 103;
    public static final int BACKGROUND_ASUS = 104;

    /**
     * method for content video
     */
    public static void watchYoutubeVideo(Context context, int id) {
        String idVideoYoutube = "";
        // Each case only picks the id, and opening happens once after the switch. Adding a video
        // therefore means adding a constant and a matching case.
        switch (id) {
            case MENU_FLASH_SIDE:
                idVideoYoutube = "SwnQ9oIqMeI";
                break;
            case MENU_RINGER_MODE:
                idVideoYoutube = "pGG-63jB6V4";
                break;
            case MENU_SCHEDULE_FLASH_WORK:
                idVideoYoutube = "wHJk4qtQtVo";
                break;
            case MENU_EMERGENCY_FLASH_BY_SMS:
                idVideoYoutube = "TTcRfG0iQrg";
                break;
            case MENU_SETTING_FLASH_CALL:
                idVideoYoutube = "b3XKZ4imnEM";
                break;
            case BACKGROUND_DEFAULT:
                idVideoYoutube = "WHuxthFWMBM";
                break;
            case BACKGROUND_HUAWEI:
                idVideoYoutube = "g1VnEmmNrIM";
                break;
            case BACKGROUND_XIAOMI:
                idVideoYoutube = "rUp1PyGY1bw";
                break;
            case BACKGROUND_MEIZU:
                idVideoYoutube = "5AGdAu0Zi98";
                break;
            case BACKGROUND_ASUS:
                idVideoYoutube = "v0GOAksBcNk";
                break;
        }
        openVideo(context, idVideoYoutube);
    }

    /**
     * open youtube video for its idVideoYoutube
     */
    private static void openVideo(Context context, String idVideoYoutube) {
        // Both intents are built up front. The vnd.youtube URI resolves only to an installed app
        // that registers that scheme, while the http watch URL can be opened by a browser.
        Intent intentApp = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + idVideoYoutube));
        Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + idVideoYoutube));
        try {
            context.startActivity(intentApp);
        } catch (ActivityNotFoundException ex) {
            // Reached only when no activity accepts the vnd.youtube URI, so the browser serves
            // just as the fallback.
            context.startActivity(intentBrowser);
        }
    }
}
