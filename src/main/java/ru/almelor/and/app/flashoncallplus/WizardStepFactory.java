/*
 * Builds a fixed set of setup-wizard screens once, at construction, and hands them out by id. The
 * constructor takes the Resources of the given Context, then generateStep fills listStep through
 * WizardStepBuilder chains, turning every caption into text with getStringRes. getWizardStep later
 * scans that list. Each check screen with a Start button is followed by a test screen with the
 * same icon and description, which shows a wait icon and waiting text in place of any button.
 */
package ru.almelor.and.app.flashoncallplus;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;

import ru.almelor.and.app.flashoncallplus.master_setting.WizardStep;

class WizardStepFactory {

    /**
     * Must be set before generateStep runs, because getStringRes reads it. The constructor assigns
     * it first for that reason.
     */
    Resources res;

    /**
     * Holds the twelve built steps in the order they were added. Only getWizardStep reads it, and
     * it matches on getId.
     */
    private ArrayList<WizardStep> listStep = new ArrayList<>();

    WizardStepFactory(Context context) {
        res = context.getResources();
        // Strings are resolved here, once. The stored steps keep the resource texts as they were
        // at construction, so picking up different texts needs a new factory.
        generateStep();
    }

    // генерация шагов мастера
    private void generateStep() {
        // Clearing first makes a repeated call rebuild the list instead of appending a second set
        // of twelve. The buttons follow one pairing throughout: the Ok and Start flags go with
        // btnOne, Yes with btnLeft and No with btnRight. STEP_CHECK_OTHER_FLASH_APP shows Ok with
        // btnOne and Yes with btnLeft captioned as skip. The waiting steps set no button flag at
        // all.
        listStep.clear();

        // приветствие
        listStep.add(new WizardStepBuilder(WizardStep.STEP_HELLO)
                .setIconMsg(R.drawable.step_hello)
                .setTitle(getStringRes(R.string.master_hello))
                .setDescription(getStringRes(R.string.master_helper_info))
                .setIsDescription(true)
                .setIsTitle(true)
                .setIsShowButtonOk(true)
                .setBtnOne(getStringRes(R.string.ok_caps))
                .build());

        // Ids are not in list order, for example STEP_TEST_STANDARD follows
        // STEP_CHECK_STANDARD_MODE, so steps must be looked up by id and never by position.
        listStep.add(new WizardStepBuilder(WizardStep.STEP_DELETE_FREE_APP)
                .setIconMsg(R.drawable.step_delete_free)
                .setDescription(getStringRes(R.string.master_detect_free))
                .setIsDescription(true)
                .setIsShowButtonOk(true)
                .setBtnOne(getStringRes(R.string.ok_caps))
                .build());

        // проверка вспышки
        listStep.add(new WizardStepBuilder(WizardStep.STEP_CHECK_STANDARD_MODE)
                .setIconMsg(R.drawable.step_check_flash_module)
                .setDescription(getStringRes(R.string.master_step_check_std1_desc))
                .setIsDescription(true)
                .setIsShowButtonStart(true)
                .setBtnOne(getStringRes(R.string.start))
                .build());

        // ожидание
        listStep.add(new WizardStepBuilder(WizardStep.STEP_TEST_STANDARD)
                .setIconMsg(R.drawable.step_check_flash_module)
                .setDescription(getStringRes(R.string.master_step_check_std1_desc))
                .setIsDescription(true)
                .setInfoWaiting(getStringRes(R.string.master_wait))
                .setIsShowWaitIcon(true)
                .setIsInfoWaiting(true)
                .build());

        // проверка включения вспышки
        listStep.add(new WizardStepBuilder(WizardStep.STEP_CHECK_CAMERA2_MODE)
                .setIconMsg(R.drawable.step_check_flash_module)
                .setDescription(getStringRes(R.string.master_step_check_std1_desc))
                .setIsDescription(true)
                .setIsShowButtonStart(true)
                .setBtnOne(getStringRes(R.string.start))
                .build());

        // ожидание
        listStep.add(new WizardStepBuilder(WizardStep.STEP_TEST_CAMERA2_MODE)
                .setIconMsg(R.drawable.step_check_flash_module)
                .setDescription(getStringRes(R.string.master_step_check_std1_desc))
                .setIsDescription(true)
                .setInfoWaiting(getStringRes(R.string.master_wait))
                .setIsShowWaitIcon(true)
                .setIsInfoWaiting(true)
                .build());

        // спрашиваем, работает ли вспышка
        listStep.add(new WizardStepBuilder(WizardStep.STEP_IS_WORK_FLASH)
                .setIconMsg(R.drawable.step_check_flash_module)
                .setDescription(getStringRes(R.string.master_is_flash_work))
                .setIsDescription(true)
                .setIsShowButtonYes(true)
                .setIsShowButtonNo(true)
                .setBtnLeft(getStringRes(R.string.yes))
                .setBtnRight(getStringRes(R.string.no))
                .build());

        // альтернативная проверка на включение вспышки
        listStep.add(new WizardStepBuilder(WizardStep.STEP_CHECK_ALTER2)
                .setIconMsg(R.drawable.step_check_flash_module)
                .setDescription(getStringRes(R.string.master_step_check_alt2_desc))
                .setIsDescription(true)
                .setIsShowButtonStart(true)
                .setBtnOne(getStringRes(R.string.start))
                .build());

        // ожидание
        listStep.add(new WizardStepBuilder(WizardStep.STEP_TEST_ALTER2)
                .setIconMsg(R.drawable.step_check_flash_module)
                .setDescription(getStringRes(R.string.master_step_check_alt2_desc))
                .setIsDescription(true)
                .setInfoWaiting(getStringRes(R.string.master_wait))
                .setIsShowWaitIcon(true)
                .setIsInfoWaiting(true)
                .build());

        // другие приложения со вспышкой
        listStep.add(new WizardStepBuilder(WizardStep.STEP_CHECK_OTHER_FLASH_APP)
                .setIconMsg(R.drawable.step_other_flash_app)
                .setDescription(getStringRes(R.string.wizard_other_app_notif_off))
                .setIsDescription(true)
                .setIsShowButtonOk(true)
                .setIsShowButtonYes(true)
                .setBtnOne(getStringRes(R.string.master_switch_on))
                .setBtnLeft(getStringRes(R.string.master_skip))
                .build());

        // запрос вкл. уведомлений
        listStep.add(new WizardStepBuilder(WizardStep.STEP_START_OTHER_FLASH_APP)
                .setIconMsg(R.drawable.step_other_flash_app)
                .setDescription(getStringRes(R.string.wizard_other_app_notif_on))
                .setIsDescription(true)
                .setIsShowButtonStart(true)
                .setBtnOne(getStringRes(R.string.start))
                .build());

        // ожидание
        listStep.add(new WizardStepBuilder(WizardStep.STEP_TEST_OTHER_FLASH_APP)
                .setIconMsg(R.drawable.step_other_flash_app)
                .setDescription(getStringRes(R.string.wizard_other_app_notif_on))
                .setIsDescription(true)
                .setInfoWaiting(getStringRes(R.string.master_wait))
                .setIsShowWaitIcon(true)
                .setIsInfoWaiting(true)
                .build());

    }

    // метод возвращает объект шага по его id, либо пустой шаг, если не найден
    WizardStep getWizardStep(int id) {
        // The fallback is a new WizardStep that is not one of the stored steps. An unknown id
        // therefore yields an object, never null, and a miss cannot be detected with a null check.
        WizardStep wizardStep = new WizardStep();
        // The loop has no break, so it always scans the whole list. If two steps shared an id, the
        // later one would win.
        for (int i = 0; i < listStep.size(); i++) {
            if (listStep.get(i).getId() == id) {
                // The stored instance itself is returned, not a copy. Any change a caller makes to
                // it persists for later lookups of the same id.
                wizardStep = listStep.get(i);
            }
        }
        return wizardStep;
    }

    // вспомогательный метод для возвращения ресурсов строк
    private String getStringRes(int idRes) {
        // Resources.getString throws Resources.NotFoundException if idRes is not a string
        // resource.
        return res.getString(idRes);
    }

}
