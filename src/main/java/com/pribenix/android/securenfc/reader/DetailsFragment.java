/*
 * Shows the details of one scanned NFC tag as a stack of cards under a coloured status header.
 * Input arrives through handleTag, handleNdefMessage or handleVerifiedMessage. Raw messages are
 * checked on a VerifyTask in the background, and every path ends in setFields, which builds the
 * cards. The three cached fields hold any input that arrives while the fragment is not added.
 * onCreateView or onResume renders that input later, and setFields caches a result again if the
 * fragment has been removed by the time it arrives. The header colour depends on whether any
 * record is a SignatureRecord and on whether the message reports itself as verified.
 */
package com.pribenix.android.securenfc.reader;

import android.app.Activity;
import android.content.res.Resources;
import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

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

public class DetailsFragment extends Fragment {
    /**
     * Passed to Ping.view each time the fragment resumes.
     */
    private static String SCREEN_NAME = "VERIFY";

    private LinearLayout headerContainer;
    private ImageView headerStatusIcon;
    private ProgressBar detailsProgress;
    private LinearLayout tagDetails;
    /**
     * Pending input for when no view exists yet. handleVerifiedMessage clears the raw message and
     * handleNdefMessage clears the verified one, so a new input discards the other kind.
     */
    private NDEFMessage cachedVerifiedMessage;
    private NdefMessage cachedNdefMessage;
    private Tag cachedTag;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_reader_details, container, false);

        headerContainer = (LinearLayout) v.findViewById(R.id.header_container);
        headerStatusIcon = (ImageView) v.findViewById(R.id.header_status_icon);
        detailsProgress = (ProgressBar) v.findViewById(R.id.details_progress);
        tagDetails = (LinearLayout) v.findViewById(R.id.tag_details);

        // The spinner stays up while verification runs and is hidden only at the end of setFields.
        detailsProgress.setVisibility(View.VISIBLE);

        // handle cached messages
        if (cachedVerifiedMessage != null) {
            // All three caches are cleared after rendering, so onResume, which renders only a
            // non-null cachedVerifiedMessage, does not build the same cards a second time.
            setFields(cachedVerifiedMessage, cachedTag);
            cachedVerifiedMessage = null;
            cachedNdefMessage = null;
            cachedTag = null;
        } else if (cachedNdefMessage != null) {
            // Only the raw message is cleared. The tag reaches the result through the task
            // callback, not through the cache.
            verify(cachedNdefMessage, cachedTag);
            cachedNdefMessage = null;
        } else { // generate view anyway
            // cachedVerifiedMessage is null on this branch, so this draws the empty-tag card, a
            // hardware card if a tag was cached, and the blank header.
            setFields(cachedVerifiedMessage, cachedTag);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // onCreateView has already rendered the cards or started verification, so only a result
        // cached since then is rendered here.
        if (cachedVerifiedMessage != null) {
            setFields(cachedVerifiedMessage, cachedTag);
        }

        Ping.view(Ping.PingCategory.READER, SCREEN_NAME);
    }

    /**
     * Caches first. If the fragment is added, it renders at once and clears the cache; otherwise
     * onCreateView or onResume renders it later.
     */
    public void handleVerifiedMessage(NDEFMessage msg, Tag tag) {
        cachedVerifiedMessage = msg;
        cachedTag = tag;
        cachedNdefMessage = null;
        if (isAdded()) {
            setFields(msg, tag);
            cachedVerifiedMessage = null;
            cachedTag = null;
        }
    }

    /**
     * When added, verification starts and the result comes back asynchronously through setFields.
     * That result can still be re-cached if the fragment is gone by then.
     */
    public void handleNdefMessage(NdefMessage msg, Tag tag) {
        cachedVerifiedMessage = null;
        cachedNdefMessage = msg;
        cachedTag = tag;
        if (isAdded()) {
            verify(msg, tag);
            cachedVerifiedMessage = null;
            cachedTag = null;
        }
    }

    public void handleTag(Tag tag) {
        NdefMessage ndefMessage = null;
        // Ndef.get returns null for a tag without NDEF support. A null message is then passed on
        // with the tag.
        Ndef ndef = Ndef.get(tag);
        if (ndef != null) {
            // Returns the message read when the tag was discovered, so no tag I/O happens here.
            ndefMessage = ndef.getCachedNdefMessage();
        }
        handleNdefMessage(ndefMessage, tag);
    }

    private void addRecordDetailsView(NDEFRecord record) {
        Activity activity = getActivity();
        // getActivity is null once the fragment is detached. In that case no card is added.
        if (record != null && activity != null) {
            DetailsView view = new DetailsView(activity);

            // Set text to indicate the size of the record
            Resources resources = getResources();
            // Counts every byte of getFullRecord. For example, 12 bytes gives the "12 bytes" form
            // of the size_bytes plural, and the locale picks the plural form from the count.
            int recordSize = record.getFullRecord().length;
            view.setMetadataText(resources.getQuantityString(R.plurals.size_bytes, recordSize, recordSize));

            // A record that matches none of these types still gets a card, showing only its size.
            if (record instanceof TextRecord) {
                TextRecord textRecord = (TextRecord) record;

                view.setIcon(R.drawable.ic_text);
                view.addText(textRecord.getText(), R.layout.details_text_large);
            } else if (record instanceof SmartPosterRecord) {
                SmartPosterRecord spRecord = (SmartPosterRecord) record;

                view.setIcon(R.drawable.ic_smart_poster);
                view.addText(resources.getString(R.string.reader_text_smart_poster), R.layout.details_text_large);
                view.addText(spRecord.getPayloadString());
            } else if (record instanceof UnknownRecord) {
                UnknownRecord unknownRecord = (UnknownRecord) record;

                view.setIcon(R.drawable.ic_unknown_large);
                view.addText(resources.getString(R.string.reader_text_unknown_record), R.layout.details_text_large);
                view.addText(unknownRecord.getPayloadString());
            } else if (record instanceof URIRecord) {
                URIRecord uriRecord = (URIRecord) record;

                view.setIcon(R.drawable.ic_uri);
                view.addText(uriRecord.getURI(), R.layout.details_text_large);
            } else if (record instanceof SignatureRecord) {
                SignatureRecord signatureRecord = (SignatureRecord) record;

                view.setIcon(R.drawable.ic_certificate);
                view.addText(resources.getString(R.string.reader_text_signature_type), R.layout.details_text_label);
                view.addText(signatureRecord.getSignatureType().toString());
                view.addText(resources.getString(R.string.reader_text_hash_algorithm), R.layout.details_text_label);
                view.addText(signatureRecord.getHashType().toString());
                view.addText(resources.getString(R.string.reader_text_signature), R.layout.details_text_label);
                // Raw signature bytes are shown as Base64 text.
                view.addText(Base64.toBase64String(signatureRecord.getSignature()));
            }

            tagDetails.addView(view);
        }
    }

    private void addTagHardwareDetailsView(Tag tag) {
        if (tag != null) {
            Resources resources = getResources();

            DetailsView hardwareDetails = new DetailsView(getActivity());
            hardwareDetails.setIcon(R.drawable.ic_hardware);
            hardwareDetails.setMetadataText(resources.getString(R.string.reader_text_hardware_details));
            hardwareDetails.addText(resources.getString(R.string.reader_text_hardware_id), R.layout.details_text_label);
            // The tag ID is shown as Base64. For example, a 4-byte ID becomes 8 characters,
            // padding included.
            hardwareDetails.addText(Base64.toBase64String(tag.getId()));

            // Check for NFC Forum Tag
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) { // Is NFC Forum Tag
                hardwareDetails.addText(resources.getString(R.string.reader_text_hardware_type), R.layout.details_text_label);
                hardwareDetails.addText(ndef.getType());

                hardwareDetails.addText(resources.getString(R.string.reader_text_hardware_max_size), R.layout.details_text_label);
                // This is the largest NDEF message the tag can hold, in bytes.
                hardwareDetails.addText(Integer.toString(ndef.getMaxSize()));

                String yes = resources.getString(R.string.global_text_yes);
                String no = resources.getString(R.string.global_text_no);
                hardwareDetails.addText(resources.getString(R.string.reader_text_hardware_writable), R.layout.details_text_label);
                hardwareDetails.addText(ndef.isWritable() ? yes : no);

                hardwareDetails.addText(resources.getString(R.string.reader_text_hardware_read_only), R.layout.details_text_label);
                // This reports whether the tag can be locked, not whether it already is locked.
                hardwareDetails.addText(ndef.canMakeReadOnly() ? yes : no);
            }

            // List all of the supported technologies
            StringBuilder sb = new StringBuilder();
            // Each technology name is followed by the platform separator, so the text ends with a
            // trailing line break.
            String LINE_SEPARATOR = System.getProperty("line.separator");
            for (String tech : tag.getTechList()) { // Print each technology on a new line
                sb.append(tech + LINE_SEPARATOR);
            }
            hardwareDetails.addText(resources.getString(R.string.reader_text_hardware_tech_list), R.layout.details_text_label);
            hardwareDetails.addText(sb.toString());

            tagDetails.addView(hardwareDetails);
        }
    }

    private void addMessageDetailsViews(NDEFMessage message) {
        if (message != null) {
            Resources resources = getResources();
            // The log card is added only when verification produced a log.
            if (message.getVerifyLog() != null) {
                DetailsView verifyLog = new DetailsView(getActivity());
                verifyLog.setMetadataText(resources.getString(R.string.reader_text_verify_log));
                verifyLog.addText(message.getVerifyLog());
                tagDetails.addView(verifyLog);
            }

            DetailsView plainTextView = new DetailsView(getActivity());
            plainTextView.setMetadataText(resources.getString(R.string.reader_text_plain_text));
            plainTextView.addText(message.toPlainText());
            tagDetails.addView(plainTextView);
        }
    }

    /**
     * There are four outcomes. Signed and verified gives success. Signed but not verified gives
     * failure. Unsigned gives the not-signed colour and icon. A null message gives the not-signed
     * colour with a blank icon.
     */
    private void updateHeader(boolean isSigned, NDEFMessage message) {
        int headerBackgroundColour;
        int headerIconResource;
        if (message != null) { // Update color depending on verification status
            if (isSigned) {
                if (message.getVerified()) {
                    headerBackgroundColour = R.color.verify_success;
                    headerIconResource = R.drawable.ic_valid;
                } else {
                    headerBackgroundColour = R.color.verify_signature_failure;
                    headerIconResource = R.drawable.ic_invalid;
                }
            } else {
                headerBackgroundColour = R.color.not_signed;
                headerIconResource = R.drawable.ic_not_signed;
            }
        } else {
            headerBackgroundColour = R.color.not_signed;
            headerIconResource = R.drawable.ic_status_blank;
        }
        headerContainer.setBackgroundColor(getResources().getColor(headerBackgroundColour));
        headerStatusIcon.setImageResource(headerIconResource);
    }

    /**
     * When not added, the message is only cached for later. When added, the cards are replaced in
     * order: records, hardware, log, plain text; then the header is set and the spinner is hidden.
     */
    private void setFields(NDEFMessage message, Tag tag) {
        // Save message in case view isn't yet created. Assume this it is up-to-date
        if (!isAdded()) {
            // This also covers a VerifyTask result that arrives after the fragment was removed.
            cachedVerifiedMessage = message;
            cachedTag = tag;
        } else {
            // Each message replaces the cards of the one before.
            tagDetails.removeAllViews();
            // This becomes true if any record is a SignatureRecord. For example, [Text, Signature]
            // gives true and [Text, URI] gives false. getVerified then decides between success and
            // failure.
            boolean isSigned = false;
            if (message != null) {
                List<NDEFRecord> records = message.getRecords();
                for (NDEFRecord record : records) { // Generate UI for each record
                    addRecordDetailsView(record);
                    if (record instanceof SignatureRecord) {
                        isSigned = true;
                    }
                }
            } else {
                Resources resources = getResources();
                // There are no NDEF Records, display an empty view
                DetailsView emptyTag = new DetailsView(getActivity());
                emptyTag.setIcon(R.drawable.ic_empty);
                // A quantity of 0 selects the zero-bytes plural form for the empty card.
                emptyTag.setMetadataText(resources.getQuantityString(R.plurals.size_bytes, 0, 0));
                emptyTag.addText(resources.getString(R.string.reader_text_empty), R.layout.details_text_large);
                tagDetails.addView(emptyTag);
            }

            addTagHardwareDetailsView(tag);
            addMessageDetailsViews(message);
            updateHeader(isSigned, message);

            // The spinner is hidden last, after every card and the header are in place.
            detailsProgress.setVisibility(View.GONE);
        }
    }

    private void verify(NdefMessage ndefMessage, final Tag tag) {
        if (ndefMessage != null) {
            // The anonymous subclass captures the tag for the callback. AsyncTask runs
            // onPostExecute on the UI thread. A null msg, which is the result when verification
            // throws, shows the empty-tag card.
            VerifyTask task = new VerifyTask() {
                @Override
                public void onPostExecute(final NDEFMessage msg) {
                    setFields(msg, tag);
                }
            };

            task.execute(ndefMessage);
        }
    }
}
