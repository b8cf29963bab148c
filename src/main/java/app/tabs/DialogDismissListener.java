/*
 * One dialog-button listener shared by three owners; each constructor records a kind. In onClick,
 * kind 0 finishes the main activity. Kind 1 clears AboutFragment's privacyDialog, and kind 2
 * clears SettingsFragment's skinDialog, so their click listeners can open a fresh dialog.
 */
package app.tabs;

import android.content.DialogInterface;

import jp.co.gartalio.batterybarwidget.ActivityMain;

public final class DialogDismissListener implements DialogInterface.OnClickListener {

    /**
     * The kind always matches the owner's type, because onClick casts owner according to it.
     */
    public final int kind;
    public final Object owner;

    public DialogDismissListener(final ActivityMain activity) {
        kind = 0;
        owner = activity;
    }

    public DialogDismissListener(final AboutFragment fragment) {
        kind = 1;
        owner = fragment;
    }

    public DialogDismissListener(final SettingsFragment fragment) {
        kind = 2;
        owner = fragment;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        switch (kind) {
            case 0: {
                ActivityMain activity = (ActivityMain) owner;
                activity.finish();
                break;
            }
            case 1: {
                AboutFragment fragment = (AboutFragment) owner;
                fragment.privacyDialog = null;
                break;
            }
            default: {
                SettingsFragment fragment = (SettingsFragment) owner;
                fragment.skinDialog = null;
            }
        }
    }
}
