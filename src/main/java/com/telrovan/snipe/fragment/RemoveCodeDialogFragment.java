/*
 * A confirmation dialog fragment used to remove a stored code. The fragment that shows it
 * registers itself as the target with REQUEST_CALLBACK. Proceed reports RESULT_OK to that target's
 * onActivityResult and then dismisses. Cancel, or a tap outside, closes the dialog without
 * reporting anything, so the target sees a call only when the user confirms.
 */
package com.telrovan.snipe.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.telrovan.snipe.R;

public class RemoveCodeDialogFragment extends DialogFragment implements
        View.OnClickListener {

    /**
     * The request code the target passes to setTargetFragment. The target's onActivityResult
     * matches on it to recognise this dialog's confirmation.
     */
    public final static int REQUEST_CALLBACK = 100;

    private Typeface mTypeFaceMontserratRegular;

    private TextView mTextViewTitle;
    private TextView mTextViewMessage;
    private TextView mTextViewCancel;
    private TextView mTextViewProceed;

    public static RemoveCodeDialogFragment newInstance() {
        return new RemoveCodeDialogFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The dialog already exists when onCreateView runs, so its title bar can be dropped here,
        // before the inflated view becomes its content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // An outside tap cancels like the Cancel button does, and no result reaches the target.
        getDialog().setCanceledOnTouchOutside(true);
        View view = inflater.inflate(
                R.layout.snipe_dialogfragment_removecode, container, false);
        initializeViews(view);
        return view;
    }

    private void initializeViews(View view) {
        mTypeFaceMontserratRegular = Typeface.createFromAsset(view.getContext().getAssets(),
                getString(R.string.path_font_montserrat_regular));
        mTextViewTitle = (TextView) view.findViewById(
                R.id.snipe_dialogfragment_removecode_textview_title);
        mTextViewMessage = (TextView) view.findViewById(
                R.id.snipe_dialogfragment_removecode_textview_message);
        mTextViewCancel = (TextView) view.findViewById(
                R.id.snipe_dialogfragment_removecode_textview_cancel);
        mTextViewProceed = (TextView) view.findViewById(
                R.id.snipe_dialogfragment_removecode_textview_proceed);

        mTextViewTitle.setTypeface(mTypeFaceMontserratRegular);
        mTextViewMessage.setTypeface(mTypeFaceMontserratRegular);
        mTextViewCancel.setTypeface(mTypeFaceMontserratRegular);
        mTextViewProceed.setTypeface(mTypeFaceMontserratRegular);

        mTextViewCancel.setOnClickListener(this);
        mTextViewProceed.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.snipe_dialogfragment_removecode_textview_cancel:
                getDialog().dismiss();
                break;

            case R.id.snipe_dialogfragment_removecode_textview_proceed:
                // A target fragment must have been set before show, because its onActivityResult
                // is called directly with RESULT_OK and the host activity's intent as data. The
                // call happens before the dismiss, so the target updates while the dialog is still
                // attached.
                getTargetFragment().onActivityResult(
                        getTargetRequestCode(), Activity.RESULT_OK, getActivity().getIntent());
                getDialog().dismiss();
                break;
        }
    }
}
