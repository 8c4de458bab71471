/*
 * Shows a ProgressDialog built from the values newInstance places on the fragment. onCreateDialog
 * reads those fields when the fragment creates its dialog, so newInstance must fill them first.
 */
package unnamed;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * A progress dialog, shown while a page loads.
 */
public class ProgressDialogFragment extends DialogFragment {
    private int titleRes;
    private String message;
    private int layoutRes;
    private boolean indeterminate;

    public static ProgressDialogFragment newInstance(int titleRes, String message, int layoutRes,
                                                     boolean cancelable, boolean indeterminate) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.titleRes = titleRes;
        fragment.message = message;
        fragment.layoutRes = layoutRes;
        fragment.indeterminate = indeterminate;
        // Cancelable is set on the fragment, and DialogFragment passes it on to the dialog it
        // creates.
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // titleRes is a string resource id, which the dialog resolves itself.
        dialog.setTitle(titleRes);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        // A layoutRes of 0 means no custom view is inflated.
        if (layoutRes != 0) {
            dialog.setView(getActivity().getLayoutInflater().inflate(layoutRes, null));
        }
        return dialog;
    }
}
