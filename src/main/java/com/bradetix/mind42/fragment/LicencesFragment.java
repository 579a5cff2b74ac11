/*
 * Shows the third-party licences used by the app in a list. onCreate builds a fixed list of eight
 * Licence entries from string resource ids, onCreateView inflates the layout and binds mListView,
 * and onStart wraps the list in a LicenceAdapter and attaches it. The order matters: mLicences
 * must exist and the view must be bound before onStart runs, which the fragment lifecycle
 * provides.
 */
package com.bradetix.mind42.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.bradetix.mind42.R;
import com.bradetix.mind42.adapter.LicenceAdapter;
import com.bradetix.mind42.models.Licence;

import java.util.ArrayList;
import java.util.List;

public class LicencesFragment extends Fragment {

    // UI
    @InjectView(R.id.listView)
    ListView mListView;
    /**
     * Filled once per fragment instance in onCreate and reused by each adapter built in onStart.
     */
    private List<Licence> mLicences;
    private LicenceAdapter mListAdapter;

    // ---------------------------
    //  Life
    // ---------------------------

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each entry is made from four string resource ids in the order name, author, url,
        // content; the order of these add calls is the order of the list handed to the adapter.
        mLicences = new ArrayList<Licence>();
        mLicences.add(Licence.from(R.string.licence_asynchttp_name,
                R.string.licence_asynchttp_author,
                R.string.licence_asynchttp_url,
                R.string.licence_asynchttp_content));
        mLicences.add(Licence.from(R.string.licence_butterknife_name,
                R.string.licence_butterknife_author,
                R.string.licence_butterknife_url,
                R.string.licence_butterknife_content));
        mLicences.add(Licence.from(R.string.licence_iconify_name,
                R.string.licence_iconify_author,
                R.string.licence_iconify_url,
                R.string.licence_iconify_content));
        mLicences.add(Licence.from(R.string.licence_jackson_name,
                R.string.licence_jackson_author,
                R.string.licence_jackson_url,
                R.string.licence_jackson_content));
        mLicences.add(Licence.from(R.string.licence_picasso_name,
                R.string.licence_picasso_author,
                R.string.licence_picasso_url,
                R.string.licence_picasso_content));
        mLicences.add(Licence.from(R.string.licence_reservoir_name,
                R.string.licence_reservoir_author,
                R.string.licence_reservoir_url,
                R.string.licence_reservoir_content));
        mLicences.add(Licence.from(R.string.licence_retrolambda_name,
                R.string.licence_retrolambda_author,
                R.string.licence_retrolambda_url,
                R.string.licence_retrolambda_content));
        mLicences.add(Licence.from(R.string.licence_rxandroid_name,
                R.string.licence_rxandroid_author,
                R.string.licence_rxandroid_url,
                R.string.licence_rxandroid_content));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_licences, container, false);

        // Binds mListView through the injector; this must happen before onStart, which calls
        // setAdapter on that field.
        ButterKnife.inject(this, rootView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new adapter is made on each start over the same list, so returning to the fragment
        // shows the same eight entries rather than adding more.
        mListAdapter = new LicenceAdapter(getActivity(), mLicences);
        mListView.setAdapter(mListAdapter);
    }

}
