/*
 * Holds the content of one wizard screen: an icon resource, the title, info, waiting and
 * description texts, three button labels and flags for which parts to show. The int constants name
 * the screens; MasterSettingsFactory.getNextStep returns a filled step for a constant, and
 * MasterSettingsHelper.layoutSettings reads the getters to draw it. Fields start as empty strings
 * and false, so any part a step leaves unset stays hidden.
 */
package ru.almelor.and.app.flashoncallplus;

public class MasterSettingsStep {

    /**
     * Passed to MasterSettingsFactory.getNextStep. STEP_IS_WORK_FLASH is shared by all four yes/no
     * questions, and STEP_DELETE_FREE_APP by both package-removal checks.
     */
    public static final int STEP_HELLO = 0;
    public static final int STEP_DELETE_FREE_APP = 1;
    public static final int STEP_CHECK_STANDARD_MODE = 2;
    public static final int STEP_CHECK_ALTER_MODE = 3;
    public static final int STEP_CHECK_ALTER2 = 4;
    public static final int STEP_CHECK_ACCESSIBILITY = 5;
    public static final int STEP_IS_WORK_FLASH = 6;
    public static final int STEP_START_ACCESSIBILITY = 7;
    public static final int STEP_TEST_STANDARD = 8;
    public static final int STEP_TEST_ALTER = 9;
    public static final int STEP_TEST_ALTER2 = 10;
    public static final int STEP_TEST_ACCESIBILITY = 11;

    /**
     * Drawable resource id that layoutSettings passes to setImageResource for the main icon.
     */
    private int iconMsg = 0;
    /**
     * Not read by layoutSettings.
     */
    private int id = 0;

    /**
     * These texts are set on their views even when the matching flag keeps the view hidden.
     */
    private String title = "";
    private String description = "";
    private String info = "";
    private String infoWaiting = "";

    private String btnOne = "";
    private String btnLeft = "";
    private String btnRight = "";

    /**
     * Each flag controls the visibility of one view: the info and waiting rows, the title and the
     * description.
     */
    private boolean isTitle = false;
    private boolean isDescription = false;
    private boolean isInfo = false;
    private boolean isInfoWaiting = false;

    /**
     * These two flags are not read by layoutSettings. The info and wait icons are set once in
     * initViews instead.
     */
    private boolean isShowWaitIcon = false;
    private boolean isShowInfoIcon = false;

    /**
     * Mapping used by layoutSettings: Ok and Start reveal btnMaster, Next and Yes reveal
     * btnMasterLeft, No reveals btnMasterRight.
     */
    private boolean isShowButtonOk = false;
    private boolean isShowButtonNext = false;
    private boolean isShowButtonStart = false;
    private boolean isShowButtonYes = false;
    private boolean isShowButtonNo = false;

    public String getBtnLeft() {
        return btnLeft;
    }

    public String getBtnOne() {
        return btnOne;
    }

    public String getBtnRight() {
        return btnRight;
    }

    public String getDescription() {
        return description;
    }

    public int getIconMsg() {
        return iconMsg;
    }

    public int getId() {
        return id;
    }

    public String getInfo() {
        return info;
    }

    public String getInfoWaiting() {
        return infoWaiting;
    }

    public String getTitle() {
        return title;
    }

    public boolean isDescription() {
        return isDescription;
    }

    public boolean isInfo() {
        return isInfo;
    }

    public boolean isInfoWaiting() {
        return isInfoWaiting;
    }

    public boolean isShowButtonNext() {
        return isShowButtonNext;
    }

    public boolean isShowButtonNo() {
        return isShowButtonNo;
    }

    public boolean isShowButtonOk() {
        return isShowButtonOk;
    }

    public boolean isShowButtonStart() {
        return isShowButtonStart;
    }

    public boolean isShowButtonYes() {
        return isShowButtonYes;
    }

    public boolean isShowInfoIcon() {
        return isShowInfoIcon;
    }

    public boolean isShowWaitIcon() {
        return isShowWaitIcon;
    }

    public boolean isTitle() {
        return isTitle;
    }

    /**
     * Button labels only take effect if the matching show flag is also set.
     */
    public void setBtnLeft(String btnLeft) {
        this.btnLeft = btnLeft;
    }

    public void setBtnOne(String btnOne) {
        this.btnOne = btnOne;
    }

    public void setBtnRight(String btnRight) {
        this.btnRight = btnRight;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setIconMsg(int iconMsg) {
        this.iconMsg = iconMsg;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public void setInfoWaiting(String infoWaiting) {
        this.infoWaiting = infoWaiting;
    }

    public void setIsDescription(boolean isDescription) {
        this.isDescription = isDescription;
    }

    public void setIsInfo(boolean isInfo) {
        this.isInfo = isInfo;
    }

    public void setIsInfoWaiting(boolean isInfoWaiting) {
        this.isInfoWaiting = isInfoWaiting;
    }

    public void setIsShowButtonNext(boolean isShowButtonNext) {
        this.isShowButtonNext = isShowButtonNext;
    }

    public void setIsShowButtonNo(boolean isShowButtonNo) {
        this.isShowButtonNo = isShowButtonNo;
    }

    /**
     * Setting either this or setIsShowButtonStart is enough to make btnMaster visible.
     */
    public void setIsShowButtonOk(boolean isShowButtonOk) {
        this.isShowButtonOk = isShowButtonOk;
    }

    public void setIsShowButtonStart(boolean isShowButtonStart) {
        this.isShowButtonStart = isShowButtonStart;
    }

    public void setIsShowButtonYes(boolean isShowButtonYes) {
        this.isShowButtonYes = isShowButtonYes;
    }

    public void setIsShowInfoIcon(boolean isShowInfoIcon) {
        this.isShowInfoIcon = isShowInfoIcon;
    }

    public void setIsShowWaitIcon(boolean isShowWaitIcon) {
        this.isShowWaitIcon = isShowWaitIcon;
    }

    /**
     * Without this flag the title text is filled in but stays hidden.
     */
    public void setIsTitle(boolean isTitle) {
        this.isTitle = isTitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
