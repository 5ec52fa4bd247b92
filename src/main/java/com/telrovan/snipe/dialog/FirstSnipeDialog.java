/*
 * A notice dialog with no title bar that shows a title and a message in a custom font, plus one
 * Proceed text button. That button is the only way to close it, and it just dismisses the dialog
 * without reporting back to the caller.
 */
package com.telrovan.snipe.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.telrovan.snipe.R;

public class FirstSnipeDialog extends Dialog implements
        View.OnClickListener {

    private Context mContext;

    private TextView mTextViewProceed;

    public FirstSnipeDialog(Context context) {
        super(context);
        mContext = context;
        initialize();
    }

    private void initialize() {
        // The title feature is requested before setContentView, since the window refuses it once
        // content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.snipe_dialog_first_snipe);
        initializeViews();
        // Back and outside taps are ignored, so tapping Proceed is required to close the dialog.
        setCancelable(false);
    }

    private void initializeViews() {
        Typeface typeFaceMontserratRegular = Typeface.createFromAsset(mContext.getAssets(),
                mContext.getString(R.string.path_font_montserrat_regular));

        TextView textViewTitle = (TextView) findViewById(
                R.id.snipe_dialog_first_snipe_textview_title);
        TextView textViewMessage = (TextView) findViewById(
                R.id.snipe_dialog_first_snipe_textview_message);
        mTextViewProceed = (TextView) findViewById(
                R.id.snipe_dialog_first_snipe_textview_proceed);

        textViewTitle.setTypeface(typeFaceMontserratRegular);
        textViewMessage.setTypeface(typeFaceMontserratRegular);
        mTextViewProceed.setTypeface(typeFaceMontserratRegular);

        mTextViewProceed.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Proceed only dismisses the dialog; it sends no callback or result to whoever showed
            // it.
            case R.id.snipe_dialog_first_snipe_textview_proceed:
                dismiss();
                break;
        }
    }
}
