/*
 * Builds a non-cancelable alert dialog showing an HTML asset as scrollable text. The asset named
 * by the "fileName" argument is read fully into a string, parsed in compact mode and set on a text
 * view from a scroll layout. Optional arguments set the text size and the labels of the positive
 * and negative buttons, which use the inherited listeners. The dialog is shown inside
 * onCreateDialog without dimming and then widened.
 */
package app.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import jp.co.gartalio.batterybarwidget.R;

public final class PrivacyPolicyDialogFragment extends ConfirmDialogFragment {
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Context context = requireContext();
		String fileName = getArguments() == null ? null : getArguments().getString("fileName");
		// A missing arguments bundle or missing "fileName" key throws NullPointerException here,
		// before any asset is opened.
		Objects.requireNonNull(fileName);

		String message = "";
		try {
			InputStream inputStream = context.getAssets().open(fileName);
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
			// The asset is read as UTF-8 text through an 8192-char buffer.
			// Only IOException is caught below, so other failures leave onCreateDialog.
			try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader, 8192)) {
				StringWriter writer = new StringWriter();
				char[] buffer = new char[8192];
				// Copies chunks until read returns -1 at end of stream; a short final chunk is
				// written with its exact count.
				while (true) {
					int read = bufferedReader.read(buffer);
					if (read < 0) {
						break;
					}
					writer.write(buffer, 0, read);
				}
				message = writer.toString();
			}
		} catch (IOException cause) {
			// the dialog then shows an empty message
		}

		Spanned messageTextSpanned = Html.fromHtml(message, Html.FROM_HTML_MODE_COMPACT);
		View dialogLayoutView = View.inflate(getContext(), R.layout.view_dialog_scroll, null);
		TextView dialogMessageView = dialogLayoutView.findViewById(R.id.text);
		dialogMessageView.setText(messageTextSpanned);
		// Text size is applied only when the key is present; setTextSize(float) treats the value
		// as scaled pixels.
		Boolean hasTextSize = getArguments() == null ? null : getArguments().containsKey("textSize");
		if (hasTextSize) {
			Float textSize = getArguments() == null ? null : getArguments().getFloat("textSize");
			dialogMessageView.setTextSize(textSize.floatValue());
		}
        
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireContext(), R.style.AppThemeAlertDialog);
		dialogBuilder.setView(dialogLayoutView);
		Boolean hasPositiveLabel = getArguments() == null ? null : getArguments().containsKey("positiveButtonLabel");
		// Each button is added only when its label key exists, so either button can be left out.
		if (hasPositiveLabel) {
			dialogBuilder.setPositiveButton(getArguments() == null ? null : getArguments().getString("positiveButtonLabel"), positiveListener);
		}
		Boolean hasNegativeLabel = getArguments() == null ? null : getArguments().containsKey("negativeButtonLabel");
		if (hasNegativeLabel) {
			dialogBuilder.setNegativeButton(getArguments() == null ? null : getArguments().getString("negativeButtonLabel"), negativeListener);
		}
		// Back presses and outside taps do not close the dialog.
		setCancelable(false);
        
		AlertDialog alertDialog = dialogBuilder.create();
		Window window = alertDialog.getWindow();
		// Zero dim leaves the screen behind the dialog undarkened.
		window.setDimAmount(0);
		alertDialog.show();
        
		// the width is set once the dialog is shown
		Window shownWindow = alertDialog.getWindow();
		shownWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
		return alertDialog;
	}
}
