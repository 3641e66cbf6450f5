package ru.almelor.and.app.flashoncallplus.master_setting;

/**
 * Класс описывающий правило вывода шага мастера
 * */

public class WizardStep {
    /**
     * Every field starts at a neutral value (0, empty string, false), so a step that never sets a
     * field shows nothing for it rather than null.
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
     * Step ids are not contiguous: 3 and 9 are unused, and 15 and 16 come after 12 to 14, so never
     * index by id; look steps up through WizardStepFactory.getWizardStep.
     */
    public static final int STEP_HELLO = 0; // приветственный шаг
    public static final int STEP_DELETE_FREE_APP = 1; // удалить бесплатную версию
    public static final int STEP_CHECK_STANDARD_MODE = 2; // выбор стандартного способа определения вспышки
    public static final int STEP_CHECK_ALTER2 = 4; // выбор альтернативного способа №2 определения вспышки
    public static final int STEP_CHECK_ACCESSIBILITY = 5; // запрос на специальные возможности (Accessibility)
    public static final int STEP_IS_WORK_FLASH = 6; // проверка корректности работы вспышки
    public static final int STEP_START_ACCESSIBILITY = 7; // шаг включения Accessibility

    /**
     * The CHECK steps of the standard, alternative 2 and Camera2 modes each have a TEST partner
     * with the same icon and text, so the screen changes only by the wait indicator while the
     * test runs.
     */
    public static final int STEP_TEST_STANDARD = 8; // проверка вспышки в режиме "Стандартный способ"
    public static final int STEP_TEST_ALTER2 = 10; // проверка вспышки в режиме "Альтернативный способ №2"
    public static final int STEP_TEST_ACCESIBILITY = 11; // проверка вспышки в режиме "Accesibility"

    public static final int STEP_CHECK_CAMERA2_MODE = 15; // шаг выбора режима Camera2
    public static final int STEP_TEST_CAMERA2_MODE = 16; // проверка вспышки в режиме Camera2

    /**
     * Ids must stay unique; getWizardStep returns the last step added with a matching id, so a
     * duplicate silently replaces the earlier one.
     */
    public static final int STEP_CHECK_OTHER_FLASH_APP = 12; // предложение проверить другое приложение вспышки
    public static final int STEP_START_OTHER_FLASH_APP = 13; // запуск проверки другого приложения вспышки
    public static final int STEP_TEST_OTHER_FLASH_APP = 14; // проверка вспышки с другим приложением


    /* геттеры и сеттеры */

    public int getIconMsg() {
        return iconMsg;
    }

    public void setIconMsg(int iconMsg) {
        this.iconMsg = iconMsg;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getInfoWaiting() {
        return infoWaiting;
    }

    public void setInfoWaiting(String infoWaiting) {
        this.infoWaiting = infoWaiting;
    }

    /**
     * The boolean flags decide visibility on their own; a text such as title is kept even when its
     * flag is false and is simply not shown.
     */
    public boolean isTitle() {
        return isTitle;
    }

    /**
     * The setter is named setIsTitle rather than setTitle, because setTitle already takes the
     * String text.
     */
    public void setIsTitle(boolean title) {
        isTitle = title;
    }

    public boolean isDescription() {
        return isDescription;
    }

    public void setIsDescription(boolean description) {
        isDescription = description;
    }

    public boolean isInfo() {
        return isInfo;
    }

    public void setIsInfo(boolean info) {
        isInfo = info;
    }

    public boolean isInfoWaiting() {
        return isInfoWaiting;
    }

    public void setIsInfoWaiting(boolean infoWaiting) {
        isInfoWaiting = infoWaiting;
    }

    /**
     * Wait-type steps set this together with isInfoWaiting and set no button, so the user cannot
     * press anything while waiting.
     */
    public boolean isShowWaitIcon() {
        return isShowWaitIcon;
    }

    public void setIsShowWaitIcon(boolean showWaitIcon) {
        isShowWaitIcon = showWaitIcon;
    }

    public boolean isShowInfoIcon() {
        return isShowInfoIcon;
    }

    public void setIsShowInfoIcon(boolean showInfoIcon) {
        isShowInfoIcon = showInfoIcon;
    }

    public boolean isShowButtonOk() {
        return isShowButtonOk;
    }

    public void setIsShowButtonOk(boolean showButtonOk) {
        isShowButtonOk = showButtonOk;
    }

    public boolean isShowButtonNext() {
        return isShowButtonNext;
    }

    public void setIsShowButtonNext(boolean showButtonNext) {
        isShowButtonNext = showButtonNext;
    }

    public boolean isShowButtonStart() {
        return isShowButtonStart;
    }

    public void setIsShowButtonStart(boolean showButtonStart) {
        isShowButtonStart = showButtonStart;
    }

    public boolean isShowButtonYes() {
        return isShowButtonYes;
    }

    public void setIsShowButtonYes(boolean showButtonYes) {
        isShowButtonYes = showButtonYes;
    }

    public boolean isShowButtonNo() {
        return isShowButtonNo;
    }

    public void setIsShowButtonNo(boolean showButtonNo) {
        isShowButtonNo = showButtonNo;
    }

    /**
     * btnOne is the caption for the single button shown by Ok or Start, and btnLeft and btnRight
     * are used by the Yes/No pair.
     */
    public String getBtnOne() {
        return btnOne;
    }

    public void setBtnOne(String btnOne) {
        this.btnOne = btnOne;
    }

    public String getBtnLeft() {
        return btnLeft;
    }

    public void setBtnLeft(String btnLeft) {
        this.btnLeft = btnLeft;
    }

    public String getBtnRight() {
        return btnRight;
    }

    public void setBtnRight(String btnRight) {
        this.btnRight = btnRight;
    }
}
