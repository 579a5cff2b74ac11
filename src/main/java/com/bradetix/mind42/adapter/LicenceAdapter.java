/*
 * Lists licence entries, one row_licence row each, showing name, author, url and a content text
 * that starts in its layout state. The adapter is also the single click listener for every row's
 * licenceDetail view. getView stores each row's content view as that view's tag, and onClick reads
 * the tag back to show or hide only that row's content.
 */
package com.bradetix.mind42.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bradetix.mind42.R;
import com.bradetix.mind42.models.Licence;
import com.bradetix.mind42.utils.ViewHolder;

import java.util.List;

public class LicenceAdapter extends ArrayAdapter<Licence> implements View.OnClickListener {
	/**
	 * Passed to the ArrayAdapter base and also used by getView, so both inflate the same row
	 * layout.
	 */
	private static final int LAYOUT_ID = R.layout.row_licence;

	public LicenceAdapter(Context context, List<Licence> objects) {
		super(context, LAYOUT_ID, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					LAYOUT_ID, parent, false);
		}

		TextView title = ViewHolder.get(convertView, R.id.title);
		TextView author = ViewHolder.get(convertView, R.id.author);
		TextView url = ViewHolder.get(convertView, R.id.url);
		TextView licenceDetail = ViewHolder.get(convertView, R.id.licenceDetail);
		TextView content = ViewHolder.get(convertView, R.id.content);

		// One listener serves all rows, so the tag is what ties this toggle to its own row's
		// content view.
		licenceDetail.setOnClickListener(this);
		licenceDetail.setTag(content);

		Licence licence = getItem(position);
		title.setText(licence.name);
		author.setText(licence.author);
		url.setText(licence.url);
		content.setText(licence.content);

		return convertView;
	}

	@Override
	public void onClick(View view) {
		// The tag is the content TextView set in getView, so a click flips it from VISIBLE to GONE
		// or from any other state to VISIBLE.
		View licenceContent = (View) view.getTag();

		licenceContent.setVisibility(licenceContent.getVisibility()
				== View.VISIBLE ? View.GONE : View.VISIBLE);
	}
}
