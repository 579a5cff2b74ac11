/*
 * Shows mindmap groups with their name, a coloured mindmap count and, in assignment mode, a
 * checkbox for whether the mindmap is in that group. Passing a non-null id list to the constructor
 * turns on assignment mode. Rows read mObjectsFiltered, a copy of mObjectsOriginal that the name
 * filter replaces. Each notifyDataSetChanged sorts that list by name and rebuilds the count
 * strings and, in assignment mode, the checked marks, so all three stay aligned by position.
 * Selection highlights are kept by position as in the mindmap adapter.
 */
package com.bradetix.mind42.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import com.bradetix.mind42.R;
import com.bradetix.mind42.models.M42MindmapGroup;
import com.bradetix.mind42.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class M42MindmapGroupAdapter extends ArrayAdapter<M42MindmapGroup> {
	/**
	 * True only when the constructor got a non-null id list; it controls checkbox visibility and
	 * whether notify recomputes the checked marks.
	 */
	private boolean mIsInGroupAssignmentMode;
	/**
	 * Group ids to show as checked, compared with each group's id.
	 */
	private ArrayList<String> mMindmapGroups;
	/**
	 * The single span instance handed to UiUtils for every count string.
	 */
	private ForegroundColorSpan mColorSpan;
	/**
	 * Index i holds the count text for mObjectsFiltered position i.
	 */
	private List<SpannableString> mSpanStringCache;
	/**
	 * Positions in mObjectsFiltered whose checkbox is drawn checked.
	 */
	private SparseBooleanArray mAssignedItemsIds;
	private MindmapGroupFilter mMindmapGroupFilter;
	private LayoutInflater mInflater;
	private int mResource;
	private int mSortMethod;
	private List<M42MindmapGroup> mObjectsOriginal;
	private List<M42MindmapGroup> mObjectsFiltered;
	private SparseBooleanArray mSelectedItemsIds;

	public M42MindmapGroupAdapter(Context context, int resource,
	                              List<M42MindmapGroup> objects,
	                              ArrayList<String> mindmapGroups) {
		super(context, resource, objects);

		mIsInGroupAssignmentMode = mindmapGroups != null;
		mMindmapGroups = mindmapGroups;
		mObjectsOriginal = objects;
		mObjectsFiltered = new ArrayList<>(objects);
		// The size argument is only an initial capacity; updateViewCache fills the list.
		mSpanStringCache = new ArrayList<>(objects.size());
		mResource = resource;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mColorSpan = new ForegroundColorSpan(
				context.getResources().getColor(R.color.tagged_background));
		mSelectedItemsIds = new SparseBooleanArray();
		mAssignedItemsIds = new SparseBooleanArray();
		// Fills the count cache so getView works before any notify. Checked marks stay empty until
		// initializeAssignedGroup or notifyDataSetChanged runs.
		updateViewCache();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(mResource, null);
			holder = new ViewHolder();

			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.mindmapCount = (TextView) convertView.findViewById(
					R.id.mindmapCount);
			holder.check = (CheckBox) convertView.findViewById(R.id.check);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		M42MindmapGroup mindmapGroup = mObjectsFiltered.get(position);
		int mindmapCount = mindmapGroup.mindmapCount;

		holder.name.setText(mindmapGroup.name);
		// The flag is true when the group holds no mindmaps, which gets the same styling as an
		// untagged label.
		UiUtils.styleTextViewAsTag(getContext(), holder.name, mindmapCount == 0);

		holder.mindmapCount.setText(mSpanStringCache.get(position));
		// Missing keys read as false, so unmarked positions show unchecked.
		holder.check.setChecked(mAssignedItemsIds.get(position));
		holder.check.setVisibility(mIsInGroupAssignmentMode ? View.VISIBLE : View.GONE);
		convertView.setBackgroundColor(mSelectedItemsIds.get(position) ? 0x9934B5E4 : 0);

		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (mMindmapGroupFilter == null) {
			mMindmapGroupFilter = new MindmapGroupFilter();
		}
		return mMindmapGroupFilter;
	}

	static class ViewHolder {
		TextView name;
		TextView mindmapCount;
		CheckBox check;
	}

	public void setObjects(List<M42MindmapGroup> objects) {
		// Replaces only the source list; the shown list keeps its contents until clearFilter or a
		// filter run, followed by notifyDataSetChanged.
		mObjectsOriginal = objects;
	}

	/**
	 * Marks positions in the filtered list, as getView reads them, whose id is among the mindmap's
	 * group ids. Requires assignment mode.
	 */
	public void initializeAssignedGroup() {
		mAssignedItemsIds.clear();
		for (int i = 0, count = mObjectsFiltered.size(); i < count; i++) {
			// Matches with String.equals through a linear search of the id list for each row.
			if (mMindmapGroups.contains(mObjectsFiltered.get(i).id)) {
				// append is the cheap path when keys only grow, as i does here.
				mAssignedItemsIds.append(i, true);
			}
		}
	}

	@Override
	public int getCount() {
		return mObjectsFiltered.size();
	}

	public void removeObject(int position) {
		// Both removals use the same index, one in mObjectsOriginal and one in the span cache;
		// mObjectsFiltered is left as it is.
		mObjectsOriginal.remove(position);
		mSpanStringCache.remove(position);
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Always sorted by name, then the span cache and the assigned marks are rebuilt to match the
		// new order.
		Collections.sort(mObjectsFiltered, M42MindmapGroup.sComparatorName);
		updateViewCache();
		if (mIsInGroupAssignmentMode) {
			initializeAssignedGroup();
		}
	}

	public void clearFilter() {
		// Resets the shown list only; sorting and caches follow at the next notifyDataSetChanged.
		mObjectsFiltered = new ArrayList<>(mObjectsOriginal);
	}

	/**
	 * Same case-insensitive substring match on names as the mindmap filter, without the
	 * group-filter skip. Example: the query "Wor" matches the group "Work".
	 */
	private class MindmapGroupFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults oReturn = new FilterResults();
			String query = constraint.toString().toLowerCase();

			if (TextUtils.isEmpty(query)) {
				oReturn.values = new ArrayList<>(mObjectsOriginal);
				oReturn.count = mObjectsOriginal.size();
			}
			else {
				List<M42MindmapGroup> resultsTmp =
						new ArrayList<>(mObjectsOriginal);
				List<M42MindmapGroup> results = new ArrayList<>();

				for (M42MindmapGroup mindmapGroup: resultsTmp) {
					if (mindmapGroup.name.toLowerCase().contains(query)) {
						results.add(mindmapGroup);
					}
				}

				oReturn.values = results;
				oReturn.count = results.size();
			}

			return oReturn;
		}

		@Override
		protected void publishResults(CharSequence constraint,
		                              FilterResults results) {
			// An empty query publishes a copy of mObjectsOriginal, so the name sort leaves the source
			// list as it is.
			mObjectsFiltered = (List<M42MindmapGroup>) results.values;

			// With no matches, the view is invalidated, and getCount returns 0, so the caches are
			// not read.
			if (results.count > 0) {
				notifyDataSetChanged();
			}
			else {
				notifyDataSetInvalidated();
			}
		}
	}

	@Override
	public M42MindmapGroup getItem(int position) {
		return mObjectsFiltered.get(position);
	}

	public void toggleSelection(int position) {
		// An absent key reads as false, so the first toggle selects the position.
		boolean isSelected = !mSelectedItemsIds.get(position);

		selectView(position, isSelected);
	}

	public void removeSelection() {
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public void selectView(int position, boolean value) {
		if (value) {
			mSelectedItemsIds.put(position, value);
		}
		else {
			// Deleting rather than storing false keeps getSelectedCount equal to the number of
			// selected rows.
			mSelectedItemsIds.delete(position);
		}
		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		return mSelectedItemsIds.size();
	}

	public SparseBooleanArray getSelectedIds() {
		return mSelectedItemsIds;
	}

	public void setSortMethod(int sortMethod) {
		mSortMethod = sortMethod;
	}

	/**
	 * Example: a group with 3 mindmaps gets UiUtils' SpannableString for the count 3, using the
	 * shared colour span, stored at that group's position.
	 */
	private void updateViewCache() {
		mSpanStringCache.clear();

		for (int i = 0, count = mObjectsFiltered.size(); i < count; i++) {
			M42MindmapGroup mindmapGroup = mObjectsFiltered.get(i);
			SpannableString spanString =
					UiUtils.getSpannableStringMindmapCount(
					getContext(), mindmapGroup.mindmapCount, mColorSpan);

			mSpanStringCache.add(spanString);
		}
	}
}
