/*
 * Hosts the setup wizard and turns its single result into the next screen: when
 * WizardSettingFragment reports a flash mode, ResultHelper is opened with that mode and the wizard
 * closes itself. The fragment factory is set before super.onCreate so a fragment restored after
 * recreation is also built with this activity as its listener.
 */
package ru.almelor.and.app.flashoncallplus;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;

import ru.almelor.and.app.flashoncallplus.master_setting.WizardSettingFragment;

/**
 * Host of the setup wizard: shows WizardSettingFragment and hands its result to ResultHelper.
 */
public class WizardHelperActivity extends AppCompatActivity implements WizardSettingFragment.WizardSettingListener {

    /**
     * super.onCreate restores saved fragments, so the factory must be in place before it; set
     * afterwards, a restored fragment would be built without its listener.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment takes its listener in the constructor, so a recreated fragment is built here.
        getSupportFragmentManager().setFragmentFactory(new FragmentFactory() {
            @Override
            public Fragment instantiate(ClassLoader classLoader, String className) {
                if (className.equals(WizardSettingFragment.class.getName()))
                    return new WizardSettingFragment(WizardHelperActivity.this);
                return super.instantiate(classLoader, className);
            }
        });
        super.onCreate(savedInstanceState);
        // Only a first start adds the fragment; after recreation the restored one is kept, so no
        // second copy goes on top.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new WizardSettingFragment(this))
                    .commit();
        }
    }

    @Override
    public void onResult(int flashMode) {
        Intent intent = new Intent(this, ResultHelper.class);
        intent.putExtra(ResultHelper.FLASH_MODE, flashMode);
        startActivity(intent);
        // Closing the wizard means back from ResultHelper does not return to it.
        finish();
    }
}
