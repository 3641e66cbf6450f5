/*
 * Collects the display settings of one wizard step through chained setters and turns them into a
 * WizardStep with build(). The step id is fixed by the constructor. Every other setting can be
 * given in any order, and each setter returns the same builder so the calls chain. build() copies
 * all twenty fields into a new WizardStep, so a setting that was never set keeps its default: 0
 * for the icon, empty strings for texts and false for every flag. The class is package-private, so
 * only code in this package, such as the step factory, can build steps.
 */
package ru.almelor.and.app.flashoncallplus.master_setting;

/**
 * Построитель шага мастера
 */

class WizardStepBuilder {
    /**
     * These defaults match WizardStep's own, so a builder with no setter calls produces a step
     * equal to new WizardStep() except for its id.
     */
    private int iconMsg = 0; //иконка сообщения
    private int id = 0; //ключ шага
    private String title = ""; // заголовок шага
    private String description = ""; // сообщение шага
    private String info = ""; // предупреждение о дополнительных действиях
    private String infoWaiting = ""; // текст ожидания
    private String btnOne = ""; // текст единственной кнопки
    private String btnLeft = ""; // текст левой кнопки
    private String btnRight = ""; // текст правой кнопки
    /**
     * Each text and its show flag are set separately: setting a title alone leaves isTitle false,
     * which is why the factory calls both for every part it wants shown.
     */
    private boolean isTitle = false; // показать заголовок
    private boolean isDescription = false; // показать сообщение
    private boolean isInfo = false; // показать предупреждение
    private boolean isInfoWaiting = false; // показать текст ожидания
    private boolean isShowWaitIcon = false; // показать иконку ожидания
    private boolean isShowInfoIcon = false; // показать иконку информации
    private boolean isShowButtonOk = false; // показать кнопку ok
    private boolean isShowButtonNext = false; // показать кнопку дальше
    private boolean isShowButtonStart = false; // показать кнопку старт
    private boolean isShowButtonYes = false; // показать кнопку да
    private boolean isShowButtonNo = false; // показать кнопку нет

    /**
     * The id is the only required value and is what WizardStepFactory.getWizardStep matches on, so
     * two builders given the same id produce steps that compete in that lookup.
     */
    WizardStepBuilder(int id) {
        this.id = id;
    }

    /* сеттеры */

    WizardStepBuilder setIconMsg(int iconMsg) {
        // Each setter stores its argument without checks, null strings included, and returns this.
        // A second call to the same setter overwrites the first.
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


    /**
     * Button captions are kept apart from the isShowButton flags below; a caption is stored even
     * when no flag is set for it.
     */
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

    WizardStepBuilder setIsTitle(boolean title) {
        isTitle = title;
        return this;
    }

    WizardStepBuilder setIsDescription(boolean description) {
        isDescription = description;
        return this;
    }

    WizardStepBuilder setIsInfo(boolean info) {
        isInfo = info;
        return this;
    }

    WizardStepBuilder setIsInfoWaiting(boolean infoWaiting) {
        isInfoWaiting = infoWaiting;
        return this;
    }

    WizardStepBuilder setIsShowWaitIcon(boolean showWaitIcon) {
        isShowWaitIcon = showWaitIcon;
        return this;
    }

    WizardStepBuilder setIsShowInfoIcon(boolean showInfoIcon) {
        isShowInfoIcon = showInfoIcon;
        return this;
    }

    WizardStepBuilder setIsShowButtonOk(boolean showButtonOk) {
        isShowButtonOk = showButtonOk;
        return this;
    }

    WizardStepBuilder setIsShowButtonNext(boolean showButtonNext) {
        isShowButtonNext = showButtonNext;
        return this;
    }

    WizardStepBuilder setIsShowButtonStart(boolean showButtonStart) {
        isShowButtonStart = showButtonStart;
        return this;
    }

    WizardStepBuilder setIsShowButtonYes(boolean showButtonYes) {
        isShowButtonYes = showButtonYes;
        return this;
    }

    WizardStepBuilder setIsShowButtonNo(boolean showButtonNo) {
        isShowButtonNo = showButtonNo;
        return this;
    }

    /**
     * Each call creates a fresh WizardStep, so setter calls made after build() do not alter steps
     * already returned.
     */
    WizardStep build() {

        WizardStep step = new WizardStep();

        // Copies the nine value fields, then the eleven flags. WizardStep's setters only assign,
        // so the order of these calls does not matter.
        step.setBtnLeft(this.btnLeft);
        step.setBtnOne(this.btnOne);
        step.setBtnRight(this.btnRight);
        step.setIconMsg(this.iconMsg);
        step.setId(this.id);
        step.setTitle(this.title);
        step.setDescription(this.description);
        step.setInfo(this.info);
        step.setInfoWaiting(this.infoWaiting);

        step.setIsTitle(this.isTitle);
        step.setIsDescription(this.isDescription);
        step.setIsInfo(this.isInfo);
        step.setIsInfoWaiting(this.isInfoWaiting);
        step.setIsShowWaitIcon(this.isShowWaitIcon);
        step.setIsShowInfoIcon(this.isShowInfoIcon);
        step.setIsShowButtonOk(this.isShowButtonOk);
        step.setIsShowButtonNext(this.isShowButtonNext);
        step.setIsShowButtonStart(this.isShowButtonStart);
        step.setIsShowButtonYes(this.isShowButtonYes);
        step.setIsShowButtonNo(this.isShowButtonNo);

        return step;
    }
}
