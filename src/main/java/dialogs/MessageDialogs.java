/*
 * Builder writes every setting into one argument bundle, and onCreateDialog builds the whole view
 * from those arguments; only the cancelable flag is set directly on the fragment. The view is a
 * horizontal row holding an optional spinner and the message. When checkbox text is set, that row
 * is wrapped in a vertical column with a checkbox below it. Both buttons share one listener that
 * calls deliverResult, which may turn a negative result into a neutral one before handing it to
 * the parent fragment or, failing that, to the activity.
 */
package dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import app.dialogs.AppDialogFragment;
import utils.DimensionUtils;

/**
 * A message dialog, optionally with a title, an indeterminate progress indicator and buttons. A
 * button's result goes to the parent fragment, or else the activity, if it is a {@link Callback}.
 * Items are listed under the message; with a ticked checkbox ("don't show again") the negative
 * button answers {@link DialogInterface#BUTTON_NEUTRAL}.
 */
public class MessageDialogs extends AppDialogFragment {

    /** Gets the button the user pressed, as a DialogInterface.BUTTON_* value. */
    public interface Callback {
        /**
         * Called with BUTTON_POSITIVE or BUTTON_NEGATIVE, or with BUTTON_NEUTRAL when the negative
         * button was pressed with the checkbox ticked.
         */
        void onDialogResult(@NonNull MessageDialogs fragment, int which);
    }

    /** Gets the option the user chose, by its index. */
    public interface OptionListener {
        void onOptionSelected(@NonNull MessageDialogs fragment, int which);
    }

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE_BUTTON = "positive_button";
    private static final String ARG_NEGATIVE_BUTTON = "negative_button";
    private static final String ARG_INDETERMINATE = "indeterminate";
    private static final String ARG_DISMISS_ON_TOUCH_OUTSIDE = "dismiss_on_touch_outside";
    private static final String ARG_ITEMS = "items";
    private static final String ARG_CHECKBOX_TEXT = "checkbox_text";

    /**
     * Created only in onCreateDialog, and only when checkbox text is given; while it is null,
     * deliverResult passes the pressed button through unchanged.
     */
    @Nullable
    private CheckBox checkBox;

    public static Builder builder() {
        return new Builder();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        // The same 24dp goes around the row and to the left of the message, which spaces the
        // message from the spinner.
        int padding = DimensionUtils.dpToPx(requireContext(), 24f);
        LinearLayout content = new LinearLayout(requireContext());
        // The row keeps LinearLayout's default horizontal orientation, so the spinner and the
        // message sit side by side, centred vertically.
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
        List<String> items = getItems();
        // Items are appended to the message text rather than added as separate views; for example,
        // message "Delete?" with items A and B reads "Delete?", a blank line, then "A" and "B" on
        // their own lines.
        if (items != null) {
            message.append("\n\n" + TextUtils.join("\n", items));
        }
        View view = content;
        if (args.getString(ARG_CHECKBOX_TEXT) != null) {
            LinearLayout column = new LinearLayout(requireContext());
            column.setOrientation(LinearLayout.VERTICAL);
            column.addView(content);
            checkBox = new CheckBox(requireContext());
            checkBox.setText(args.getString(ARG_CHECKBOX_TEXT));
            column.addView(checkBox);
            view = column;
        }

        // One listener serves both buttons, so only the button id tells them apart.
        DialogInterface.OnClickListener onClick = (d, which) -> deliverResult(which);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(args.getString(ARG_TITLE))
                .setView(view)
                .setPositiveButton(args.getString(ARG_POSITIVE_BUTTON), onClick)
                .setNegativeButton(args.getString(ARG_NEGATIVE_BUTTON), onClick)
                .create();
        // The dialog closes on an outside tap unless the builder set this argument to false.
        dialog.setCanceledOnTouchOutside(args.getBoolean(ARG_DISMISS_ON_TOUCH_OUTSIDE, true));
        return dialog;
    }

    /** The items listed under the message; null without any. */
    @Nullable
    public List<String> getItems() {
        // Read from the arguments on every call; Builder.items stored a copy of the caller's list
        // there.
        return requireArguments().getStringArrayList(ARG_ITEMS);
    }

    private void deliverResult(int which) {
        // A ticked box changes only the negative result; a positive press stays positive even when
        // the box is ticked.
        if (which == DialogInterface.BUTTON_NEGATIVE && checkBox != null && checkBox.isChecked()) {
            which = DialogInterface.BUTTON_NEUTRAL;
        }
        Fragment parent = getParentFragment();
        // The parent fragment takes precedence when both it and the activity are Callbacks; when
        // neither is, the result is dropped.
        if (parent instanceof Callback) {
            ((Callback) parent).onDialogResult(this, which);
        } else if (getActivity() instanceof Callback) {
            ((Callback) getActivity()).onDialogResult(this, which);
        }
    }

    public static final class Builder {
        private final Bundle mArgs = new Bundle();
        /**
         * Kept outside the bundle because build() sets cancelability on the fragment itself; it
         * defaults to true.
         */
        private boolean mCancelable = true;

        public Builder setIndeterminate(boolean indeterminate) {
            mArgs.putBoolean(ARG_INDETERMINATE, indeterminate);
            return this;
        }

        public Builder title(String title) {
            mArgs.putString(ARG_TITLE, title);
            return this;
        }

        public Builder positiveButton(String text) {
            mArgs.putString(ARG_POSITIVE_BUTTON, text);
            return this;
        }

        public Builder negativeButton(String text) {
            mArgs.putString(ARG_NEGATIVE_BUTTON, text);
            return this;
        }

        public Builder message(String message) {
            // message and setMessage write the same argument, so the later call wins.
            return setMessage(message);
        }

        public Builder items(List<String> items) {
            // Copies the list, so later changes to the caller's list do not reach the dialog.
            mArgs.putStringArrayList(ARG_ITEMS, new ArrayList<>(items));
            return this;
        }

        public Builder checkboxText(String text) {
            mArgs.putString(ARG_CHECKBOX_TEXT, text);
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
