/*
 * Keeps a list of cards, one per NDEF message or tag handed in, with the newest card first. Input
 * that arrives before the view exists, or that is null, is dropped.
 */
package com.pribenix.android.securenfc.reader;

import android.app.Fragment;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pribenix.android.securenfc.R;

public class HomeFragment extends Fragment {
    private static String SCREEN_NAME = "READER_HOME";

    private LinearLayout listContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_reader, container, false);

        // listContainer stays null until the view is created, and the handlers test for this.
        listContainer = (LinearLayout) v.findViewById(R.id.tag_list);

        return v;
    }

    public void handleNdefMessage(NdefMessage msg) {
        if (listContainer != null && msg != null) {
            CardView card = new CardView(getActivity(), msg);
            // Index 0 puts the newest card at the top of the list.
            listContainer.addView(card, 0);
        }
    }

    public void handleTag(Tag tag) {
        if (listContainer != null && tag != null) {
            CardView card = new CardView(getActivity(), tag);
            // This is also inserted at the top, so tags and messages share one list ordered newest
            // first.
            listContainer.addView(card, 0);
        }
    }
}
