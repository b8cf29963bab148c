package app.tabs;

import androidx.activity.result.ActivityResultCallback;

import com.google.android.material.tabs.c_2;

import jp.co.gartalio.batterybarwidget.ActivityMain;

public final class MainCallbacks implements ActivityResultCallback, c_2.b_2 {

    public final Object owner;

    public MainCallbacks(final ActivityMain activity) {
        owner = activity;
    }

    public MainCallbacks(final MainTabsFragment fragment) {
        owner = fragment;
    }

    /**
     * Casts owner to ActivityMain, so this needs an instance built with the activity constructor.
     */
    @Override
    public void onActivityResult(final Object result) {
        ((ActivityMain)owner).showStartupScreen();
    }

}
