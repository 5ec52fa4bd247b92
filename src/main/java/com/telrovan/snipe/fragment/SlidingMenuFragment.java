/*
 * Builds the side menu, which has two parts. A header holds the user's greeting and photo, a
 * search radius choice and an exclusive-deals code box. A list of category rows from string-array
 * resources follows it. Each row's selection is restored from SharedPrefUtil keys
 * "selected_categories" plus its index, and saveSelectedCategories writes them back by the same
 * index. Taps toggle rows but keep at least one ordinary category and at least one gender row
 * selected. A code is checked through HttpUtil, and clearing a verified code goes through
 * RemoveCodeDialogFragment, which answers through onActivityResult here.
 */
package com.telrovan.snipe.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.telrovan.snipe.R;
import com.telrovan.snipe.util.Constants;
import com.telrovan.snipe.util.HttpUtil;
import com.telrovan.snipe.util.SharedPrefUtil;
import com.telrovan.snipe.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;

public class SlidingMenuFragment extends ListFragment implements View.OnClickListener {

    private static final String TAG = SlidingMenuFragment.class.getSimpleName();

    private SlidingMenuAdapter adapter;

    private Typeface mTypeFaceMontserratRegular;

    private RadioGroup mRadioGroupRadius;
    private LinearLayout mLinearLayoutExclusiveDeals;
    private LinearLayout mLinearLayoutSnipeCode;
    private EditText mEditTextSnipeCode;
    private TextView mTextViewClear;
    private TextView mTextViewEnter;
    private TextView mTextViewError;
    private TextView mTextViewVerifiedCode;

    /**
     * Count of selected ordinary categories. It starts at 9 and onActivityCreated lowers it by one
     * for each such category saved as false. onListItemClick refuses to let it drop below 1.
     */
    private int numberOfSelectedCateg = 9;
    /**
     * Count of selected gender rows. It starts at 1 because the defaults select exactly one of the
     * pair, and becomes 2 only when both are saved as true.
     */
    private int numberOfSelectedSex = 1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with another request code, or a result other than RESULT_OK (for example after
        // a cancel), leaves the stored code and the header unchanged.
        switch (requestCode) {
            case RemoveCodeDialogFragment.REQUEST_CALLBACK:
                if (Activity.RESULT_OK == resultCode) {
                    SharedPrefUtil.put("snipe_code", "");
                    mTextViewError.setVisibility(View.INVISIBLE);
                    setSnipeCode("");
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sliding_menu, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header is inflated on its own and added as a non-selectable list header. Because of
        // that, list positions sit one above adapter indices, and onListItemClick corrects for
        // this.
        View view = getActivity().getLayoutInflater().inflate(
                R.layout.header_sliding_menu, null);
        initializeHeaderView(view);

        String profileId = SharedPrefUtil.get("fb_id");
        // The photo is loaded only when a profile id has been saved. Otherwise the header keeps
        // the image from its layout.
        if (!profileId.isEmpty()) {
            String url = getString(R.string.fb_photo_url, profileId);
            ImageLoader.getInstance().displayImage(url, ((ImageView) view.findViewById(R.id.userImage)));
        }

        // The header is added before setListAdapter, because older ListView versions require
        // headers to be added before an adapter is set.
        getListView().addHeaderView(view, null, false);
        adapter = new SlidingMenuAdapter(getActivity());

        String[] titles = getResources().getStringArray(R.array.categories);
        String[] icons = getResources().getStringArray(R.array.categories_res);

        // Any saved gender not starting with "f", including an empty one, counts as male.
        boolean isMale = !SharedPrefUtil.get("gender").startsWith("f");

        // The defaults give one selection per row. Take titles.length 10: indices 0 to 6 start
        // selected, index 7 (male) follows isMale, index 8 (female) follows !isMale, and index 9,
        // the last row, starts unselected.
        for (int i = 0; i < titles.length; i++) {
            boolean selected;
            if (i == titles.length - 3) {
                selected = isMale;
            }
            else if (i == titles.length - 2) {
                selected = !isMale;
            }
            else {
                selected = i < titles.length - 1;
            }
            String savedSelection = SharedPrefUtil.get("selected_categories" + i);
            // A saved value replaces the default. Only ordinary categories, meaning those below
            // index length-3 that have an icon, lower the selected count, so gender and iconless
            // rows never affect it.
            if (!savedSelection.isEmpty()) {
                Log.v(TAG, i + "-" + savedSelection);
                selected = Boolean.valueOf(savedSelection);
                if (!selected && !"".equals(icons[i]) && i < titles.length - 3) {
                    numberOfSelectedCateg--;
                }
            }
            // An empty icon name gives iconRes 0. Other names are resolved as drawable resources
            // by name. Rows with iconRes 0 cannot be toggled and are never returned as selected.
            adapter.add(new CategoryItem(titles[i],
                    "".equals(icons[i]) ? 0 : getResources().getIdentifier(icons[i],
                            "drawable", getActivity().getPackageName()), selected));
        }
        String savedMale = SharedPrefUtil.get("selected_categories" + (titles.length - 3));
        String savedFemale = SharedPrefUtil.get("selected_categories" + (titles.length - 2));
        // Both gender rows must have saved values of true before the count becomes 2. A missing
        // value for either one leaves it at 1.
        if (!savedMale.isEmpty() && !savedFemale.isEmpty() &&
                Boolean.valueOf(savedMale) && Boolean.valueOf(savedFemale)) {
            numberOfSelectedSex = 2;
        }

        setListAdapter(adapter);
    }

    private void initializeHeaderView(View view) {
        mTypeFaceMontserratRegular = Typeface.createFromAsset(view.getContext().getAssets(),
                getString(R.string.path_font_montserrat_regular));

        TextView textView = (TextView) view.findViewById(R.id.userName);
        textView.setText(getString(R.string.hi_user, SharedPrefUtil.get("first_name")));

        mRadioGroupRadius = (RadioGroup) view.findViewById(
                R.id.header_sliding_menu_radius_radiogroup_reach);
        ((RadioButton) mRadioGroupRadius.getChildAt(SharedPrefUtil.getSelectedRadius() / 2))
                .setChecked(true);
        mRadioGroupRadius.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                handleChangeRadius(checkedId);
            }
        });

        mLinearLayoutExclusiveDeals = (LinearLayout) view.findViewById(
                R.id.header_sliding_menu_exclusive_deals_linearlayout_dealsbutton);

        mLinearLayoutSnipeCode = (LinearLayout) view.findViewById(
                R.id.header_sliding_menu_exclusive_deals_linearlayout_snipecode);
        mEditTextSnipeCode = (EditText) view.findViewById(
                R.id.header_sliding_menu_exclusive_deals_edittext_snipecode);
        mTextViewClear = (TextView) view.findViewById(
                R.id.header_sliding_menu_exclusive_deals_textview_clear);
        mTextViewEnter = (TextView) view.findViewById(
                R.id.header_sliding_menu_exclusive_deals_textview_enter);
        mTextViewError = (TextView) view.findViewById(
                R.id.header_sliding_menu_exclusive_deals_textview_error);
        mTextViewVerifiedCode = (TextView) view.findViewById(
                R.id.header_sliding_menu_exclusive_deals_textview_verified_snipecode);

        // AllCaps turns typed letters into upper case, so the code is always sent in capitals.
        mEditTextSnipeCode.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        mTextViewVerifiedCode.setTypeface(mTypeFaceMontserratRegular);

        // An empty saved code shows the entry field. A non-empty one shows the verified code in
        // its place.
        setSnipeCode(SharedPrefUtil.get("snipe_code"));

        mLinearLayoutExclusiveDeals.setOnClickListener(this);
        mTextViewClear.setOnClickListener(this);
        mTextViewEnter.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_sliding_menu_exclusive_deals_linearlayout_dealsbutton:
                // Each tap on the deals button opens or closes the code panel. Only GONE and
                // VISIBLE are switched, so an INVISIBLE panel would stay as it is.
                if (View.GONE == mLinearLayoutSnipeCode.getVisibility()) {
                    mLinearLayoutSnipeCode.setVisibility(View.VISIBLE);
                }
                else if (mLinearLayoutSnipeCode.getVisibility() == View.VISIBLE) {
                    mLinearLayoutSnipeCode.setVisibility(View.GONE);
                }
                break;

            case R.id.header_sliding_menu_exclusive_deals_textview_clear:
                // A verified code is removed only after the user confirms in
                // RemoveCodeDialogFragment, whose Proceed leads back to onActivityResult.
                // Unverified text is simply cleared from the field.
                if (isCodeVerified()) {
                    DialogFragment dialogFragment = RemoveCodeDialogFragment.newInstance();
                    dialogFragment.setTargetFragment(this, RemoveCodeDialogFragment.REQUEST_CALLBACK);
                    dialogFragment.show(getFragmentManager().beginTransaction(),
                            RemoveCodeDialogFragment.class.getSimpleName());
                }
                else {
                    mEditTextSnipeCode.setText("");
                }
                break;

            case R.id.header_sliding_menu_exclusive_deals_textview_enter:
                // Whatever is in the field is sent, an empty string included. The server's answer
                // decides which state the header shows.
                verifySnipeCode(mEditTextSnipeCode.getText().toString());
                break;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (adapter == null) {
            return;
        }
        // With the header at list position 0, adapter item i appears at position i+1, so a
        // position equal to the count is the last item. For example, with 10 items, position 10 is
        // item 9, which opens a feedback email instead of toggling.
        if (position == adapter.getCount()) {
            composeEmail(new String[]{ "feedback@mail.example" }, "Snipe Feedback");
            return;
        }
        CategoryItem item = adapter.getItem(position - 1);
        if (item.iconRes != 0) {
            Map<String, String> flurryParams = Constants.initFlurryParams();
            flurryParams.put("param", item.tag);
            if (item.selected) {
                // A position below count-2 means an item index below count-3, so it is an ordinary
                // category. With 10 items, positions 1 to 7 are categories and positions 8 and 9
                // are the gender pair.
                if (position < adapter.getCount() - 2) {
                    // A deselection that would leave no category selected is ignored, and so is
                    // one that would leave no gender row selected. Selecting a row is always
                    // allowed.
                    if (numberOfSelectedCateg > 1) {
                        item.selected = false;
                        numberOfSelectedCateg--;
                        FlurryAgent.onEvent("MENU_DESELECT_CATEG", flurryParams);
                    }
                }
                else {
                    if (numberOfSelectedSex > 1) {
                        item.selected = false;
                        numberOfSelectedSex--;
                        FlurryAgent.onEvent("MENU_DESELECT_GEND", flurryParams);
                    }
                }
            }
            else {
                item.selected = true;
                if (position < adapter.getCount() - 2) {
                    numberOfSelectedCateg++;
                    FlurryAgent.onEvent("MENU_SELECT_CATEG", flurryParams);
                }
                else {
                    numberOfSelectedSex++;
                    FlurryAgent.onEvent("MENU_SELECT_GEND", flurryParams);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the tags of selected rows that have icons, in adapter order, and gender rows with
     * icons are included. The list is empty if called before onActivityCreated has built the
     * adapter.
     */
    public List<String> getSelectedCategories() {
        List<String> selectedCategories = new ArrayList<>();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                CategoryItem item = adapter.getItem(i);
                if (item.iconRes != 0 && item.selected) {
                    selectedCategories.add(item.tag);
                }
            }
        }
        return selectedCategories;
    }

    public void composeEmail(String[] addresses, String subject) {
        // ACTION_SENDTO with a "mailto:" URI limits the choice to email apps. The resolveActivity
        // check skips the launch when no app can handle it, which would otherwise throw.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Saves each row's selection by its index, iconless rows included. onActivityCreated reads
     * them back by the same index, so reordering R.array.categories would attach saved choices to
     * different rows.
     */
    public void saveSelectedCategories() {
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                CategoryItem item = adapter.getItem(i);
                Log.v(TAG, i + "-" + item.selected);
                SharedPrefUtil.put("selected_categories" + i, String.valueOf(item.selected));
            }
        }
    }

    public class SlidingMenuAdapter extends ArrayAdapter<CategoryItem> {
        /**
         * Background colours are indexed by row position, so this array needs at least as many
         * entries as there are categories.
         */
        private String[] bgColor = getResources().getStringArray(R.array.bg_category_colors);
        public SlidingMenuAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_category, null);
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
            CategoryItem item = getItem(position);
            if (item.iconRes == 0) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(item.iconRes);
            }
            TextView title = (TextView) convertView.findViewById(R.id.row_title);
            title.setText(item.tag.toUpperCase());
            // The background is reset on every call before the white override, so a recycled view
            // never keeps the white of a previously selected row.
            convertView.setBackgroundColor(Color.parseColor(bgColor[position]));
            // Iconless rows are styled as plain labels with 14sp text. Rows with icons use 18sp
            // text, and when selected they swap their icon for a check mark on white.
            if (item.iconRes == 0) {
                title.setTextColor(getResources().getColor(R.color.text_menu_1));
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
            else {
                title.setTextColor(getResources().getColor(item.selected ? R.color.bg_menu : R.color.text_menu_2));
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                if (item.selected) {
                    icon.setImageResource(R.drawable.snipecategory_check);
                    convertView.setBackgroundColor(Color.WHITE);
                }
            }
            return convertView;
        }
    }

    private void handleChangeRadius(int selectedRadiusViewId) {
        // Buttons are stored as 0, 2 or 4, and initializeHeaderView halves these to pick the
        // button again. Any unknown id falls back to 0.
        switch (selectedRadiusViewId) {
            case R.id.header_sliding_menu_radius_radiobutton_my_reach:
                SharedPrefUtil.put("selected_radius", 0);
                break;

            case R.id.header_sliding_menu_radius_radiobutton_4km:
                SharedPrefUtil.put("selected_radius", 2);
                break;

            case R.id.header_sliding_menu_radius_radiobutton_8km:
                SharedPrefUtil.put("selected_radius", 4);
                break;

            default:
                SharedPrefUtil.put("selected_radius", 0);
                break;
        }
    }

    private void verifySnipeCode(final String enteredCode) {
        // On success the code is saved and the header switches to verified mode. On failure the
        // stored code is cleared and the error is shown.
        HttpUtil.verifySnipeCode(enteredCode, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                SharedPrefUtil.put("snipe_code", enteredCode);
                Utils.hideSoftKeyboard(getActivity());
                setSnipeCode(enteredCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d("##", "onFailure");
                SharedPrefUtil.put("snipe_code", "");
                setSnipeCode("");
                // This has to follow setSnipeCode(""), which makes the error INVISIBLE. Calling it
                // in the reverse order would hide the message again.
                mTextViewError.setVisibility(View.VISIBLE);
            }
        });
    }

    private void setSnipeCode(String snipeCode) {
        // In entry mode the error is INVISIBLE, so it keeps its space in the layout. In verified
        // mode it is GONE.
        if (snipeCode.isEmpty()) {
            mEditTextSnipeCode.setVisibility(View.VISIBLE);
            mTextViewVerifiedCode.setVisibility(View.GONE);
            mTextViewEnter.setVisibility(View.VISIBLE);
            mTextViewError.setVisibility(View.INVISIBLE);
        }
        else {
            mEditTextSnipeCode.setVisibility(View.GONE);
            mTextViewVerifiedCode.setVisibility(View.VISIBLE);
            mTextViewVerifiedCode.setText(snipeCode);
            mTextViewEnter.setVisibility(View.GONE);
            mTextViewError.setVisibility(View.GONE);
        }
    }

    private boolean isCodeVerified() {
        // Verification state comes from the saved preference, not from what the header views show.
        String codeVerified = SharedPrefUtil.get("snipe_code");
        return !codeVerified.isEmpty();
    }

    /**
     * tag is both the shown title and the value sent to analytics and returned by
     * getSelectedCategories. selected is the only field changed after creation.
     */
    private class CategoryItem {
        public String tag;
        public int iconRes;
        public boolean selected;

        public CategoryItem(String tag, int iconRes, boolean selected) {
            this.tag = tag;
            this.iconRes = iconRes;
            this.selected = selected;
        }
    }
}
