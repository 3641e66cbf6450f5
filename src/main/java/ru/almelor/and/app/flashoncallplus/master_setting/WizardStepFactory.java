/*
 * Builds the full set of setup-wizard steps once, when constructed, and then serves them by step
 * id. The constructor keeps the app Resources, and generateStep resolves each caption through
 * getStringRes and adds one WizardStep per id to listStep via WizardStepBuilder. getWizardStep
 * returns the stored instance itself, so every caller shares the same step objects for the
 * factory's lifetime. All texts are read once, so they reflect the resources as they were at
 * construction.
 */
package ru.almelor.and.app.flashoncallplus.master_setting;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;

import ru.almelor.and.app.flashoncallplus.R;

/**
 * Фабрика шагов мастера
 */

public class WizardStepFactory {
    /**
     * Package-private and filled only by generateStep. Its order does not affect lookup, because
     * getWizardStep searches by id.
     */
    ArrayList<WizardStep> listStep = new ArrayList<>();
    /**
     * Kept so that getStringRes can resolve the string ids used while building the steps.
     */
    private Resources res;

    public WizardStepFactory(Context context) {
        this.res = context.getResources();
        // Must follow the assignment of res, because every getStringRes call inside generateStep
        // reads it.
        generateStep();
    }

    private void generateStep() {

        // Clearing first means a repeated call rebuilds the list instead of appending a second
        // copy of each step.
        listStep.clear();

 // Блок 0:   приветствие (STEP_HELLO)

        listStep.add(new WizardStepBuilder(WizardStep.STEP_HELLO)
                .setIconMsg(R.drawable.step_hello)
                .setTitle(getStringRes(R.string.master_hello))
                .setDescription(getStringRes(R.string.master_helper_info))
                .setIsDescription(true)
                .setIsTitle(true)
                .setIsShowButtonOk(true)
                .setBtnOne(getStringRes(R.string.ok_caps))
                .build());


 // Блок 1:   удаление бесплатной версии

        listStep.add(new WizardStepBuilder(WizardStep.STEP_DELETE_FREE_APP)
                .setIconMsg(R.drawable.step_delete_free)
                .setDescription(getStringRes(R.string.master_detect_free))
                .setIsDescription(true)
                .setIsShowButtonOk(true)
                .setBtnOne(getStringRes(R.string.ok_caps))
                .build());

 // Блок 2:   стандартный способ

        listStep.add(new WizardStepBuilder(WizardStep.STEP_CHECK_STANDARD_MODE)
                .setIconMsg(R.drawable.step_check_flash_module)
                .setDescription(getStringRes(R.string.master_step_check_std1_desc))
                .setIsDescription(true)
                .setIsShowButtonStart(true)
                .setBtnOne(getStringRes(R.string.start))
                .build());
        // Unlike its CHECK partner, this test step sets no button flag, so every button flag stays
        // false while the wait text and wait icon are shown.
        listStep.add(new WizardStepBuilder(WizardStep.STEP_TEST_STANDARD)
                .setIconMsg(R.drawable.step_check_flash_module)
                .setDescription(getStringRes(R.string.master_step_check_std1_desc))
                .setIsDescription(true)
                .setInfoWaiting(getStringRes(R.string.master_wait))
                .setIsShowWaitIcon(true)
                .setIsInfoWaiting(true)
                .build());

 // Блок 3:   режим Camera2

        listStep.add(new WizardStepBuilder(WizardStep.STEP_CHECK_CAMERA2_MODE)
                .setIconMsg(R.drawable.step_check_flash_module)
                .setDescription(getStringRes(R.string.master_step_check_alt2_desc))
                .setIsDescription(true)
                .setIsShowButtonStart(true)
                .setBtnOne(getStringRes(R.string.start))
                .build());
        // The shared yes/no step that follows has captions only in btnLeft and btnRight and uses
        // the Yes and No flags, not Ok.
        listStep.add(new WizardStepBuilder(WizardStep.STEP_TEST_CAMERA2_MODE)
                .setIconMsg(R.drawable.step_check_flash_module)
                .setDescription(getStringRes(R.string.master_step_check_alt2_desc))
                .setIsDescription(true)
                .setInfoWaiting(getStringRes(R.string.master_wait))
                .setIsShowWaitIcon(true)
                .setIsInfoWaiting(true)
                .build());
        // общий шаг: работает ли вспышка
        listStep.add(new WizardStepBuilder(WizardStep.STEP_IS_WORK_FLASH)
                .setIconMsg(R.drawable.step_check_flash_module)
                .setDescription(getStringRes(R.string.master_is_flash_work))
                .setIsDescription(true)
                .setIsShowButtonYes(true)
                .setIsShowButtonNo(true)
                .setBtnLeft(getStringRes(R.string.yes))
                .setBtnRight(getStringRes(R.string.no))
                .build());

 // Блок 4:   другое приложение вспышки
        listStep.add(new WizardStepBuilder(WizardStep.STEP_CHECK_OTHER_FLASH_APP)
                .setIconMsg(R.drawable.step_other_flash_app)
                .setDescription(getStringRes(R.string.wizard_other_app_notif_off))
                .setIsDescription(true)
                .setIsShowButtonOk(true).setIsShowButtonYes(true)
                .setBtnOne(getStringRes(R.string.master_switch_on))
                .setBtnLeft(getStringRes(R.string.master_skip))
                .build());

        // This step shows the notif_on text with a single Start button, while the CHECK step
        // before it uses the notif_off text with the Ok and Yes flags and two captions.
        listStep.add(new WizardStepBuilder(WizardStep.STEP_START_OTHER_FLASH_APP)
                .setIconMsg(R.drawable.step_other_flash_app)
                .setDescription(getStringRes(R.string.wizard_other_app_notif_on))
                .setIsDescription(true)
                .setIsShowButtonStart(true)
                .setBtnOne(getStringRes(R.string.start))
                .build());

        // This has the same shape as the other TEST steps: the START step's description, no
        // buttons, and the wait text and icon.
        listStep.add(new WizardStepBuilder(WizardStep.STEP_TEST_OTHER_FLASH_APP)
                .setIconMsg(R.drawable.step_other_flash_app)
                .setDescription(getStringRes(R.string.wizard_other_app_notif_on))
                .setIsDescription(true)
                .setInfoWaiting(getStringRes(R.string.master_wait))
                .setIsShowWaitIcon(true)
                .setIsInfoWaiting(true)
                .build());


 // Блок 5:   альтернативный способ №2
        listStep.add(new WizardStepBuilder(WizardStep.STEP_CHECK_ALTER2)
                .setIconMsg(R.drawable.step_check_flash_module)
                .setDescription(getStringRes(R.string.master_step_check_alt2_desc))
                .setIsDescription(true)
                .setIsShowButtonStart(true)
                .setBtnOne(getStringRes(R.string.start))
                .build());
        // This step is the last one added, giving twelve steps in total.
        listStep.add(new WizardStepBuilder(WizardStep.STEP_TEST_ALTER2)
                .setIconMsg(R.drawable.step_check_flash_module)
                .setDescription(getStringRes(R.string.master_step_check_alt2_desc))
                .setIsDescription(true)
                .setInfoWaiting(getStringRes(R.string.master_wait))
                .setIsShowWaitIcon(true)
                .setIsInfoWaiting(true)
                .build());

    }

    /**
     * Linear search over all twelve entries; the cost is small because the list is fixed after
     * construction.
     */
    public WizardStep getWizardStep(int id) {
        // If no stored step has the id, this blank step is returned: id 0, empty texts and all
        // flags false. For example, getWizardStep(99) yields it.
        WizardStep result = new WizardStep();
        for (int i = 0; i < listStep.size(); i++) {
            // The loop has no break, so if two entries shared an id, the later one in the list
            // would win.
            if (listStep.get(i).getId() == id) {
                // Returns the stored object, not a copy, so a setter called on the result changes
                // what later lookups of that id return.
                result = listStep.get(i);
            }
        }
        return result;
    }

    private String getStringRes(int id) {
        // Resources.getString throws Resources.NotFoundException for an id that does not exist,
        // and that exception would escape from the constructor.
        return res.getString(id);
    }
}
