/*
 * Records app and NFC events by building a JSON payload (category, action, an optional value
 * string and an optional data object) and POSTing it over HTTPS from an AsyncTask's background
 * thread. Each static helper builds one Ping and executes it at once. The first constructor call
 * gathers device build details into a static object. Every payload carries that object until a
 * send gets a 200 response, which flips the shared static flag. The response body is read and then
 * discarded, and failures are only printed.
 */
package com.pribenix.android.securenfc;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Build;

import com.pribenix.ndef.NDEFMessage;
import com.pribenix.ndef.NDEFVerify;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.util.ByteArrayBuffer;
import org.bouncycastle.util.encoders.Base64;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ping extends AsyncTask<Void, Void, Void>
{

    public static enum PingCategory { APP, READER, WRITER }
    public static enum PingAction { INITIALIZED, READ, WRITE, VIEW, OPEN_WEBSITE, BUTTON_PRESS, BACK_BUTTON_PRESS }

    private static final String API_ENDPOINT = "https://ping-server.example/api/ping";

    private String value;
    private PingCategory category;
    private PingAction action;

    /**
     * Extra structured detail for the event; it may be null, in which case Android's
     * JSONObject.put drops the "data" key from the payload.
     */
    private JSONObject data;

    // Need to send device details to server at least once, but only once
    private static boolean sentDeviceData = false;
    private static JSONObject device;


    public Ping(PingCategory pCategory, PingAction pAction, String pValue)
    {
        this(pCategory, pAction, pValue, null);
    }

    public Ping(PingCategory pCategory, PingAction pAction, String pValue, JSONObject pData)
    {
        category = pCategory;
        action = pAction;
        value = pValue;
        data = pData;

        // Built lazily on first construction and then shared by all later instances; if a put
        // throws, an empty object is used so the payload still gets a non-null "device".
        if (device == null)
        {
            try
            {
                JSONObject d = new JSONObject();
                d.put("os_version", System.getProperty("os.version"));
                d.put("release", Build.VERSION.RELEASE);
                d.put("sdk_int", Build.VERSION.SDK_INT);
                d.put("device", Build.DEVICE);
                d.put("model", Build.MODEL);
                d.put("product", Build.PRODUCT);
                d.put("brand", Build.BRAND);
                d.put("display", Build.DISPLAY);
                d.put("hardware", Build.HARDWARE);
                d.put("id", Build.ID);
                d.put("manufacturer", Build.MANUFACTURER);
                d.put("serial", Build.SERIAL);
                d.put("user", Build.USER);
                d.put("host", Build.HOST);
                device = d;
            }
            catch (JSONException jsone)
            {
                device = new JSONObject();
                jsone.printStackTrace();
            }
        }
        System.out.println("-- Ping: " + pAction);
    }


    // ---------------------
    // Static helper methods
    //----------------------

    public static void appInitialized(String pUserID)
    {
        // AsyncTask instances run only once, so each helper creates a fresh Ping per event instead
        // of reusing one.
        Ping eventLog = new Ping(PingCategory.APP, PingAction.INITIALIZED, pUserID);
        eventLog.execute();
    }

    public static void buttonPressed(PingCategory pCategory, String pText)
    {
        Ping eventLog = new Ping(pCategory, PingAction.BUTTON_PRESS, pText);
        eventLog.execute();
    }

    public static void backButtonPressed(PingCategory pCategory, String pScreen)
    {
        Ping eventLog = new Ping(pCategory, PingAction.BACK_BUTTON_PRESS, pScreen);
        eventLog.execute();
    }

    public static void openWebsite(PingCategory pCategory, String pURL)
    {
        Ping eventLog = new Ping(pCategory, PingAction.OPEN_WEBSITE, pURL);
        eventLog.execute();
    }

    public static void view(PingCategory pCategory, String pScreen)
    {
        Ping eventLog = new Ping(pCategory, PingAction.VIEW, pScreen);
        eventLog.execute();
    }


    public static void read(NDEFMessage pNDEF, Tag pTag)
    {
        try
        {
            // The verify log is stored as a plain string value, not as a nested JSON object.
            String verifyLog = NDEFVerify.getJSONLog(pNDEF);
            // A null tag marks the event as coming from canned data rather than a scanned tag;
            // getTagInfo then returns an empty object.
            String sensor = (pTag == null ? "CANNED_DATA" : "SENSOR");
            JSONObject tagInfo = getTagInfo(pTag);

            JSONObject data = new JSONObject();
            data.put("tag", tagInfo);
            data.put("verify_log", verifyLog);

            Ping eventLog = new Ping(PingCategory.READER, PingAction.READ, sensor, data);
            eventLog.execute();
        }
        catch (JSONException jsone)
        {
            // If building the data fails, no ping is sent for this read.
            jsone.printStackTrace();
        }
    }

    public static void write(Tag pTag)
    {
        JSONObject tagInfo = getTagInfo(pTag);
        // The value is null here, so the payload has no "value" key and the tag details travel as
        // "data".
        Ping eventLog = new Ping(PingCategory.WRITER, PingAction.WRITE, null, tagInfo);
        eventLog.execute();
    }

    /**
     * Fills in UID and tech list for any non-null tag, and NDEF fields only when the tag supports
     * NDEF; "raw_bytes" appears only if a cached message exists. If a put throws midway, the
     * partly filled object is still returned.
     */
    private static JSONObject getTagInfo(Tag pTag)
    {
        JSONObject tagInfo = new JSONObject();
        if (pTag != null)
        {
            try
            {
                tagInfo.put("uid", Base64.toBase64String(pTag.getId()));
                tagInfo.put("tech_info", new JSONArray(pTag.getTechList()));
                Ndef ndef = Ndef.get(pTag);
                if (ndef != null)
                {
                    NdefMessage ndefMessage = ndef.getCachedNdefMessage();
                    if (ndefMessage != null)
                    {
                        tagInfo.put("raw_bytes", Base64.toBase64String(ndefMessage.toByteArray()));
                    }

                    tagInfo.put("type", ndef.getType());
                    tagInfo.put("max_size", Integer.toString(ndef.getMaxSize()));
                    tagInfo.put("writable", ndef.isWritable());
                    tagInfo.put("lockable", ndef.canMakeReadOnly());
                }
            }
            catch (JSONException jsone)
            {
                jsone.printStackTrace();
            }
        }
        return tagInfo;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        try
        {
            URL url = new URL(API_ENDPOINT);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // A redirect response is reported as-is instead of being followed to another host.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");


            JSONObject payloadJSON = new JSONObject();
            // Enum constants are written by their names, e.g. "READER" and "READ".
            payloadJSON.put("category", category);
            payloadJSON.put("action", action);
            payloadJSON.put("data", data);
            payloadJSON.put("value", value);
            payloadJSON.put("userid", MainActivity.getUniqueID());

            // Send device details just once
            if (!sentDeviceData)
            {
                payloadJSON.put("device", device);
                payloadJSON.put("version_code", MainActivity.getVersionCode());
                payloadJSON.put("version_name", MainActivity.getVersionName());
            }

            String payloadString = payloadJSON.toString();
            byte[] payloadBytes = payloadString.getBytes("UTF-8");


            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The length counts UTF-8 bytes, not characters, so a value containing "é" adds two
            // bytes but only one char.
            conn.setRequestProperty("Content-Length", Integer.toString(payloadBytes.length));
            conn.setRequestProperty("Accept", "*/*");

            DataOutputStream request = new DataOutputStream(conn.getOutputStream());
            request.write(payloadBytes);
            request.flush();


            // Reading the code is what completes the request; only an exact 200 marks device data
            // as sent, so a 201 or 204 would resend it next time.
            int responseCode = conn.getResponseCode();

            if (!sentDeviceData && responseCode == 200)
            {
                sentDeviceData = true;
            }

            System.out.println("Response code: " + responseCode);
            String responseMessage = conn.getResponseMessage();
            System.out.println("Response Message:");
            System.out.println(responseMessage);

            // For error statuses getInputStream throws, for example FileNotFoundException on 404,
            // caught below. The flag has already been set by then, so a failed body read after a
            // 200 does not resend device data.
            InputStream in = conn.getInputStream();
            BufferedInputStream bin = new BufferedInputStream(in);
            ByteArrayBuffer bab = new ByteArrayBuffer(1024);
            int current;
            // The body is read one byte at a time into a buffer that grows past 1024 as needed,
            // then dropped; it is never parsed.
            while ((current = bin.read()) != -1)
            {
                bab.append((byte)current);
            }

        }
        catch (FileNotFoundException fnfe)
        {
            // 404
            System.out.println("Unable to reach server - 404 Not Found");
        }
        catch (SSLHandshakeException hse)
        {
            // A TLS failure is only logged; the event is lost and the device flag stays unset.
            System.out.println("SSLHandshakeException: " + hse.toString());
        }
        catch (Exception e)
        {
            // Any other failure, including JSON or I/O errors, is printed and swallowed, so
            // callers never learn whether the ping arrived.
            System.out.println("Exception with request:");
            e.printStackTrace();
        }

        // Void tasks must return null; there is no onPostExecute step.
        return null;
    }
}
