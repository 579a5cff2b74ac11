/*
 * Header bar that inflates header_menu into itself, then routes taps on its mindmaps and groups
 * buttons and choices in its sort filter spinner to one OnHeaderBarChangeListener. The host sets
 * that listener and drives the view through setters for the title, progress indicator, filter
 * selection and which of the two buttons is active. Callbacks are dropped while no listener is
 * set.
 */
package com.bradetix.mind42.view;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.IconTextViewCustom;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.bradetix.mind42.R;

public class HeaderBarLayout extends LinearLayout implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Callbacks to the host; onFilterClicked receives the spinner position, an index into the
     * mindmap_sort_methods array.
     */
    public interface OnHeaderBarChangeListener {
        public void onMindmapsClicked();

        public void onGroupsClicked();

        public void onFilterClicked(int selectedIndex);
    }

    /**
     * Interface for setting the header title and toggling the progress indicator, the same two
     * actions this view offers through setTitleText and toggleProgressBarVisibility.
     */
    public interface OnHeaderBarUpdater {
        public void setHeaderBarTitle(String title);

        public void toggleHeaderProgressBarVisibility(boolean visible);
    }

    private TextView mTitle;

    private ProgressBar mProgressBar;

    private View mProgressBarLayout;

    private Spinner mSpinnerFilter;

    private IconTextViewCustom mMenuMindmaps;

    private IconTextViewCustom mMenuGroups;

    private OnHeaderBarChangeListener mListener;

    private ArrayAdapter<CharSequence> mSortAdapter;

    public HeaderBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches header_menu's views as its children, so the
        // findViewById calls below search them.
        View v = layoutInflater.inflate(R.layout.header_menu, this);

        mTitle = (TextView) v.findViewById(R.id.title);
        mMenuMindmaps = (IconTextViewCustom) v.findViewById(R.id.mindmaps);
        mMenuGroups = (IconTextViewCustom) v.findViewById(R.id.groups);
        mSpinnerFilter = (Spinner) v.findViewById(R.id.spinnerFilter);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        mProgressBarLayout = v.findViewById(R.id.progressBarLayout);
        // On Lollipop and later the indeterminate drawable is recolored: the multiply value zeroes
        // each RGB channel and the add value sets each to full, giving a white indicator.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mProgressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0xFF000000,
                    0x00FFFFFF));
        }

        // populate the filter spinner
        mSortAdapter = ArrayAdapter.createFromResource(getContext(), R.array.mindmap_sort_methods,
                R.layout.spinner_filter);
        // spinner_filter renders the closed spinner and row_spinner_filter renders each dropdown
        // row.
        mSortAdapter.setDropDownViewResource(R.layout.row_spinner_filter);
        mSpinnerFilter.setAdapter(mSortAdapter);

        mMenuMindmaps.setOnClickListener(this);
        mMenuGroups.setOnClickListener(this);
        mSpinnerFilter.setOnItemSelectedListener(this);
    }

    public void setTitleText(String title) {
        mTitle.setText(title);
    }

    /**
     * INVISIBLE rather than GONE keeps the progress area's space, so the header does not shift
     * when it toggles.
     */
    public void toggleProgressBarVisibility(boolean visible) {
        mProgressBarLayout.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * Selects a position and re-enables the spinner; a changed selection can reach the listener
     * through onItemSelected.
     */
    public void setSelectedFilter(int position) {
        mSpinnerFilter.setSelection(position);
        mSpinnerFilter.setEnabled(true);
        mSortAdapter.notifyDataSetChanged();
    }

    /**
     * Like setSelectedFilter, but the caller chooses whether the spinner stays enabled.
     */
    public void setEnableFilters(boolean enabled, int unselectSelectorPosition) {
        mSpinnerFilter.setSelection(unselectSelectorPosition);
        mSpinnerFilter.setEnabled(enabled);
        mSortAdapter.notifyDataSetChanged();
    }

    /**
     * Activates exactly one of the two buttons: mindmaps when enabled is true, groups otherwise.
     */
    public void toggleMindmapsButtonEnabled(boolean enabled) {
        mMenuMindmaps.setActivated(enabled);
        mMenuGroups.setActivated(!enabled);
    }

    public void setHeaderBarListener(OnHeaderBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {

        // Dispatches by view id; clicks from any other view are ignored.
        switch (v.getId()) {
        case R.id.mindmaps:
            if (mListener != null) {
                mListener.onMindmapsClicked();
            }
            break;
        case R.id.groups:
            if (mListener != null) {
                mListener.onGroupsClicked();
            }
            break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (mListener != null) {
            mListener.onFilterClicked(position);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
