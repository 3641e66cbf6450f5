/*
 * Base activity that gives subclasses a shared static AppPreferences instance, fetched once when
 * the class loads.
 */
package ru.almelor.and.app.flashoncallplus.objects;

import androidx.appcompat.app.AppCompatActivity;

import ru.almelor.and.app.flashoncallplus.AppPreferences;

public class MarketFragmentActivity extends AppCompatActivity {

    protected static AppPreferences appPref = AppPreferences.getInstance();

}
