/*
 * Dialog fragment base holding positive and negative button listeners for subclasses to attach.
 */
package app.settings;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

public abstract class ConfirmDialogFragment extends DialogFragment {
	public DialogInterface.OnClickListener positiveListener;
	public DialogInterface.OnClickListener negativeListener;
}
