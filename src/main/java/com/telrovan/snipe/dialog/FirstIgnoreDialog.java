/*
 * A confirmation dialog with no title bar and two custom-font text buttons, Cancel and Proceed,
 * that the user must answer before it closes. Both buttons dismiss it, and only Proceed calls the
 * Listener given to the constructor.
 */
package com.telrovan.snipe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.telrovan.snipe.R;

public class FirstIgnoreDialog extends Dialog implements
        View.OnClickListener {

    private Context mContext;

    private Listener mListener;

    private TextView mTextViewCancel;
    private TextView mTextViewProceed;

    /**
     * The caller implements this and passes it to the constructor. It is called only after the
     * user taps Proceed, never on Cancel.
     */
    public interface Listener {
        public void onClickIgnoreProceed();
    }

    public FirstIgnoreDialog(Context context, Listener listener) {
        super(context);
        mContext = context;
        mListener = listener;
        initialize();
    }

    private void initialize() {
        // The title feature has to be requested before setContentView, because a window rejects
        // feature requests once its content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.snipe_dialog_first_ignore);
        initializeViews();
        // With cancelling turned off, Back and outside taps do nothing, so the dialog closes only
        // through one of the two text buttons.
        setCancelable(false);
    }

    private void initializeViews() {
        // One Typeface is built from the font asset whose path is a string resource, and it is
        // applied to all four text views.
        Typeface typeFaceMontserratRegular = Typeface.createFromAsset(mContext.getAssets(),
                mContext.getString(R.string.path_font_montserrat_regular));

        TextView textViewTitle = (TextView) findViewById(
                R.id.snipe_dialog_first_ignore_textview_title);
        TextView textViewMessage = (TextView) findViewById(
                R.id.snipe_dialog_first_ignore_textview_message);
        mTextViewCancel = (TextView) findViewById(
                R.id.snipe_dialog_first_ignore_textview_cancel);
        mTextViewProceed = (TextView) findViewById(
                R.id.snipe_dialog_first_ignore_textview_proceed);

        textViewTitle.setTypeface(typeFaceMontserratRegular);
        textViewMessage.setTypeface(typeFaceMontserratRegular);
        mTextViewCancel.setTypeface(typeFaceMontserratRegular);
        mTextViewProceed.setTypeface(typeFaceMontserratRegular);

        mTextViewCancel.setOnClickListener(this);
        mTextViewProceed.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Proceed dismisses before it calls the listener: while the dialog shows, MainActivity
        // undoes any page change, so the discard must come after it is gone.
        switch (v.getId()) {
            case R.id.snipe_dialog_first_ignore_textview_proceed:
                dismiss();
                mListener.onClickIgnoreProceed();
                break;
            // Cancel closes the dialog without telling the listener, so nothing is discarded.
            case R.id.snipe_dialog_first_ignore_textview_cancel:
                dismiss();
                break;
        }
    }
}
