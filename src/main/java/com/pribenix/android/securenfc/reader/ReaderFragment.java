/*
 * Holds the certificate that VerifyTask checks signed messages against, and shows a list of cards
 * for messages and tags, newest first. Null input, or input that arrives before onCreateView, is
 * ignored.
 */
package com.pribenix.android.securenfc.reader;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pribenix.android.securenfc.R;

public class ReaderFragment extends Fragment {
    // Trusted root certificate used to verify signed messages
    public static byte[] ROOT_CERT = Base64.decode("dIHSoIGGgQECgglghkgBhv5RAQmkDYYLc2VjdXJlbmZjY2GFBFYxA2mGBC/kvgCnDYYLc2VjdXJlbmZjY2GICWCGSAGG/lEBCYpBBAPU8LRtrS9zfWF86OTVuO4Cr3JqZ1QyJmQHkX96FQuRmAWhcTu2pz2Hx1KJ8ej96fMtdXvFbK+584nNkO7bG3+BRzBFAiBmzFZ+7OLvCgbTf/cXWt+SGLmIxmDcnAMNAxpyvCZcHQIhAP950aPTuKCrBnFGKdTjOLGE0T867pVgOlYqdY3Voy75",0);

    public static final String SCREEN_NAME = "READER_HOME";

	private LinearLayout listContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_reader, container, false);

        // This stays null until the view is created, and the handlers below skip their input while
        // it is null.
        listContainer = (LinearLayout) rootView.findViewById(R.id.tag_list);

        return rootView;
	}

	public void handleNdefMessage(NdefMessage msg) {
		if (listContainer != null && msg != null) {
			CardView card = new CardView(getActivity(), msg);
			// Index 0 puts the newest card above the older ones.
			listContainer.addView(card, 0);
		}
	}
	
	public void handleTag(Tag tag) {
		if (listContainer != null && tag != null) {
			CardView card = new CardView(getActivity(), tag);
			listContainer.addView(card, 0);
		}
	}
}
