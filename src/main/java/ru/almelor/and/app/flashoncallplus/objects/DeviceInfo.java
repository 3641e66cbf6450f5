/*
 * Picks the help text, the instruction video id and, for some manufacturers, a system settings
 * screen, all chosen from the device's manufacturer string so the user can let the app keep
 * working in the background. The constructor decides everything once. The getters only read the
 * stored fields, and openSettings launches the stored screen. isKnowSolution is true only in the
 * two cases that also set componentName.
 */
package ru.almelor.and.app.flashoncallplus.objects;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import java.util.Locale;

import ru.almelor.and.app.flashoncallplus.R;

public class DeviceInfo {
    /**
     * These values are compared with the lower-cased Build.MANUFACTURER, so they must stay
     * lower-case or no case will match.
     */
    public static final String MANUFACTURED_HUAWEI = "huawei";
    public static final String MANUFACTURED_XIAOMI = "xiaomi";
    public static final String MANUFACTURED_MEIZU = "meizu";
    public static final String MANUFACTURED_ASUS = "asus";

    /**
     * True only for the two cases that also set componentName; in every other case componentName
     * stays null.
     */
    private boolean isKnowSolution;
    private String toolsDescription;
    private int idYoutubeExample;
    private ComponentName componentName;

    public DeviceInfo(Context context) {
        String deviceManufacturer = Build.MANUFACTURER.toLowerCase(Locale.ROOT);
        switch (deviceManufacturer) {
            case MANUFACTURED_HUAWEI:
                toolsDescription = context.getString(R.string.background_work_huawei);
                idYoutubeExample = InstructionYoutube.BACKGROUND_HUAWEI;
                isKnowSolution = true;
                componentName = new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
                break;
            case MANUFACTURED_XIAOMI:
                toolsDescription = context.getString(R.string.background_work_xiaomi);
                idYoutubeExample = InstructionYoutube.BACKGROUND_XIAOMI;
                isKnowSolution = true;
                componentName = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
                break;
            case MANUFACTURED_MEIZU:
                toolsDescription = context.getString(R.string.background_work_default);
                idYoutubeExample = InstructionYoutube.BACKGROUND_MEIZU;
                isKnowSolution = false;
                break;
            case MANUFACTURED_ASUS:
                toolsDescription = context.getString(R.string.background_work_default);
                idYoutubeExample = InstructionYoutube.BACKGROUND_ASUS;
                isKnowSolution = false;
                break;
            // Any manufacturer not listed, including an empty string, ends here with the generic
            // text and video and no settings screen.
            default:
                toolsDescription = context.getString(R.string.background_work_default);
                idYoutubeExample = InstructionYoutube.BACKGROUND_DEFAULT;
                isKnowSolution = false;
        }
    }

    public String getToolsDescription() {
        return toolsDescription;
    }

    public int getIDVideoExample() {
        return idYoutubeExample;
    }

    public boolean isKnowSolution() {
        return isKnowSolution;
    }

    public ComponentName getComponentName() {
        return componentName;
    }

    /**
     * The intent names only a component, so it targets that single activity. Any exception from
     * starting it, for instance when no activity with that component is installed, is caught and
     * reported to the user with a long toast instead of crashing.
     */
    public void openSettings(Activity activity) {
        try {
            Intent intent = new Intent();
            intent.setComponent(getComponentName());
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.background_work_set_not_found, Toast.LENGTH_LONG).show();
        }
    }
}
