package ru.almelor.and.app.flashoncallplus;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import ru.almelor.and.app.flashoncallplus.dialogs.DialogSetFlashOtherApp;

/**
 * Main screen: the calls & SMS, settings and other-apps pages under tabs, and the buttons that
 * open the fan flash and the music flash screens.
 */
public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        // The order of the titles must match the cases in getItem (0 calls & SMS, 1 settings, 2
        // other apps). getCount comes from this array, so a title with no case shows
        // OtherAppsFragment.
        final int[] titles = {R.string.start_tab_calls_sms, R.string.start_tab_settings, R.string.start_tab_other_apps};
        ViewPager vpStart = findViewById(R.id.vpStart);
        // Only the page in view is resumed, so a page swiped away is paused: SettingsCallSms
        // stops its test flash in onPause.
        vpStart.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // getItem runs only when the pager has no fragment for a position; after
                // recreation the fragment manager brings back the old ones instead.
                switch (position) {
                    case 0:
                        return new SettingsCallSms();
                    case 1:
                        return new SettingsMain();
                    default:
                        return new OtherAppsFragment();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(titles[position]);
            }
        });
        ((TabLayout) findViewById(R.id.tlStart)).setupWithViewPager(vpStart);

        findViewById(R.id.btnOpenFan).setOnClickListener(v -> startActivity(new Intent(this, FanActivity.class)));
        findViewById(R.id.btnOpenMultimedia).setOnClickListener(v -> startActivity(new Intent(this, MultimediaActivity.class)));
    }

    /**
     * Installed apps with their flash rules; a row opens the rule dialog for that app and the list
     * is read again when the dialog reports an update.
     */
    public static class OtherAppsFragment extends Fragment {
        /**
         * The adapter holds this same list, so updateList changes it in place rather than
         * replacing it.
         */
        ArrayList<AppInstall> listApp = new ArrayList<>();
        AdapterAllApp adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ListView lvOtherApps = (ListView) inflater.inflate(R.layout.start_other_apps, container, false);
            adapter = new AdapterAllApp(getContext(), R.layout.item_app_info_prem, listApp);
            lvOtherApps.setAdapter(adapter);
            // The position indexes listApp directly, which works because the list has no header
            // rows.
            lvOtherApps.setOnItemClickListener((parent, view, position, id) ->
                    DialogSetFlashOtherApp.display(getParentFragmentManager(), listApp.get(position).getPackageName(), this::updateList));
            // Must come after the adapter is made, since updateList calls notifyDataSetChanged on
            // it.
            updateList();
            return lvOtherApps;
        }

        public void updateList() {
            listApp.clear();
            listApp.addAll(DatabaseHelper.getInstance(getContext()).getMainListAppThisSettings());
            adapter.notifyDataSetChanged();
        }
    }
}
