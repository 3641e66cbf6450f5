/*
 * Callback that receives the current light sensor reading as a float.
 */
package ru.almelor.and.app.flashoncallplus.objects;

public interface LightSensorListener {
    void onChangeCurrentLightSensor(float currentValueSensor);
}
