package com.pribenix.android.securenfc.reader;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pribenix.android.securenfc.Ping;
import com.pribenix.android.securenfc.R;
import com.pribenix.ndef.NDEFMessage;
import com.pribenix.ndef.NDEFRecord;
import com.pribenix.ndef.SignatureRecord;
import com.pribenix.ndef.SmartPosterRecord;
import com.pribenix.ndef.TextRecord;
import com.pribenix.ndef.URIRecord;
import com.pribenix.ndef.UnknownRecord;

import java.util.ArrayList;

/**
 * A card UI element containing a coloured header with a verification status icon, as well as the
 * payload of an NDEF record.
 */
public class CardView extends LinearLayout {

	/**
	 * Set when the record that gives the payload is a URI record; it decides whether tapping the
	 * payload opens it.
	 */
	private boolean isURIRecord;
	private LinearLayout cardTop;
	private LinearLayout cardBottom;
	private ProgressBar progressSpinner;
	private TextView verificationLabel;
	private TextView primaryLabel;
	private ImageView statusIcon;

	private String payloadStr;

	private NdefMessage ndefMessage;
	private Tag tag;

	public CardView(Context context, Tag tag) {
		/*
		 * Create card based on tag. Use the cached NDEF message and perform verification.
		 */
		super(context);
		// Views must be bound before verifyMessage, because its result handler writes to them.
		initLayout(context);
		this.tag = tag;
		// Ndef.get returns null for tags without NDEF support; ndefMessage then stays null and
		// null is what gets verified.
		Ndef ndef = Ndef.get(tag);
		if (ndef != null) {
			ndefMessage = ndef.getCachedNdefMessage();
		}
		verifyMessage();
	}

	public CardView(Context context, NdefMessage ndefMessage) {
		/*
		 * Create card based on NDEF message.
		 */
		super(context, null);
		initLayout(context);
		this.ndefMessage = ndefMessage;
		verifyMessage();
	}

	private void initLayout(Context context) {
		// Inflate the card layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_card, this, true);

		cardTop = (LinearLayout) this.findViewById(R.id.cardTop);
		cardBottom = (LinearLayout) this.findViewById(R.id.cardBottom);
		progressSpinner = (ProgressBar) this.findViewById(R.id.progress);
		verificationLabel = (TextView) this.findViewById(R.id.verificationLabel);
		primaryLabel = (TextView) this.findViewById(R.id.primaryLabel);
		statusIcon = (ImageView) this.findViewById(R.id.statusIcon);
	}

	/**
	 * Runs VerifyTask on the message and fills the card in onPostExecute; the spinner stays
	 * visible until then.
	 */
	private void verifyMessage() {
		VerifyTask task = new VerifyTask() {
			@Override
			public void onPostExecute(NDEFMessage msg) {
				Ping.read(msg, tag);
				boolean signed = false;
				Resources res = getResources();

				if (msg != null) {
					// Determine the payload from the records. The last
					// non-signature record before a signature record wins.
					ArrayList<NDEFRecord> records = msg.getRecords();
					// Records after the first signature record are ignored. With no signature
					// record, the last record wins. With no records, payloadStr stays null and the
					// label shows nothing.
					for (NDEFRecord record : records) {
						// Check for signature record
						if (record instanceof SignatureRecord) {
							signed = true;
							break;
						}
						// Check for non-signature record; only a URI payload is opened as a link
						isURIRecord = record instanceof URIRecord;
						if (record instanceof SmartPosterRecord) {
							payloadStr = res.getString(R.string.reader_text_smart_poster);
						} else if (record instanceof TextRecord) {
							TextRecord textRecord = (TextRecord) record;
							payloadStr = textRecord.getText();
						} else if (record instanceof URIRecord) {
							URIRecord uriRecord = (URIRecord) record;
							payloadStr = uriRecord.getURI();
						} else {
							// Any record type not matched above must be an UnknownRecord, or this
							// cast throws ClassCastException.
							UnknownRecord unknownRecord = (UnknownRecord) record;
							payloadStr = unknownRecord.getPayloadString();
						}
						// Fall back when the record has no payload
						if (payloadStr == null)
							payloadStr = res.getString(R.string.reader_text_empty_payload);
					}
				} else {
					// Can't parse NDEF message
					payloadStr = res.getString(R.string.reader_text_empty);
				}

				// Unsigned is the default; it changes only when a signature record was found.
				String signedDescription = res.getString(R.string.reader_text_unsigned_tag);
				int signedRGB = R.color.not_signed;
				int signedIcon = R.drawable.ic_not_signed;

				if (signed) {
					if (msg != null && msg.getVerified()) {
						signedIcon = R.drawable.ic_valid;
						signedRGB = R.color.verify_success;
						signedDescription = res.getString(R.string.reader_text_verified_tag);
					} else {
						signedIcon = R.drawable.ic_invalid;
						signedRGB = R.color.verify_signature_failure;
						signedDescription = res.getString(R.string.reader_text_verification_failed);
					}
				}

				verificationLabel.setText(signedDescription);
				cardTop.setBackgroundColor(getResources().getColor(signedRGB));
				statusIcon.setImageResource(signedIcon);
				primaryLabel.setText(payloadStr);

				// Clicking the card header does nothing
				cardTop.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});

				// URI payloads open in the browser when clicked
				if (isURIRecord && payloadStr != null) {
					primaryLabel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Uri uriUrl = Uri.parse(payloadStr);
							Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
							getContext().startActivity(launchBrowser);
						}
					});
				} else {
					primaryLabel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {

						}
					});

				}

				// The content is revealed only after every label, colour and listener has been
				// set.
				cardBottom.setVisibility(View.VISIBLE);
				progressSpinner.setVisibility(View.GONE);
			}
		};
		task.execute(ndefMessage);
	}
}
