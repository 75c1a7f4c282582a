/*
 * Lets the user have text signed by a remote service and then write the result to an NFC tag.
 * sign() starts a SignTask, which posts the toBeSigned text as JSON on a background thread; its
 * onPostExecute then puts the returned ndefMessage string into signedData. write() reads
 * signedData, Base64-decodes it into an NdefMessage and writes it to the tag held in the tag
 * field, after checking that the tag supports NDEF, is writable and is large enough. Each failure
 * in writeTag ends in an error dialog, and a failed sign request puts error text into signedData.
 */
package com.pribenix.android.securenfc.writer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pribenix.android.securenfc.MainActivity;
import com.pribenix.android.securenfc.R;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for the WriterFragment. It lets data be signed and
 * written to an NFC tag.
 */
public class WriterFragment extends Fragment {

    /**
     * Text to be signed, read by SignTask when it builds the request; onCreateView may overwrite
     * it with an NFC status notice.
     */
    private EditText toBeSigned;
    /**
     * Holds either the Base64 NdefMessage returned by signing or the sign request error text, and
     * is the field write() reads from.
     */
    private EditText signedData;
    /**
     * Target tag for writeTag; while it is null, writeTag only shows the no-tag-found dialog.
     */
    private Tag tag;

    public static final String SCREEN_NAME = "WRITER_HOME";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_writer, container, false);

        toBeSigned = (EditText) rootView.findViewById(R.id.toBeSigned);
        signedData = (EditText) rootView.findViewById(R.id.signedData);


        // Assumes the host is MainActivity; any other host makes this cast throw
        // ClassCastException.
        MainActivity activity = (MainActivity) getActivity();

        Resources resources = getResources();
        // A null adapter means the device has no NFC, while a non-null but disabled adapter gets a
        // different notice; in neither case is the view withheld.
        NfcAdapter nfcAdapter = activity.getNfcAdapter();

        // Check whether device supports NFC or NFC is turned on
        if (nfcAdapter == null) {
            toBeSigned.setText(resources.getString(R.string.writer_text_nfc_not_supported));
        } else if (!nfcAdapter.isEnabled()) {
            toBeSigned.setText(resources.getString(R.string.writer_text_turn_nfc_on));
        }
        return rootView;
    }

    public String getDataToSign() {
        return toBeSigned.getText().toString();
    }

    public String getDataToWrite() {
        return signedData.getText().toString();
    }

    /**
     * Sign data that is found in toBeSigned (note: this is just an EditText)
     */
    public void sign() {
        SignTask signatureTask = new SignTask();
        // AsyncTask runs doInBackground off the UI thread and then onPostExecute on it; a task
        // instance can execute only once, so each call creates a new one.
        signatureTask.execute();
    }

    /**
     * Writes data that is found in signedData
     */
    public void write() {
        // Passes the field text as is; writeTag does all of the validation.
        writeTag(signedData.getText().toString());
    }



    /**
     * Writes data to an NFC Tag
     * @param data data to write to an NFC tag. Must be a Base64 encoded NdefMessage
     */
    public void writeTag(String data) {

        // Checks that an NFC tag has been set
        Resources resources = getResources();
        String info = resources.getString(R.string.global_text_info);
        String error = resources.getString(R.string.global_text_error);
        String ok = resources.getString(R.string.global_text_ok);

        Activity activity = getActivity();
        // Checked before any decoding, so a missing tag is reported even when the data is also
        // invalid.
        if (tag == null) {

            new AlertDialog.Builder(activity)
                    .setTitle(error)
                    .setMessage(resources.getString(
                            R.string.writer_text_error_no_nfc_tag_found))
                    .setPositiveButton(ok, null)
                    .show();
            return;
        }

        // Constructs an NdefMessage
        byte[] raw = new byte[0];
        NdefMessage message = null;
        try {
            // Base64.decode throws IllegalArgumentException on bad input and the NdefMessage
            // constructor throws FormatException on malformed records; the catch below turns
            // either one into the same dialog.
            raw = Base64.decode(data, Base64.DEFAULT);
            message = new NdefMessage(raw);
        } catch (Exception e) {
            e.printStackTrace();
            new AlertDialog.Builder(activity)
                    .setTitle(error)
                    .setMessage(resources.getString(
                            R.string.writer_text_error_unable_to_create_ndef_message))
                    .setPositiveButton(ok, null)
                    .show();
            return;
        }

        // Writes data to the NFC Tag
        Ndef ndef;
        try {
            // Ndef.get returns null when the tag does not support NDEF, which is reported as an
            // unformatted tag.
            ndef = Ndef.get(tag);
            if (ndef == null) {
                new AlertDialog.Builder(activity)
                        .setTitle(error)
                        .setMessage(resources.getString(R.string.writer_text_error_tag_not_formatted))
                        .setPositiveButton(ok, null)
                        .show();
                return;
            }

            // connect() does I/O with the tag and can throw, for example if the tag has left the
            // field; isWritable and getMaxSize are read only after it succeeds.
            ndef.connect();

            if (!ndef.isWritable()) {
                new AlertDialog.Builder(activity)
                        .setTitle(error)
                        .setMessage(resources.getString(R.string.writer_text_error_tag_not_writable))
                        .setPositiveButton(ok, null)
                        .show();
                return;
            }

            // Compares the tag's NDEF capacity with the decoded byte count; for example, 60
            // decoded bytes on a tag with a max size of 48 gives the insufficient memory dialog.
            if (ndef.getMaxSize() < raw.length) {
                new AlertDialog.Builder(activity)
                        .setTitle(error)
                        .setMessage(resources.
                                getString(R.string.writer_text_error_tag_insufficient_memory))
                        .setPositiveButton(ok, null)
                        .show();
                return;
            }
        } catch (Exception e) {
            // Failures from get, connect and the two checks all land here and share the processing
            // error dialog.
            e.printStackTrace();
            new AlertDialog.Builder(activity)
                    .setTitle(error)
                    .setMessage(resources.getString(
                            R.string.writer_text_error_tag_processing))
                    .setPositiveButton(ok, null)
                    .show();
            return;
        }

        try {
            // A lost connection or a refused write raises an exception here, which leads to the
            // writing error dialog instead of the success one.
            ndef.writeNdefMessage(message);
            ndef.close();
        } catch (Exception e) {
            e.printStackTrace();
            new AlertDialog.Builder(activity)
                    .setTitle(error)
                    .setMessage(resources.getString(R.string.writer_text_error_tag_writing))
                    .setPositiveButton(ok, null)
                    .show();
            return;
        }

        // Reached only after writeNdefMessage and close have both returned normally.
        new AlertDialog.Builder(activity)
                .setTitle(info)
                .setMessage(
                        resources.getString(R.string.writer_text_info_tag_write_success))
                .setPositiveButton(ok, null)
                .show();
    }


    /**
     * This class takes the text in toBeSigned, sends it to the signing API,
     * and obtains the signed data on the way back. The response is then stored in member
     * signedData variable.
     */
    private class SignTask extends AsyncTask<Void,Void,byte[]> {
        /**
         * HTTPS endpoint; the cast to HttpsURLConnection below depends on this scheme.
         */
        private static final String API_ENDPOINT_SIGN =
                "https://api.nfc-signer.example/api/sign";

        /**
         * Sends post request to the signing API and receives a response
         * @param params unused; the text to sign is passed in through the JSON body
         */
        @Override
        protected byte[] doInBackground(Void... params) {
            // Stays null unless the whole response has been read, and null is how onPostExecute
            // learns that the request failed.
            byte[] outputMessage = null;
            try {
                URL url = new URL(API_ENDPOINT_SIGN);
                HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                // Redirects are not followed, so the body of a 3xx reply is read and handed to
                // onPostExecute as is.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("signer_id", "signercp256");
                jsonObject.put("output_type", "SIGNED_NDEF_TEXT");
                // The field is read here, on the background thread, at the moment the request is
                // built.
                jsonObject.put("message", toBeSigned.getText());
                byte[] requestBody = jsonObject.toString().getBytes("UTF-8");

                connection.setRequestProperty("Accept", "*/*");
                connection.setRequestProperty("Cache-Control", "no-cache");
                // The JSON goes out as its UTF-8 bytes, so the length is their count.
                connection.setRequestProperty("Content-Length",
                        Integer.toString(requestBody.length));
                connection.setRequestProperty("Content-Type",
                        "application/json;charset=UTF-8");

                connection.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (compatible)");

                DataOutputStream wr = new DataOutputStream(
                        connection.getOutputStream());
                wr.write(requestBody);
                wr.flush();
                // getResponseCode sends the request if it has not been sent yet and waits for the
                // status line.
                int responseCode = connection.getResponseCode();
                System.out.println("Response code: " + responseCode);

                String responseMessage = connection.getResponseMessage();
                System.out.println("Response Message:");
                System.out.println(responseMessage);

                // For an error status, getInputStream throws IOException, which the catch below
                // turns into a null result.
                InputStream is = connection.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);
                // Starts with room for 50 bytes and grows as each byte is appended, until read
                // returns -1 at the end of the stream.
                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                int current = 0;
                while ((current = bis.read()) != -1) {
                    baf.append((byte) current);
                }
                outputMessage = baf.toByteArray();

            } catch (Exception e) {
                System.out.println("Exception with request:");
                e.printStackTrace();
            }
            return outputMessage;
        }


        @Override
        protected void onPostExecute(byte[] result) {
            // Runs on the UI thread, so setting field text here is allowed.
            if (result == null) {
                final Resources resources = getResources();
                signedData.setText(
                        resources.getString(R.string.writer_text_error_sign_request));
                return;
            }

            JSONObject jsonResponse = null;
            try {
                // The body must be JSON with an "ndefMessage" string. On JSONException the field
                // shows the sign request error, as for a failed request.
                jsonResponse = new JSONObject(new String(result));
                // getString throws JSONException when ndefMessage is missing, and the catch
                // handles that case in the same way.
                signedData.setText(jsonResponse.getString("ndefMessage"));

            } catch (JSONException e) {
                e.printStackTrace();
                signedData.setText(getResources().getString(R.string.writer_text_error_sign_request));
            }
        }
    }
}
