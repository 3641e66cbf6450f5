/*
 * Collects the text, icon and visibility flags of one wizard screen through chained setters, then
 * copies them onto a new WizardStep in build(). The id is fixed in the constructor. Every other
 * field starts at 0, an empty string or false, so a step only needs the setters for what it
 * actually shows. The setters can be called in any order. WizardStepFactory makes one builder per
 * step and ends each chain with build().
 */
package ru.almelor.and.app.flashoncallplus;

import ru.almelor.and.app.flashoncallplus.master_setting.WizardStep;

class WizardStepBuilder {

    /**
     * Passed straight to WizardStep. The factory fills it with drawable resource ids, and 0 is
     * what stays when setIconMsg is never called.
     */
    private int iconMsg = 0;
    private int id = 0;
    /**
     * The text fields hold strings that are already resolved, not resource ids. No setter checks
     * for null, so a null passed in reaches WizardStep unchanged.
     */
    private String title = "";
    private String description = "";
    private String info = "";
    private String infoWaiting = "";
    private String btnOne = "";
    private String btnLeft = "";
    private String btnRight = "";

    /**
     * Each flag is separate from its text. Setting a caption does not turn its flag on, and
     * setting a flag does not set a caption, so a visible button needs both, for example
     * setIsShowButtonOk(true) plus setBtnOne(...).
     */
    private boolean isTitle = false;
    private boolean isDescription = false;
    private boolean isInfo = false;
    private boolean isInfoWaiting = false;
    private boolean isShowWaitIcon = false;
    private boolean isShowInfoIcon = false;
    private boolean isShowButtonOk = false;
    private boolean isShowButtonNext = false;
    private boolean isShowButtonStart = false;
    private boolean isShowButtonYes = false;
    private boolean isShowButtonNo = false;

    /**
     * The id is the only value the builder cannot do without, which is why it is taken here and
     * not through a setter.
     */
    WizardStepBuilder(int id) {
        this.id = id;
    }

    /**
     * Every setter overwrites its field and returns this so calls can chain. Calling the same
     * setter twice keeps the last value.
     */
    WizardStepBuilder setIconMsg(int iconMsg) {
        this.iconMsg = iconMsg;
        return this;
    }

    WizardStepBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    WizardStepBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    WizardStepBuilder setInfo(String info) {
        this.info = info;
        return this;
    }

    WizardStepBuilder setInfoWaiting(String infoWaiting) {
        this.infoWaiting = infoWaiting;
        return this;
    }

    WizardStepBuilder setBtnOne(String btnOne) {
        this.btnOne = btnOne;
        return this;
    }

    WizardStepBuilder setBtnLeft(String btnLeft) {
        this.btnLeft = btnLeft;
        return this;
    }

    WizardStepBuilder setBtnRight(String btnRight) {
        this.btnRight = btnRight;
        return this;
    }

    WizardStepBuilder setIsTitle(boolean value) {
        this.isTitle = value;
        return this;
    }

    WizardStepBuilder setIsDescription(boolean value) {
        this.isDescription = value;
        return this;
    }

    WizardStepBuilder setIsInfo(boolean value) {
        this.isInfo = value;
        return this;
    }

    WizardStepBuilder setIsInfoWaiting(boolean value) {
        this.isInfoWaiting = value;
        return this;
    }

    WizardStepBuilder setIsShowWaitIcon(boolean value) {
        this.isShowWaitIcon = value;
        return this;
    }

    WizardStepBuilder setIsShowInfoIcon(boolean value) {
        this.isShowInfoIcon = value;
        return this;
    }

    WizardStepBuilder setIsShowButtonOk(boolean value) {
        this.isShowButtonOk = value;
        return this;
    }

    WizardStepBuilder setIsShowButtonNext(boolean value) {
        this.isShowButtonNext = value;
        return this;
    }

    WizardStepBuilder setIsShowButtonStart(boolean value) {
        this.isShowButtonStart = value;
        return this;
    }

    WizardStepBuilder setIsShowButtonYes(boolean value) {
        this.isShowButtonYes = value;
        return this;
    }

    WizardStepBuilder setIsShowButtonNo(boolean value) {
        this.isShowButtonNo = value;
        return this;
    }

    /**
     * Each call creates a fresh WizardStep and copies all twenty fields onto it. Two build() calls
     * on one builder therefore give two separate objects with equal values.
     */
    WizardStep build() {
        WizardStep wizardStep = new WizardStep();
        wizardStep.setBtnLeft(btnLeft);
        wizardStep.setBtnOne(btnOne);
        wizardStep.setBtnRight(btnRight);
        wizardStep.setIconMsg(iconMsg);
        wizardStep.setId(id);
        wizardStep.setTitle(title);
        wizardStep.setDescription(description);
        wizardStep.setInfo(info);
        wizardStep.setInfoWaiting(infoWaiting);
        wizardStep.setIsTitle(isTitle);
        wizardStep.setIsDescription(isDescription);
        wizardStep.setIsInfo(isInfo);
        wizardStep.setIsInfoWaiting(isInfoWaiting);
        wizardStep.setIsShowWaitIcon(isShowWaitIcon);
        wizardStep.setIsShowInfoIcon(isShowInfoIcon);
        wizardStep.setIsShowButtonOk(isShowButtonOk);
        wizardStep.setIsShowButtonNext(isShowButtonNext);
        wizardStep.setIsShowButtonStart(isShowButtonStart);
        wizardStep.setIsShowButtonYes(isShowButtonYes);
        wizardStep.setIsShowButtonNo(isShowButtonNo);
        return wizardStep;
    }

}
