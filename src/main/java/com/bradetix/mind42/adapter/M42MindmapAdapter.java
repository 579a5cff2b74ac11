/*
 * Shows mindmaps as list rows or grid cells, with a case-insensitive name filter, a filter by
 * mindmap group and position-based selection highlights. mObjectsOriginal holds every mindmap, and
 * mObjectsFiltered is the list that getCount, getItem and getView read. notifyDataSetChanged sorts
 * mObjectsFiltered with the comparator for mSortMethod and then rebuilds mCacheViews, one date and
 * tag entry per position. getView indexes that cache by position, so the filtered list must not
 * change without a later notifyDataSetChanged. setDisplayMode must be called before the first
 * getView.
 */
package com.bradetix.mind42.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradetix.mind42.R;
import com.bradetix.mind42.fragment.MindmapListFragment;
import com.bradetix.mind42.models.M42Mindmap;
import com.bradetix.mind42.utils.StringUtils;
import com.bradetix.mind42.utils.UiUtils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

@SuppressLint("DefaultLocale")
public class M42MindmapAdapter extends ArrayAdapter<M42Mindmap> implements Filterable {
	/**
	 * Set by filterFromMindmapGroup and cleared by the next publishResults, which then keeps the
	 * group result instead of the text-filter result.
	 */
	private boolean mIsMindmapGroupFilter;
	private MindmapFilter mMindmapFilter;
	/**
	 * The full list from the constructor; the filters, clearFilter and filterFromMindmapGroup only
	 * read or copy it.
	 */
	private List<M42Mindmap> mObjectsOriginal;
	private LayoutInflater mInflater;
	private int mResource;
	/**
	 * Kept as its own list, so sorting it in notifyDataSetChanged does not reorder
	 * mObjectsOriginal.
	 */
	private List<M42Mindmap> mObjectsFiltered;
	/**
	 * Turned into a comparator on each notifyDataSetChanged, so a new value takes effect at the
	 * next notify.
	 */
	private int mSortMethod;
	private MindmapListFragment.DisplayMindmapMode mDisplayMindmapMode;
	/**
	 * Keyed by position in mObjectsFiltered, and only selected positions are stored, so size()
	 * equals the number of selected rows.
	 */
	private SparseBooleanArray mSelectedItemsIds;
	/**
	 * Index i holds the prepared strings and tag views for mObjectsFiltered position i.
	 */
	private final List<Cache> mCacheViews = new ArrayList<>();

	public M42MindmapAdapter(Context context, int resource,
	                         List<M42Mindmap> objects) {
		super(context, resource, objects);
		mObjectsOriginal = objects;
		mObjectsFiltered = new ArrayList<>(objects);
		mResource = resource;
		mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelectedItemsIds = new SparseBooleanArray();
	}

	public void toggleSelection(int position) {
		// SparseBooleanArray.get returns false for a missing key, so a position that was never
		// selected toggles to selected.
		boolean isSelected = !mSelectedItemsIds.get(position);

		selectView(position, isSelected);
	}

	public void removeSelection() {
		// A new array replaces the old one instead of clearing it, so an array handed out earlier
		// by getSelectedIds keeps its entries.
		mSelectedItemsIds = new SparseBooleanArray();
		notifyDataSetChanged();
	}

	public void selectView(int position, boolean value) {
		if (value) {
			mSelectedItemsIds.put(position, value);
		}
		else {
			// Deleting the key rather than storing false keeps getSelectedCount equal to the
			// number of selected rows.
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		// Picks the row builder from the mode given to setDisplayMode.
		switch (mDisplayMindmapMode) {
			case LIST:
				view = getViewList(position, convertView, parent);
				break;
			case GRID:
				view = getViewGrid(position, convertView, parent);
				break;
			default:
				view = null;
				break;
		}

		return view;
	}

	@Override
	public Filter getFilter() {
		if (mMindmapFilter == null) {
			mMindmapFilter = new MindmapFilter();
		}
		return mMindmapFilter;
	}

	@Override
	public int getCount() {
		return mObjectsFiltered.size();
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// The list view rebinds its rows on its next layout pass, after this sort and cache
		// rebuild have finished, so rows read the new order and cache.
		Collections.sort(mObjectsFiltered,
				M42Mindmap.getComparatorFromSortMethod(mSortMethod));
		updateViewCache();
	}


	private View getViewList(int position, View convertView, ViewGroup parent) {
		ViewListHolder holder;

		if (convertView == null) {
			// Inflated without a parent, so the list view attaches the row itself.
			convertView = mInflater.inflate(mResource, null);
			holder = new ViewListHolder();

			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.contentInCache = (IconTextView) convertView.findViewById(R.id.contentInCache);
			holder.created = (TextView) convertView.findViewById(R.id.created);
			holder.lastEdited = (TextView) convertView.findViewById(R.id.lastEdited);
			holder.groups = (FlowLayout) convertView.findViewById(R.id.groups);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewListHolder) convertView.getTag();
			// A recycled row still holds the tag views of the position it last showed, so they are
			// removed before this position's tags are added.
			holder.groups.removeAllViews();
		}

		M42Mindmap mindmap = mObjectsFiltered.get(position);
		// Valid only if updateViewCache ran after the last change to mObjectsFiltered, so the
		// cache index matches the list position.
		Cache cache = mCacheViews.get(position);

		holder.name.setText(mindmap.name);
		holder.contentInCache.setVisibility(mindmap.contentInCache ? View.VISIBLE : View.GONE);
		holder.created.setText(cache.created);
		holder.lastEdited.setText(cache.lastEdited);

		// Unselected rows are set to 0 (no colour), so a recycled row loses the highlight of the
		// position it showed before.
		convertView.setBackgroundColor(mSelectedItemsIds.get(position) ? 0x9934B5E4 : 0);

		// Cached tag views may still be attached to a previously recycled row
		for (View view : cache.tags) {
			ViewParent viewParent = view.getParent();

			// A view can have only one parent, and addView throws IllegalStateException otherwise,
			// so the tag is detached first.
			if (viewParent != null) {
				((ViewGroup) viewParent).removeView(view);
			}

			holder.groups.addView(view);
		}

		return convertView;
	}

	private View getViewGrid(int position, View convertView, ViewGroup parent) {
		ViewGridHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.grid_mindmap, null);
			holder = new ViewGridHolder();

			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.preview = (ImageView) convertView.findViewById(R.id.preview);
			holder.lastEdited = (TextView) convertView.findViewById(R.id.lastEdited);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewGridHolder) convertView.getTag();
		}

		M42Mindmap	mindmap = mObjectsFiltered.get(position);
		Cache cache = mCacheViews.get(position);

		holder.name.setText(mindmap.name);
		// Blanks the cell before the load, so a recycled cell does not briefly show the previous
		// mindmap's thumbnail.
		holder.preview.setImageResource(android.R.color.white);
		// Picasso loads asynchronously and binds the request to this ImageView, so a newer request
		// for a recycled cell takes over from the earlier one.
		Picasso.with(getContext())
				.load(mindmap.getThumbnailUrl())
				.into(holder.preview);

		convertView.setBackgroundColor(mSelectedItemsIds.get(position) ? 0x9934B5E4 : 0);

		return convertView;
	}

	public void clearFilter() {
		// Only resets the shown list; sorting and the position cache wait for the next
		// notifyDataSetChanged.
		mObjectsFiltered = new ArrayList<>(mObjectsOriginal);
	}

	static class ViewListHolder {
		TextView name;
		IconTextView contentInCache;
		TextView created;
		TextView lastEdited;
		FlowLayout groups;
	}

	static class ViewGridHolder {
		TextView name;
		ImageView preview;
		TextView lastEdited;
	}

	/**
	 * Built once per position by updateViewCache, so scrolling reuses the date strings and tag
	 * views instead of creating them again.
	 */
	static class Cache {
		String created;
		String lastEdited;
		List<View> tags;
	}

	/**
	 * Example: a mindmap whose groupNames values are "work" and "home" gets two tag views in the
	 * order "home", "work". A mindmap with no groups gets one "untagged" view.
	 */
	private void updateViewCache() {
		mCacheViews.clear();
		int count = mObjectsFiltered.size();
		for (int i = 0; i < count; i++) {

			M42Mindmap mindmap = mObjectsFiltered.get(i);

			List<View> views = new ArrayList<>();

			Cache cache = new Cache();
			cache.tags = views;
			// Each date string is prefixed with one space before it reaches the row's date view.
			cache.created = " " +
					StringUtils.getHumanReadableDate(mindmap.dateCreation);
			cache.lastEdited = " " +
					StringUtils.getHumanReadableDate(mindmap.dateEdit);

			// The list was cleared above, so inserting at i appends in position order.
			mCacheViews.add(i, cache);

			ArrayList<String> tags = new ArrayList<>();

			// Only the map's values are used as tag text; its keys play no part here.
			for (String tag : mindmap.groupNames.values()) {
				tags.add(tag);
			}

			Collections.sort(tags);

			for (String tag : tags) {
				addGroupNameToView(views, tag);
			}

			// The empty string is the marker that addGroupNameToView renders as the untagged
			// label.
			if (views.isEmpty()) {
				addGroupNameToView(views, "");
			}
		}
	}

	/**
	 * Builds one wrap-content TextView for the FlowLayout and passes whether it is the untagged
	 * marker to UiUtils styling.
	 */
	private void addGroupNameToView(List<View> views, String tag) {
		Context context = getContext();
		TextView textView = new TextView(context);
		FlowLayout.LayoutParams layoutParams = new
				FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(layoutParams);
		// TextUtils.isEmpty is true for both null and "", so a null tag also shows as untagged.
		boolean untagged = TextUtils.isEmpty(tag);

		if (untagged) {
			textView.setText(R.string.untagged);
		}
		else {
			textView.setText(tag);
		}

		UiUtils.styleTextViewAsTag(context, textView, untagged);
		views.add(textView);
	}

	/**
	 * Reads the filtered list so that items match getCount and getView, not the base adapter's
	 * unfiltered list.
	 */
	@Override
	public M42Mindmap getItem(int position) {
		return mObjectsFiltered.get(position);
	}

	/**
	 * Android's Filter runs performFiltering on a worker thread and publishResults on the UI
	 * thread, so mObjectsFiltered is only replaced on the UI thread.
	 */
	private class MindmapFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults oReturn = new FilterResults();

			// Lowercased with the default locale, which the class-level DefaultLocale lint
			// suppression allows. Example: "Plan" becomes "plan" and matches the name "Project
			// plan".
			String query = constraint.toString().toLowerCase();

			if (TextUtils.isEmpty(query)) {
				// A copy of the original list, so sorting the published filtered list leaves
				// mObjectsOriginal as it is.
				oReturn.values = new ArrayList<>(mObjectsOriginal);
				oReturn.count = mObjectsOriginal.size();
			}
			else {
				List<M42Mindmap> resultsTmp =
						new ArrayList<>(mObjectsOriginal);
				List<M42Mindmap> results = new ArrayList<>();

				for (M42Mindmap mindmap: resultsTmp) {
					if (mindmap.name.toLowerCase().contains(query)) {
						results.add(mindmap);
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

			// A group filter has already set the filtered list; skip this result once
			if (mIsMindmapGroupFilter) {
				mIsMindmapGroupFilter = false;
			}
			else {
				// Each result is a newly built list, so the adapter can sort it without touching
				// mObjectsOriginal.
				mObjectsFiltered = (List<M42Mindmap>) results.values;

				// With matches, notifyDataSetChanged also sorts and rebuilds the cache. With none,
				// the view is invalidated, and getCount returns 0 so no row reads the stale cache.
				if (results.count > 0) {
					notifyDataSetChanged();
				}
				else {
					notifyDataSetInvalidated();
				}
			}
		}
	}

	/**
	 * Does not notify, so the caller must call notifyDataSetChanged to sort the result and rebuild
	 * the cache. The flag makes the next text-filter publish be dropped once.
	 */
	public void filterFromMindmapGroup(String mindmapGroupId) {
		mIsMindmapGroupFilter = true;
		List<M42Mindmap> results = new ArrayList<>();

		for (M42Mindmap mindmap : mObjectsOriginal) {
			if (mindmap.belongsToMindmapGroup(mindmapGroupId)) {
				results.add(mindmap);
			}
		}

		mObjectsFiltered = new ArrayList<>(results);
	}

	public void setSortMethod(int sortMethod) {
		mSortMethod = sortMethod;
	}

	/**
	 * Must be set before rows are drawn, since getView switches on it.
	 */
	public void setDisplayMode(MindmapListFragment.DisplayMindmapMode displayMindmapMode) {
		mDisplayMindmapMode = displayMindmapMode;
	}
}
