package com.pribenix.android.securenfc.writer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.pribenix.android.securenfc.Ping;
import com.pribenix.android.securenfc.R;

/**
 * This class is used for writer operations. This activity is launched when the target tag is to
 * be scanned. Reader mode is enabled and a tag, once discovered, is written with the message
 * stored in the intent that launched this activity.
 *
 * If a tag is not formatted, writable, or has insufficient storage space, an alert dialog is
 * displayed to user. Otherwise, message is written to the tag.
 */
public class ScanActivity extends FragmentActivity implements NfcAdapter.ReaderCallback {

    /**
     * Polls every listed technology. Whether the tag holds NDEF is checked later in
     * onTagDiscovered.
     */
    private static final int READER_MODE_FLAGS = NfcAdapter.FLAG_READER_NFC_A |
        NfcAdapter.FLAG_READER_NFC_B |
        NfcAdapter.FLAG_READER_NFC_F |
        NfcAdapter.FLAG_READER_NFC_V |
        NfcAdapter.FLAG_READER_NFC_BARCODE;

    public static final String SCREEN_NAME = "WRITER_SCAN";

    private NdefMessage message;
    private NfcAdapter nfcAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_scan);

        // Get message that is to be written.
        message = getIntent().getParcelableExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

        // Set custom view for ActionBar
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar);
        actionBar.setHomeButtonEnabled(false);


        // Null on devices without NFC. onResume and onPause skip reader mode in that case.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    /**
     * Disables reader mode
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Reader mode is only on while the activity is in the foreground. It is enabled in
        // onResume and disabled here.
        if (nfcAdapter != null) {
            // Disable reader mode
            nfcAdapter.disableReaderMode(this);
        }
    }

    /**
     * Enables reader mode with the reader mode flags that define
     * which kind of tag should be discovered
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            nfcAdapter.enableReaderMode(this, this, READER_MODE_FLAGS, null);
        }
    }

    /**
     * Pings when back button is pressed
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Ping.backButtonPressed(Ping.PingCategory.WRITER, SCREEN_NAME);
    }

    /**
     * Callback when a tag is discovered. The process of writing to the discovered
     * tag is also done here.
     * @param tag tag discovered
     */
    @Override
    public void onTagDiscovered(Tag tag) {

        // ReaderCallback runs on a binder thread, not the UI thread. That is why every dialog and
        // toast below is posted through runOnUiThread.
        final Resources resources = getResources();
        final String errorTitle = resources.getString(R.string.global_text_error);

        Ndef ndef = Ndef.get(tag);

        if (ndef == null) {
            showAlertDialog(errorTitle,
                resources.getString(R.string.writer_text_error_tag_not_formatted));
        } else {
            try {
                ndef.connect();

                if (!ndef.isWritable()) {
                    showAlertDialog(errorTitle,
                        resources.getString(R.string.writer_text_error_tag_not_writable));
                    return;
                }

                // If the launching intent carried no message, message is null here. The exception
                // this throws is caught below and reported as a processing error.
                if (ndef.getMaxSize() < message.getByteArrayLength()) {
                    showAlertDialog(errorTitle,
                        resources.getString(R.string.writer_text_error_tag_insufficient_memory));
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                showAlertDialog(errorTitle,
                    resources.getString(R.string.writer_text_error_tag_processing));
                return;
            }

            // A separate try block lets a failed write show its own message, distinct from a
            // connect or check failure.
            try {
                ndef.writeNdefMessage(message);
                ndef.close();
            } catch (Exception e) {
                e.printStackTrace();
                showAlertDialog(errorTitle,
                    resources.getString(R.string.writer_text_error_tag_writing));
                return;
            }

            showToastMessage(
                resources.getString(R.string.writer_text_info_tag_write_success), Toast.LENGTH_LONG);
            // Reached only after the write and close both succeed.
            Ping.write(tag);
        }
    }

    /**
     * Can be called from the NFC callback thread; the toast is shown on the UI thread.
     */
    public void showToastMessage(final String message, final int length) {
        final Activity activity = this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, length).show();
            }
        });
    }

    /**
     * Displays AlertDialog with title and message that are passed in
     * @param title title of AlertDialog
     * @param message message associated with AlertDialog
     */
    public void showAlertDialog(final String title, final String message) {
        // The button label is resolved on the calling thread; only the dialog is built on the UI
        // thread.
        final String ok = getResources().getString(R.string.global_text_ok);
        final Activity activity = this;

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(ok, null)
                    .show();
            }
        });
    }
}
