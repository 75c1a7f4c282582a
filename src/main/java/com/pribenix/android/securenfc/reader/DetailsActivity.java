/*
 * Shows a full breakdown of a scanned NDEF message. verify() resets the screen and passes the
 * message to a VerifyTask, whose onPostExecute hands the parsed NDEFMessage to showDetails.
 * showDetails adds one card per record, then a hardware card, a verification log card and a
 * plain-text card, and finally colours the header by signature state. The first message comes from
 * the launching intent in onCreate. Later ones come from reader mode through onTagDiscovered,
 * which is enabled in onResume and disabled in onPause.
 */
package com.pribenix.android.securenfc.reader;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Resources;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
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

import java.util.List;

import org.bouncycastle.util.encoders.Base64;

public class DetailsActivity extends FragmentActivity implements NfcAdapter.ReaderCallback {

	/**
	 * Passed to Ping.backButtonPressed so the back-button event is recorded against this screen.
	 */
	public static final String SCREEN_NAME = "READER_DETAILS";
	private NfcAdapter nfcAdapter;
	
	// Header
	private LinearLayout headerContainer;
	private ImageView headerStatusIcon;
	private ProgressBar detailsProgress;
	private TextView headerText;
	private LinearLayout tagDetails;
	
	// Bitfield of enabled reader modes
	final private static int READER_MODE_FLAGS = NfcAdapter.FLAG_READER_NFC_A
			| NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F
			| NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set layout
		setContentView(R.layout.fragment_reader_details);
		
		// Link UI elements
		headerContainer = (LinearLayout) findViewById(R.id.header_container);
		headerStatusIcon = (ImageView) findViewById(R.id.header_status_icon);
		detailsProgress = (ProgressBar) findViewById(R.id.details_progress);
		headerText = (TextView) findViewById(R.id.header_text);
		tagDetails = (LinearLayout) findViewById(R.id.tag_details);
		
		// Verify data
		Intent intent = getIntent();
		// Either extra may be absent. verify copes with a null tag by keeping the message passed
		// to it.
		Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		NdefMessage cachedNdefMessage = intent.getParcelableExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		verify(tag, cachedNdefMessage);
		
		ActionBar actionBar = getActionBar();
		// Only DISPLAY_SHOW_CUSTOM is set, so the custom action_bar layout replaces the default
		// title and home views.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.action_bar);				
		actionBar.setHomeButtonEnabled(false);
		
		// Get the NFC adapter for reader mode
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);				
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (nfcAdapter != null) {
			// Enable reader mode UI
			nfcAdapter.enableReaderMode(this, this, READER_MODE_FLAGS, null);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (nfcAdapter != null) {
			// Reader mode belongs to the foreground activity, so it is switched off here and
			// switched back on in onResume.
			nfcAdapter.disableReaderMode(this);
		}
	}
	
	@Override
	public void onBackPressed() {		
		super.onBackPressed();
		Ping.backButtonPressed(Ping.PingCategory.READER, SCREEN_NAME);
	}
	
	private void clearView() {
		// Reader mode delivers onTagDiscovered off the main thread, so the view changes are posted
		// to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Resources res = getResources();
				detailsProgress.setVisibility(View.VISIBLE);
				headerContainer.setBackgroundColor(res.getColor(R.color.blue_very_light));
				headerStatusIcon.setImageResource(R.drawable.ic_status_blank);
				headerText.setText(res.getString(R.string.reader_text_verifying));
				// Removes the previous scan's cards so a new tag does not append to the old
				// details.
				tagDetails.removeAllViews();
			}
		});
	}
	
	@Override
	public void onTagDiscovered(Tag tag) {
		// No intent message exists here, so the only message source is the tag's own cached NDEF
		// message.
		verify(tag, null);
	}
	
	/**
	 * Creates an asynchronous verify task to parse NDEF records
	 * @param tag Tag that was scanned
	 * @param ndefMessage cached NDEF message
	 */
	private void verify(final Tag tag, NdefMessage ndefMessage) {	
		clearView();
		
		// If tag is not null, get its cached message
		if (tag != null) {
			Ndef ndef = Ndef.get(tag);
			if (ndef != null) {
				ndefMessage = ndef.getCachedNdefMessage();
			}
		}

		VerifyTask task = new VerifyTask() {

			@Override
			public void onPostExecute(NDEFMessage msg) {
				// tag is final so this callback can capture it and pass it on, together with the
				// parsed message, for the hardware card and Ping.
				showDetails(msg, tag);
			}
		};
		// ndefMessage can be null when there is neither an NDEF tag nor an intent message.
		// showDetails, addMessageDetailsViews and updateHeader all handle a null msg.
		task.execute(ndefMessage);
	}
    
	private void addRecordDetailsView(NDEFRecord record) {
		if (record != null) {
			DetailsView recordDetails = new DetailsView(DetailsActivity.this);
			Resources res = getResources();

			int byteLength = record.getFullRecord().length;
			// The full record length picks the plural form and fills the placeholder. For example,
			// 1 selects the singular form and 24 the "other" form.
			String sizeInBytes = res.getQuantityString(R.plurals.size_bytes, byteLength, byteLength);
			recordDetails.setMetadataText(sizeInBytes);

			if (record instanceof TextRecord) {
				TextRecord textRecord = (TextRecord) record;
				recordDetails.setIcon(R.drawable.ic_text);
				recordDetails.addText(textRecord.getText(), R.layout.details_text_large);
			} else if (record instanceof SmartPosterRecord) {
				SmartPosterRecord spRecord = (SmartPosterRecord) record;
				recordDetails.setIcon(R.drawable.ic_smart_poster);
				recordDetails.addText(res.getString(R.string.reader_text_smart_poster), R.layout.details_text_large);
				recordDetails.addText(spRecord.getPayloadString());
			} else if (record instanceof UnknownRecord) {
				UnknownRecord unknownRecord = (UnknownRecord) record;
				recordDetails.setIcon(R.drawable.ic_unknown_large);
				recordDetails.addText(res.getString(R.string.reader_text_unknown_record), R.layout.details_text_large);
				recordDetails.addText(unknownRecord.getPayloadString());
			} else if (record instanceof URIRecord) {
				URIRecord uriRecord = (URIRecord) record;
				recordDetails.setIcon(R.drawable.ic_uri);
				recordDetails.addText(uriRecord.getURI(), R.layout.details_text_large, true);
			} else if (record instanceof SignatureRecord) {
				SignatureRecord signatureRecord = (SignatureRecord) record;
				recordDetails.setIcon(R.drawable.ic_certificate);
				recordDetails.addText(res.getString(R.string.reader_text_signature_type), R.layout.details_text_label);
				recordDetails.addText(signatureRecord.getSignatureType().toString());
				recordDetails.addText(res.getString(R.string.reader_text_hash_algorithm), R.layout.details_text_label);
				recordDetails.addText(signatureRecord.getHashType().toString());

				recordDetails.addText(res.getString(R.string.reader_text_signature), R.layout.details_text_label);
				// Raw signature bytes are Base64-encoded so they can be shown as text.
				recordDetails.addText(Base64.toBase64String(signatureRecord.getSignature()));
			}

			// A record that matches none of the five types still gets a card, showing only its
			// size.
			tagDetails.addView(recordDetails);
		}
	}
	
	private void addTagHardwareDetailsView(Tag tag) {
		if (tag != null) {
			Resources res = getResources();

			DetailsView hardwareDetails = new DetailsView(DetailsActivity.this);
			hardwareDetails.setIcon(R.drawable.ic_hardware);
			hardwareDetails.setMetadataText(res.getString(R.string.reader_text_hardware_details));

			hardwareDetails.addText(res.getString(R.string.reader_text_hardware_id), R.layout.details_text_label);
			// The tag ID is a byte array, so it is shown Base64-encoded.
			hardwareDetails.addText(Base64.toBase64String(tag.getId()));

			Ndef hardwareNdef = Ndef.get(tag);

			// Non-NDEF tags skip type, size and writability, leaving only the ID and tech list.
			if (hardwareNdef != null) {
				hardwareDetails.addText(res.getString(R.string.reader_text_hardware_type), R.layout.details_text_label);
				hardwareDetails.addText(hardwareNdef.getType());
				hardwareDetails.addText(res.getString(R.string.reader_text_hardware_max_size), R.layout.details_text_label);
				hardwareDetails.addText(Integer.toString(hardwareNdef.getMaxSize()));

				String yes = res.getString(R.string.global_text_yes);
				String no = res.getString(R.string.global_text_no);

				hardwareDetails.addText(res.getString(R.string.reader_text_hardware_writable), R.layout.details_text_label);
				hardwareDetails.addText(hardwareNdef.isWritable() ? yes : no);

				hardwareDetails.addText(res.getString(R.string.reader_text_hardware_read_only), R.layout.details_text_label);
				hardwareDetails.addText(hardwareNdef.canMakeReadOnly() ? yes : no);
			}

			StringBuilder techListSB = new StringBuilder();
			String LINE_SEPARATOR = System.getProperty("line.separator");
			// Every tech name, the last included, is followed by a line separator. For example,
			// NfcA and Ndef give two lines plus a trailing newline.
			for (String tech : tag.getTechList()) {
				techListSB.append(tech + LINE_SEPARATOR);
			}

			hardwareDetails.addText(res.getString(R.string.reader_text_hardware_tech_list), R.layout.details_text_label);
			hardwareDetails.addText(techListSB.toString());

			tagDetails.addView(hardwareDetails);
		}
	}
	
	private void addMessageDetailsViews(NDEFMessage msg) {
		if (msg != null) {
			Resources res = getResources();

			// The log card appears only when verification produced a log. The plain-text card is
			// always added for a non-null message.
			if (msg.getVerifyLog() != null) {
				DetailsView verifyLog = new DetailsView(DetailsActivity.this);
				verifyLog.setMetadataText(res.getString(R.string.reader_text_verify_log));
				verifyLog.addText(msg.getVerifyLog());
				tagDetails.addView(verifyLog);
			}

			DetailsView plainText = new DetailsView(DetailsActivity.this);
			plainText.setMetadataText(res.getString(R.string.reader_text_plain_text));
			plainText.addText(msg.toPlainText());
			tagDetails.addView(plainText);
		}
	}

	/**
	 * Chooses one of four header states. A null msg gets a blank icon with the not-signed colour
	 * and an unsupported-format text. An unsigned message gets the not-signed look. A signed
	 * message is shown as verified or failed according to getVerified.
	 */
	private void updateHeader(boolean isSigned, NDEFMessage msg){
		int color = R.color.not_signed;
		int icon = R.drawable.ic_not_signed;
		Resources res = getResources();
		String msgText = res.getString(R.string.reader_text_not_signed);

		if (msg != null) {
			if (isSigned) {
				if (msg.getVerified()) {
					color = R.color.verify_success;
					icon = R.drawable.ic_valid;
					msgText = res.getString(R.string.reader_text_verified);
				} else {
					color = R.color.verify_signature_failure;
					icon = R.drawable.ic_invalid;
					msgText = res.getString(R.string.reader_text_verification_failed);
				}
			} 
		} else {
			icon = R.drawable.ic_status_blank;
			msgText = res.getString(R.string.reader_text_unsupported_message_format);
		}

		headerContainer.setBackgroundColor(getResources().getColor(color));
		headerStatusIcon.setImageResource(icon);
		headerText.setText(msgText);
	}
	
	private void showDetails(NDEFMessage msg,Tag tag) {
		boolean containsSignature = false;

		if (msg != null) {
			List<NDEFRecord> records = msg.getRecords();
			// Unlike a search for a single payload, the loop never stops early. Every record,
			// signature records included, gets its own card in message order.
			for (NDEFRecord record : records) {
				// Parse individual NDEF records
				addRecordDetailsView(record);

				// A message containing a signature record is signed
				if (record instanceof SignatureRecord) {
					// Signing is decided only by the presence of a SignatureRecord. Whether it
					// verified is read later from msg.getVerified in updateHeader.
					containsSignature = true;
				}
			}
		}

		// Add tag information
		addTagHardwareDetailsView(tag);

		// Add message info
		addMessageDetailsViews(msg);

		// Update header
		updateHeader(containsSignature, msg);

		// Hide loading bar
		detailsProgress.setVisibility(View.GONE);
		
		// Ping runs after the UI is filled, with the same msg and tag, either of which may be
		// null.
		Ping.read(msg, tag);
	}
}
