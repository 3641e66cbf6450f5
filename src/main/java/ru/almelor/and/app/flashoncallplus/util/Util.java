/*
 * Maps a slider position to a lux value on a piecewise step scale.
 */
package ru.almelor.and.app.flashoncallplus.util;

public class Util {

    // Each slider step adds a lux increment that grows over successive ranges of positions.
    public static int convertSliderPositionToLux(float sliderPosition) {
        // Every loop shares i, so each range resumes where the previous one stopped; position 12
        // gives 10*50 + 2*100 = 700.
        int i = 0;
        int lux = 0;
        for (; i < sliderPosition && i < 10; i++) {
            lux += 50;
        }
        for (; i<sliderPosition && i < 15; i++) {
            lux += 100;
        }
        for (; i<sliderPosition && i < 19; i++) {
            lux += 500;
        }
        for (; i<sliderPosition && i < 26; i++) {
            lux += 1000;
        }
        for (; i<sliderPosition && i < 30; i++) {
            lux += 5000;
        }
        for (; i<sliderPosition && i < 37; i++) {
            lux += 10000;
        }
        // Zero or negative positions give 0, fractions round up (2.5 gives 150), and positions of
        // 37 or more cap at 100000.
        return lux;
    }
}
