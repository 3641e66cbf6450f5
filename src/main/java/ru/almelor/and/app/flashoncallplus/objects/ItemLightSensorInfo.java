package ru.almelor.and.app.flashoncallplus.objects;

/**
 * One row of the light reference table: a kind of light, its typical lux and whether it is the
 * recommended one.
 */
public class ItemLightSensorInfo {

    private String title;
    /**
     * Kept as text and returned unchanged; nothing here parses it as a number.
     */
    private String value;
    /**
     * Starts as false; only the three-argument constructor sets it.
     */
    private boolean isRecommended = false;

    public ItemLightSensorInfo(String title, String value) {
        this.title = title;
        this.value = value;
    }

    public ItemLightSensorInfo(String title, String value, boolean isRecommended) {
        this.title = title;
        this.value = value;
        this.isRecommended = isRecommended;
    }

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public boolean isRecommended() {
        return isRecommended;
    }
}
