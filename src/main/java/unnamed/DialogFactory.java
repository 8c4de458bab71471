/*
 * A DialogFragment that builds an AlertDialog from fields set through the static create or init
 * before it is shown. onCreateDialog resolves the listener, inflates and binds the optional
 * layout, and wires one shared click handler to each button that has a label. When the listener
 * also implements ClickListener, it is handed the dialog once the dialog is on screen. Subclasses
 * override bindView and reuse init to configure their own instances.
 */
package unnamed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * An alert dialog with an optional layout and up to three buttons; a button whose label is null or
 * empty is left out. Clicks go to the listener, or to the activity when that is a DialogListener.
 */
public class DialogFactory extends DialogFragment {

    public interface DialogListener {
        void onPositiveClicked(View dialogView);

        void onNegativeClicked(View dialogView);

        void onNeutralClicked(View dialogView);
    }

    /**
     * An optional extra for a DialogListener: one that also implements this interface receives the
     * AlertDialog once it shows, when its buttons can be reached.
     */
    public interface ClickListener {
        void onDialogShown(AlertDialog shownDialog);
    }

    private String title;
    private String message;
    private int layoutRes;
    private String positive;
    private String negative;
    private String neutral;
    private DialogListener listener;

    public static DialogFactory create(String title, String message, int layoutRes, String positive,
                                       String negative, String neutral, DialogListener listener) {
        return init(new DialogFactory(), title, message, layoutRes, positive, negative, neutral, listener);
    }

    /**
     * Generic so a subclass instance goes in and comes back with its own type, ready for the
     * caller to show.
     */
    static <T extends DialogFactory> T init(T dialog, String title, String message, int layoutRes, String positive,
                                            String negative, String neutral, DialogListener listener) {
        // The fields are reached through a DialogFactory variable because private fields cannot be
        // accessed through the type variable T.
        DialogFactory fragment = dialog;
        fragment.title = title;
        fragment.message = message;
        fragment.layoutRes = layoutRes;
        fragment.positive = positive;
        fragment.negative = negative;
        fragment.neutral = neutral;
        fragment.listener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A listener passed to create wins; only when none was given does a hosting activity that
        // implements DialogListener take its place.
        if (listener == null && getActivity() instanceof DialogListener) {
            listener = (DialogListener) getActivity();
        }
        // A layoutRes of 0 means no custom layout: the view stays null and the listener's
        // callbacks receive null.
        final View view = layoutRes != 0 ? getActivity().getLayoutInflater().inflate(layoutRes, null) : null;
        if (view != null) {
            // bindView runs before the dialog is built, so a subclass fills the view before it is
            // attached.
            bindView(view);
        }
        DialogInterface.OnClickListener clicks = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With no listener, a click only dismisses the dialog.
                if (listener == null) {
                    return;
                }
                // One handler serves all three buttons; any value other than positive or negative
                // counts as neutral.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    listener.onPositiveClicked(view);
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    listener.onNegativeClicked(view);
                } else {
                    listener.onNeutralClicked(view);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message).setView(view);
        // Example: positive "OK", negative "" and neutral null produce a dialog with only an OK
        // button.
        if (positive != null && !positive.isEmpty()) {
            builder.setPositiveButton(positive, clicks);
        }
        if (negative != null && !negative.isEmpty()) {
            builder.setNegativeButton(negative, clicks);
        }
        if (neutral != null && !neutral.isEmpty()) {
            builder.setNeutralButton(neutral, clicks);
        }
        final AlertDialog dialog = builder.create();
        // Checked after the listener is resolved, so an activity that took the listener role can
        // also receive the shown dialog.
        if (listener instanceof ClickListener) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface shown) {
                    ((ClickListener) listener).onDialogShown(dialog);
                }
            });
        }
        return dialog;
    }

    /**
     * Fills the dialog's layout before it shows.
     */
    protected void bindView(View view) {
    }
}
