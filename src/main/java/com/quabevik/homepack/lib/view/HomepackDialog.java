/*
 * Shows a titleless dialog from the homepack_dialog layout whose message is picked from the
 * controller's market kind. The OK button forwards to a listener that may be set after
 * construction, if any, and then closes the dialog.
 */
package com.quabevik.homepack.lib.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.quabevik.homepack.lib.R;
import com.quabevik.homepackutil.android.HomepackUtil;
import com.quabevik.homepackutil.android.MarketController;

/**
 * Asks to install the launcher from the controller's store; OK calls the positive listener, then
 * dismisses.
 */
public class HomepackDialog extends Dialog {
	private DialogInterface.OnClickListener onPositiveButtonClickListener;

	public HomepackDialog(Context context, MarketController marketController) {
		super(context);
		// Must run before setContentView, since Android rejects window features requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.homepack_dialog);

		TextView messageView = findViewById(R.id.dialog_message);
		// Only TSTORE gets its own text; every other kind falls back to the Play Store message.
		if(marketController.getMarketKind() == HomepackUtil.MarketKind.TSTORE)
			messageView.setText(R.string.ask_install_buzzlauncher_tstore);
		else
			messageView.setText(R.string.ask_install_buzzlauncher_playstore);

		findViewById(R.id.dialog_ok_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(onPositiveButtonClickListener != null)
					onPositiveButtonClickListener.onClick(HomepackDialog.this, DialogInterface.BUTTON_POSITIVE);
				// Dismisses even with no listener set, so OK always closes the dialog.
				dismiss();
			}
		});
	}

	public void setOnPositiveButtonClickListener(DialogInterface.OnClickListener listener) {
		this.onPositiveButtonClickListener = listener;
	}
}
