/*
 * Mutable holder pairing a string camera id with a torch flag. The int constants CAMERA_BACK and
 * CAMERA_FRONT are not used by the class itself.
 */
package ru.almelor.and.app.flashoncallplus;

/**
 * Camera id paired with whether its torch is on.
 */
public class FlashCamera {
    public static final int CAMERA_BACK = 0;
    public static final int CAMERA_FRONT = 1;

    private String id;
    private boolean isFlashTorch = false;


    public FlashCamera(String id, boolean isFlashTorch){
        this.id = id;
        this.isFlashTorch = isFlashTorch;
    }

    public String getId() {
        return id;
    }

    public void setId(String idValue) {
        this.id = idValue;
    }

    public boolean isFlashTorch() {
        return isFlashTorch;
    }

    public void setFlashTorch(boolean flashTorch) {
        isFlashTorch = flashTorch;
    }
}
