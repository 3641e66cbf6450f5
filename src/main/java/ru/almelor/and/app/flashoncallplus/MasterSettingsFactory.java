/*
 * Builds the fixed set of steps for the flash-setup helper and serves them by id. The constructor
 * reads strings through the context's Resources and fills listStep once. Each step sets an icon, a
 * description and either buttons with labels or a waiting state. getNextStep finds a step by its
 * id and ignores where it sits in the list. Callers get the stored step objects themselves, so a
 * change made to a returned step is seen by later lookups of the same id.
 */
package ru.almelor.and.app.flashoncallplus;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;

// Класс для подготовки данных подсказок помощника при настойке флеша
public class MasterSettingsFactory {

    Context mContext;
    Resources res;
    /**
     * Filled only by generateStep. getNextStep searches it by id, so the order in which steps are
     * added does not decide the sequence of the helper.
     */
    ArrayList<MasterSettingsStep> listStep = new ArrayList<MasterSettingsStep>();
    /**
     * The Resources are taken before generateStep runs, since every title, description and button
     * label is read through getStringRes.
     */
    public MasterSettingsFactory(Context context){
        mContext =context;
        res = mContext.getResources();
        generateStep();
    }

    // Этапы помощника при настройки
    private void generateStep(){
        // Clearing first means a second call rebuilds the list instead of adding a duplicate of
        // each step.
        listStep.clear();
        // The id is the lookup key for getNextStep, not the variable name or list position.
        MasterSettingsStep step0 = new MasterSettingsStep();
        step0.setId(MasterSettingsStep.STEP_HELLO);
        step0.setIconMsg(R.drawable.step_hello);
        step0.setTitle(getStringRes(R.string.master_hello));
        step0.setDescription(getStringRes(R.string.master_helper_info));
        step0.setIsDescription(true);
        step0.setIsTitle(true);
        step0.setIsShowButtonOk(true);
        // Only btnOne has a label here. The isShow flags tell which buttons the step displays.
        step0.setBtnOne(getStringRes(R.string.ok_caps));

        MasterSettingsStep step1 = new MasterSettingsStep();
        step1.setId(MasterSettingsStep.STEP_DELETE_FREE_APP);
        step1.setIconMsg(R.drawable.step_delete_free);
        step1.setDescription(getStringRes(R.string.master_detect_free));
        step1.setIsDescription(true);
        step1.setIsShowButtonOk(true);
        step1.setBtnOne(getStringRes(R.string.ok_caps));

        MasterSettingsStep step2 = new MasterSettingsStep();
        step2.setId(MasterSettingsStep.STEP_CHECK_STANDARD_MODE);
        step2.setIconMsg(R.drawable.step_check_flash_module);
        step2.setDescription(getStringRes(R.string.master_step_check_std1_desc));
        step2.setIsDescription(true);
        step2.setIsShowButtonStart(true);
        step2.setBtnOne(getStringRes(R.string.start));

        // The waiting variants, the STEP_TEST_* steps, repeat the description of their start
        // steps. They show a wait icon and waiting text instead of buttons.
        MasterSettingsStep step2_2 = new MasterSettingsStep();
        step2_2.setId(MasterSettingsStep.STEP_TEST_STANDARD);
        step2_2.setIconMsg(R.drawable.step_check_flash_module);
        step2_2.setDescription(getStringRes(R.string.master_step_check_std1_desc));
        step2_2.setIsDescription(true);
        step2_2.setInfoWaiting(getStringRes(R.string.master_wait));
        step2_2.setIsShowWaitIcon(true);
        step2_2.setIsInfoWaiting(true);


        // A yes or no question: btnLeft carries yes and btnRight carries no, and both buttons are
        // shown.
        MasterSettingsStep step3 = new MasterSettingsStep();
        step3.setId(MasterSettingsStep.STEP_IS_WORK_FLASH);
        step3.setIconMsg(R.drawable.step_check_flash_module);
        step3.setDescription(getStringRes(R.string.master_is_flash_work));
        step3.setIsDescription(true);
        step3.setIsShowButtonYes(true);
        step3.setIsShowButtonNo(true);
        step3.setBtnLeft(getStringRes(R.string.yes));
        step3.setBtnRight(getStringRes(R.string.no));

        MasterSettingsStep step4 = new MasterSettingsStep();
        step4.setId(MasterSettingsStep.STEP_CHECK_ALTER_MODE);
        step4.setIconMsg(R.drawable.step_check_flash_module);
        step4.setDescription(getStringRes(R.string.master_step_check_alt1_desc));
        step4.setIsDescription(true);
        step4.setIsShowButtonStart(true);
        step4.setBtnOne(getStringRes(R.string.start));

        MasterSettingsStep step4_2 = new MasterSettingsStep();
        step4_2.setId(MasterSettingsStep.STEP_TEST_ALTER);
        step4_2.setIconMsg(R.drawable.step_check_flash_module);
        step4_2.setDescription(getStringRes(R.string.master_step_check_alt1_desc));
        step4_2.setIsDescription(true);
        step4_2.setInfoWaiting(getStringRes(R.string.master_wait));
        step4_2.setIsShowWaitIcon(true);
        step4_2.setIsInfoWaiting(true);

        MasterSettingsStep step5 = new MasterSettingsStep();
        step5.setId(MasterSettingsStep.STEP_CHECK_ALTER2);
        step5.setIconMsg(R.drawable.step_check_flash_module);
        step5.setDescription(getStringRes(R.string.master_step_check_alt2_desc));
        step5.setIsDescription(true);
        step5.setIsShowButtonStart(true);
        step5.setBtnOne(getStringRes(R.string.start));

        MasterSettingsStep step5_2 = new MasterSettingsStep();
        step5_2.setId(MasterSettingsStep.STEP_TEST_ALTER2);
        step5_2.setIconMsg(R.drawable.step_check_flash_module);
        step5_2.setDescription(getStringRes(R.string.master_step_check_alt2_desc));
        step5_2.setIsDescription(true);
        step5_2.setInfoWaiting(getStringRes(R.string.master_wait));
        step5_2.setIsShowWaitIcon(true);
        step5_2.setIsInfoWaiting(true);

        MasterSettingsStep step6 = new MasterSettingsStep();
        step6.setId(MasterSettingsStep.STEP_CHECK_ACCESSIBILITY);
        step6.setIconMsg(R.drawable.step_accessibility);
        step6.setDescription(getStringRes(R.string.master_accessibility_off));
        step6.setIsDescription(true);
        step6.setIsShowButtonOk(true);
        // Shows two buttons: btnOne labelled to switch the service on and btnLeft labelled to
        // skip.
        step6.setIsShowButtonYes(true);
        step6.setBtnOne(getStringRes(R.string.master_switch_on));
        step6.setBtnLeft(getStringRes(R.string.master_skip));

        MasterSettingsStep step7 = new MasterSettingsStep();
        step7.setId(MasterSettingsStep.STEP_START_ACCESSIBILITY);
        step7.setIconMsg(R.drawable.step_accessibility);
        step7.setDescription(getStringRes(R.string.master_accessibility_on));
        step7.setIsDescription(true);
        step7.setIsShowButtonStart(true);
        step7.setBtnOne(getStringRes(R.string.start));

        MasterSettingsStep step7_2 = new MasterSettingsStep();
        step7_2.setId(MasterSettingsStep.STEP_TEST_ACCESIBILITY);
        step7_2.setIconMsg(R.drawable.step_accessibility);
        step7_2.setDescription(getStringRes(R.string.master_accessibility_on));
        step7_2.setIsDescription(true);
        step7_2.setInfoWaiting(getStringRes(R.string.master_wait));
        step7_2.setIsShowWaitIcon(true);
        step7_2.setIsInfoWaiting(true);

        // Twelve steps are added in an order different from their declaration. Only the ids matter
        // for lookup.
        listStep.add(step0);
        listStep.add(step1);
        listStep.add(step4);
        listStep.add(step3);
        listStep.add(step6);
        listStep.add(step7);
        listStep.add(step7_2);
        listStep.add(step4_2);
        listStep.add(step2_2);
        listStep.add(step2);
        listStep.add(step5_2);
        listStep.add(step5);
    }

    /**
     * Resolves a string resource through the Resources taken in the constructor.
     */
    private String getStringRes(int id){
        return res.getString(id);
    }

    //возращаем данные для помошника в зависимости его состояния
    public MasterSettingsStep getNextStep(int id){
        // Scans the whole list without stopping, so if several steps share an id the last one
        // wins. An id that is not found returns a fresh MasterSettingsStep instead of null, so
        // callers need no null check. A found step is the same object held in listStep.
        MasterSettingsStep step = new MasterSettingsStep();
        for(int i=0; i<listStep.size(); i++){
            if(listStep.get(i).getId() == id){
                step = listStep.get(i);
            }
        }
        return step;
    }
}
