/*
 * Checks a raw NDEF message against ReaderFragment.ROOT_CERT in the background. Subclasses receive
 * the result, or null, on the UI thread.
 */
package com.pribenix.android.securenfc.reader;

import android.nfc.NdefMessage;
import android.os.AsyncTask;

import com.pribenix.ndef.NDEFMessage;

public abstract class VerifyTask extends AsyncTask<NdefMessage, Void, NDEFMessage> {

    @Override
    protected NDEFMessage doInBackground(NdefMessage... params) {
        NDEFMessage result = null;
        try {
            // Only the first argument is used. A null message gives a null result.
            if (params[0] != null) {
                byte[] m = params[0].toByteArray();
                result = NDEFMessage.verify(m, ReaderFragment.ROOT_CERT);
            }
        } catch (Exception e) {
            System.out.println("Exception during verification:");
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected abstract void onPostExecute(final NDEFMessage msg);
}
