/*
 * Activity-result callback that ignores the result and shows ActivityMain's startup screen.
 * Because owner is cast to ActivityMain, only an instance built with the activity constructor can
 * handle a result.
 */
package app.tabs;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import jp.co.gartalio.batterybarwidget.ActivityMain;

public final class MainCallbacks implements ActivityResultCallback<ActivityResult> {

    public final Object owner;

    public MainCallbacks(final ActivityMain activity) {
        owner = activity;
    }

    public MainCallbacks(final MainTabsFragment fragment) {
        owner = fragment;
    }

    @Override
    public void onActivityResult(final ActivityResult result) {
        ((ActivityMain)owner).showStartupScreen();
    }

}
