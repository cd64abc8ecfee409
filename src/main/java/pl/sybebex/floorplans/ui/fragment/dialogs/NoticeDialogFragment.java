/*
 * Builds an AlertDialog from strings kept in the fragment's arguments, which are set by
 * newInstance. onAttach takes the host activity as the listener, and each button handler calls it
 * back with this fragment.
 */
package pl.sybebex.floorplans.ui.fragment.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A message with a positive and an optional negative button. The answer goes back to the host
 * activity, which implements NoticeDialogListener and tells dialogs apart by their tag.
 */
public class NoticeDialogFragment extends DialogFragment {

    /**
     * These keys are shared by newInstance and onCreateDialog, so changing one side alone would
     * leave the dialog without that text.
     */
    private static final String ARG_MSG = "msg";
    private static final String ARG_POSITIVE = "positive";
    private static final String ARG_NEGATIVE = "negative";

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    private NoticeDialogListener mListener;

    /**
     * A null negative text leaves the dialog with one button.
     */
    public static NoticeDialogFragment newInstance(String msg, String positive, String negative) {
        NoticeDialogFragment fragment = new NoticeDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MSG, msg);
        args.putString(ARG_POSITIVE, positive);
        args.putString(ARG_NEGATIVE, negative);
        // The texts go into arguments rather than fields because a recreated fragment is built
        // with the no-argument constructor and gets back only its arguments bundle.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface is accepted silently. mListener then stays
        // null, and the buttons only dismiss the dialog.
        if (activity instanceof NoticeDialogListener) {
            mListener = (NoticeDialogListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(args.getString(ARG_MSG))
                .setPositiveButton(args.getString(ARG_POSITIVE), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (mListener != null) {
                            // The fragment itself is passed so the listener can read its tag.
                            mListener.onDialogPositiveClick(NoticeDialogFragment.this);
                        }
                    }
                });
        // The check is on null only, so an empty negative text still adds a button, with no label.
        if (args.getString(ARG_NEGATIVE) != null) {
            builder.setNegativeButton(args.getString(ARG_NEGATIVE), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (mListener != null) {
                        mListener.onDialogNegativeClick(NoticeDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }
}
