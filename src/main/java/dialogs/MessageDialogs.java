package dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import app.dialogs.AppDialogFragment;
import utils.DimensionUtils;

/**
 * A message dialog, optionally with an indeterminate progress indicator.
 */
public class MessageDialogs extends AppDialogFragment {

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_INDETERMINATE = "indeterminate";
    private static final String ARG_DISMISS_ON_TOUCH_OUTSIDE = "dismiss_on_touch_outside";

    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int padding = DimensionUtils.dpToPx(requireContext(), 24f);
        LinearLayout content = new LinearLayout(requireContext());
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        if (args.getBoolean(ARG_INDETERMINATE)) {
            ProgressBar progressBar = new ProgressBar(requireContext());
            progressBar.setIndeterminate(true);
            content.addView(progressBar);
        }
        TextView message = new TextView(requireContext());
        message.setText(args.getString(ARG_MESSAGE));
        message.setPadding(padding, 0, 0, 0);
        content.addView(message);

        AlertDialog dialog = new AlertDialog.Builder(requireContext()).setView(content).create();
        dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_DISMISS_ON_TOUCH_OUTSIDE, true));
        return dialog;
    }

    public static final class Builder {
        private final Bundle mArgs = new Bundle();
        private boolean mCancelable = true;

        public Builder setIndeterminate(boolean indeterminate) {
            mArgs.putBoolean(ARG_INDETERMINATE, indeterminate);
            return this;
        }

        public Builder setMessage(String message) {
            mArgs.putString(ARG_MESSAGE, message);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public Builder setDismissOnTouchOutside(boolean dismiss) {
            mArgs.putBoolean(ARG_DISMISS_ON_TOUCH_OUTSIDE, dismiss);
            return this;
        }

        public MessageDialogs build() {
            MessageDialogs dialog = new MessageDialogs();
            dialog.setArguments(mArgs);
            dialog.setCancelable(mCancelable);
            return dialog;
        }
    }
}
