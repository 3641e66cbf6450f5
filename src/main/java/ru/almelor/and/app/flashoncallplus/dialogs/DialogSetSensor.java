/*
 * Shows a full-screen dialog where the user picks a light threshold with a slider while the
 * default light sensor's live reading is shown in lux. onCreateView first runs initViews, which
 * loads the stored slider position, fills a reference list of typical light levels and wires the
 * slider. It then runs setCurrentLightSensor, which fetches the sensor and builds the listener
 * that onStart registers. Each slider move is converted to lux with
 * Util.convertSliderPositionToLux for display, saved to AppPreferences as the raw slider position,
 * and reported to the optional DialogChangeListener.
 */
package ru.almelor.and.app.flashoncallplus.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

import java.util.ArrayList;

import ru.almelor.and.app.flashoncallplus.AppPreferences;
import ru.almelor.and.app.flashoncallplus.R;
import ru.almelor.and.app.flashoncallplus.custom_adapters.AdapterLightSensorInfo;
import ru.almelor.and.app.flashoncallplus.objects.ItemLightSensorInfo;
import ru.almelor.and.app.flashoncallplus.util.Util;

public class DialogSetSensor extends DialogFragment {
    /**
     * Fragment tag that display passes to show().
     */
    public static final String TAG = "dialog_select_task";

    TextView tvCurrentLightLux;
    TextView tvSetLightSensorValueTitle;
    ListView lvLightSensorInfo;
    Slider slSetLightValueSensor;

    SensorManager sensorManager;
    Sensor light;
    SensorEventListener sensorEventListener;

    /**
     * Shared preferences holder; the threshold is read from and written back to it as a slider
     * position, not as lux.
     */
    AppPreferences appPref= AppPreferences.getInstance();

    /**
     * May be null, so the slider listener checks it before each call.
     */
    private DialogChangeListener dialogChangeListener;

    /**
     * The system recreates the dialog through this constructor, without a listener; the slider
     * then only saves its value.
     */
    public DialogSetSensor() {
    }

    public DialogSetSensor(DialogChangeListener dialogChangeListener) {
        this.dialogChangeListener= dialogChangeListener;
    }

    @SuppressWarnings({"UnusedReturnValue", "SameParameterValue"})
    public static DialogSetSensor display(FragmentManager fragmentManager, DialogChangeListener dialogChangeListener) {
        DialogSetSensor exampleDialog = new DialogSetSensor(dialogChangeListener);
        exampleDialog.show(fragmentManager, TAG);
        return exampleDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate, before the dialog is built, so the full-screen theme
        // applies to it.
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fastest delay updates the label on every sample.
        sensorManager.registerListener(sensorEventListener,light,SensorManager.SENSOR_DELAY_FASTEST);
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window is stretched only after super.onStart, when the dialog and its window
            // exist.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the DialogFragment places the view itself.
        View view = inflater.inflate(R.layout.dialog_light_sensor_set, container, false);
        initViews(view);
        // Must follow initViews, because the sensor listener writes to tvCurrentLightLux, which
        // initViews assigns.
        setCurrentLightSensor();
        return view;
    }

    private void setCurrentLightSensor() {
        // The listener is built once per created view; onStart registers it and onStop
        // unregisters it, so it only runs while the dialog is visible.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null when the device has no light sensor.
        light = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        sensorEventListener = new SensorEventListener() {

            @Override
            public void onSensorChanged(SensorEvent event) {
                // For TYPE_LIGHT, values[0] is the ambient light in lux; %s prints the raw float,
                // so 123.5 is shown as "123.5 lx".
                tvCurrentLightLux.setText(String.format("%s lx",event.values[0]));
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {}
        };
    }
    private void initViews(View view) {
        tvCurrentLightLux = view.findViewById(R.id.tvCurrentLightLux);
        tvSetLightSensorValueTitle = view.findViewById(R.id.tvSetLightSensorValueTitle);
        slSetLightValueSensor = view.findViewById(R.id.slSetLightValueSensor);
        lvLightSensorInfo= view.findViewById(R.id.lvLightSensorInfo);
        // Returns a slider position, not lux; it is converted only when shown.
        int sensorValue= appPref.getLightSensorValue(getContext());

        tvSetLightSensorValueTitle.setText(String.format("> %dlx", Util.convertSliderPositionToLux(sensorValue)));
        // The value is set before the change listener is attached, so loading it neither re-saves
        // it nor notifies the listener. It must lie inside the slider's range, which Material's
        // Slider enforces.
        slSetLightValueSensor.setValue((float)sensorValue);

        ArrayList<ItemLightSensorInfo> lightSensorInfo= new ArrayList<>();
        lightSensorInfo.add(new ItemLightSensorInfo(getString(R.string.light_sensor_info_night),"0-5 lx"));
        // Only the room row passes the extra true flag.
        lightSensorInfo.add(new ItemLightSensorInfo(getString(R.string.light_sensor_info_room), "300-500 lx",true));
        lightSensorInfo.add(new ItemLightSensorInfo(getString(R.string.light_sensor_info_cloudy),"1000 lx"));
        lightSensorInfo.add(new ItemLightSensorInfo(getString(R.string.light_sensor_info_clear_day_shadow),"10-25k lx"));
        lightSensorInfo.add(new ItemLightSensorInfo(getString(R.string.light_sensor_info_clear_day_sun),">30k lx"));

        AdapterLightSensorInfo adapterLightSensorInfo = new AdapterLightSensorInfo(getActivity().getApplicationContext(), R.layout.item_light_sensor_info, lightSensorInfo);
        lvLightSensorInfo.setAdapter(adapterLightSensorInfo);



        // The drag bubble shows the lux equivalent instead of the raw position.
        slSetLightValueSensor.setLabelFormatter(new LabelFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return Util.convertSliderPositionToLux(value)+ " lx";
            }
        });


        slSetLightValueSensor.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                int lux= Util.convertSliderPositionToLux(value);
                tvSetLightSensorValueTitle.setText(String.format("> %dlx", lux));
                // The float position is cast to int, dropping any fraction, and stored on every
                // change, not only when the dialog closes.
                appPref.setLightSensorValue(getContext(),(int) value);
                if (dialogChangeListener != null) {
                    dialogChangeListener.onChange();
                }
            }
        });
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void onStop() {
        // Stops readings while the dialog is hidden; onStart registers the listener again.
        sensorManager.unregisterListener(sensorEventListener,light);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        sensorManager.unregisterListener(sensorEventListener,light);
        super.onDestroy();
    }

    /**
     * Called after each slider change, once the new value has been saved.
     */
    public interface DialogChangeListener {
        void onChange();
    }
}
