/*
 * Builds one details card: an icon, a metadata line, and a vertical list of text rows. Rows are
 * appended in the order addText is called. The addText overloads chain down to the three-argument
 * form with defaults.
 */
package com.pribenix.android.securenfc.reader;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribenix.android.securenfc.R;

public class DetailsView extends LinearLayout {
    private Context context;
    private ImageView iconView;
    private TextView metadataView;
    private LinearLayout detailsView;

    /**
     * Inflates view_details with this layout as root and attached, so findViewById below finds the
     * inflated children inside this view.
     */
    public DetailsView(Context context) {
        super(context);

        // Inflate view
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_details, this, true);

        // The context is kept so that addText can inflate each row later.
        this.context = context;
        this.iconView = (ImageView) findViewById(R.id.detailsIcon);
        this.metadataView = (TextView) findViewById(R.id.detailsMetadata);
        this.detailsView = (LinearLayout) findViewById(R.id.detailsList);
    }

    public void setIcon(int resource) {
        iconView.setImageResource(resource);
    }

    public void setMetadataText(String text) {
        metadataView.setText(text);
    }

    public void addText(String text) {
        // Uses the default row layout, without links.
        addText(text, R.layout.details_text);
    }

    public void addText(String text, int resourceID) {
        addText(text, resourceID, false);
    }

    public void addText(String text, int resourceID, boolean autoLink) {
        // Each row is a new TextView from the given layout, inflated without a parent and then
        // appended to the list.
        TextView view = (TextView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(resourceID, null);

        // Only web URLs become clickable links. The mask applies to the text set after it.
        if (autoLink) {
            view.setAutoLinkMask(Linkify.WEB_URLS);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }

        view.setText(text);

        detailsView.addView(view);
    }
}
