/*
 * Hosts the two-page reader/writer screen, keeping a ViewPager and the action-bar tabs in step,
 * and uses the current page to decide what happens when NFC reader mode delivers a tag. On its
 * first creation in a process it reads package info once into static fields: the version, whether
 * the signing certificate is the Android debug one, and a persisted random ID. That debug flag
 * decides whether a bundled BKS trust store becomes the default for HttpsURLConnection. The button
 * handlers decode canned or composed Base64 NDEF messages and open DetailsActivity to show them or
 * ScanActivity to write them, and each user action is reported through Ping.
 */
package com.pribenix.android.securenfc;

import android.app.ActionBar;
import android.app.ActionBar.Tab;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcAdapter.ReaderCallback;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.widget.Toast;

import com.pribenix.android.securenfc.PagerAdapter.Page;
import com.pribenix.android.securenfc.Ping.PingCategory;
import com.pribenix.android.securenfc.reader.DetailsActivity;
import com.pribenix.android.securenfc.writer.ScanActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class MainActivity extends FragmentActivity implements ActionBar.TabListener, ReaderCallback {
	/**
	 * Opened by openWebsite with a VIEW intent and also passed to Ping along with the current
	 * page's category.
	 */
	private static final String PRIBENIX_NFC_URL = "https://nfc.vendor.example";
	
    /**
     * These statics are filled by getAppInfo once per process, guarded by hasAppInfo, and shared
     * by every instance; debugVersion stays false if reading the package info fails.
     */
    private static boolean debugVersion;
    private static String uniqueID;
    private static String versionName;
    private static int versionCode;
    private static boolean hasAppInfo;
    private static final String KEY_USERID = "userid";

    /**
     * Passed to enableReaderMode in onResume so that tags of each listed technology are delivered
     * to onTagDiscovered.
     */
    private static final int READER_MODE_FLAGS = NfcAdapter.FLAG_READER_NFC_A | 
    											    NfcAdapter.FLAG_READER_NFC_B | 
    											    NfcAdapter.FLAG_READER_NFC_F | 
    											    NfcAdapter.FLAG_READER_NFC_V | 
    											    NfcAdapter.FLAG_READER_NFC_BARCODE;
	
    
    private ViewPager viewPager;
    private NfcAdapter nfcAdapter;
    private PagerAdapter pagerAdapter;
    
    static {
    	// Runs when the class loads, so the provider is registered before onCreate asks KeyStore
    	// for the "BKS" type, which Bouncy Castle supplies.
    	Security.addProvider(new BouncyCastleProvider());
    	System.setProperty("sun.net.http.allowRestrictedHeaders", "true");	
    }
    
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
        // Must run before the trust-store branch because that branch reads debugVersion.
        if (!hasAppInfo) {
        	getAppInfo();
        }
        
        // For release builds, make HTTPS connections trust the CA certificates in the bundled trust store
        if (!debugVersion) {
        	// Any failure here, such as an unknown store type, a wrong password or an unreadable
        	// resource, is caught and printed, and the default trust settings stay in place.
        	try {
        		Resources res = getResources();
        		
        		InputStream is = null;
        		KeyStore trustStore;
        		try {
        			trustStore = KeyStore.getInstance("BKS");
		            is = res.openRawResource(R.raw.truststore);
        		    trustStore.load(is, "TRUSTSTORE_PASSWORD".toCharArray());
        		    
        		} finally {
        		    // The finally block closes the raw resource stream even when load throws.
        		    if (is != null) {
        		        is.close();
        		    }
        		}
        		
        		String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        		TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        		tmf.init(trustStore);
        		
        		SSLContext context = SSLContext.getInstance("TLS");
        		context.init(null, tmf.getTrustManagers(), null);
        		
        		// This is process-wide: every HttpsURLConnection created afterwards without its
        		// own factory trusts only the certificates in the bundled store.
        		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        		
        		System.out.println("Trust Store Initialized");
        		
        	} catch (Exception e) {
        		System.out.println("Unable to setup trust store");
        	}
        }

        setContentView(R.layout.activity_main);
        
        pagerAdapter = new PagerAdapter(getSupportFragmentManager());
        
        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.action_bar);
        actionBar.setHomeButtonEnabled(false);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        viewPager = (ViewPager) findViewById(R.id.activity_main);
        viewPager.setAdapter(pagerAdapter);
        // Swiping selects the matching tab, which fires onTabSelected, so swipes and tab taps both
        // send the same view ping.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });
		
        // One tab is added per adapter page, in page order, so a tab's position always equals its
        // pager position.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
        	actionBar.addTab(actionBar.newTab()
        			.setText(pagerAdapter.getPageTitle(i))
        			.setTabListener(this));
        }
        
        // Setup NFC
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // getDefaultAdapter returns null on devices without NFC, so both reader-mode calls are
        // skipped there.
        if (nfcAdapter != null) {
        	// Reader mode is held only while the activity is in the foreground; onResume turns it
        	// back on.
        	nfcAdapter.disableReaderMode(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
    	// Use reader mode so that discovered tags are delivered to this activity.
        
        if (nfcAdapter != null) {
        	nfcAdapter.enableReaderMode(this, this, READER_MODE_FLAGS, null);
        }
    }

	@Override
	public void onBackPressed() {
		// super runs first, and the ping is still sent even when that call finishes the activity.
		super.onBackPressed();
		
		String screen = "READER_HOME";
		PingCategory category = PingCategory.READER;
		// The screen name and category follow the current page; any page other than WRITER counts
		// as READER.
		if (pagerAdapter.getPage(viewPager.getCurrentItem()) == Page.WRITER) {
			screen = "WRITER_HOME";
			category = PingCategory.WRITER;
		}
		Ping.backButtonPressed(category, screen);
	}
    
	@Override
	public void onTabSelected(Tab tab, FragmentTransaction ft) {
		// This is also reached when a swipe changes the tab, in which case the pager is already at
		// this position.
		viewPager.setCurrentItem(tab.getPosition());
		
		String screen = "READER_HOME";
		PingCategory category = PingCategory.READER;
		
		if (pagerAdapter.getPage(viewPager.getCurrentItem()) == Page.WRITER) {
			screen = "WRITER_HOME";
			category = PingCategory.WRITER;
		}
		
		Ping.view(category, screen);
	}

	
	@Override
	public void onTabUnselected(Tab tab, FragmentTransaction ft) {
		// do nothing
	}
	@Override
	public void onTabReselected(Tab tab, FragmentTransaction ft) {
		// do nothing
	}
	
	
    @Override
    public void onTagDiscovered(Tag tag) {
    	// NfcAdapter calls this on a thread other than the UI thread, which is why the toast below
    	// is posted with runOnUiThread.
    	Page currentPage = pagerAdapter.getPage(viewPager.getCurrentItem());
    	
    	// On the reader page the raw Tag goes to DetailsActivity under EXTRA_TAG. On the writer
    	// page the tag is not used, because writing starts from the Write button, which opens
    	// ScanActivity. A null page matches neither branch.
    	if (currentPage == Page.READER) {
    	    Intent intent = new Intent(this, DetailsActivity.class);
    	    intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
    	    startActivity(intent);
    	}
    	else if (currentPage == Page.WRITER) {
    		final Activity activity = this;
    		runOnUiThread(new Runnable() {

    			@Override
    			public void run() {
    				Toast.makeText(activity, "Please press the Write button first and then scan your tag.", Toast.LENGTH_LONG).show();
    			}
    		});
    	}
    }
 
    public NfcAdapter getNfcAdapter() {
    	return nfcAdapter;
    }
    
   
    /**
     * Shared by the four simulate handlers: the Base64 text is decoded to NDEF bytes and shown in
     * DetailsActivity under EXTRA_NDEF_MESSAGES, as if it had been read from a tag. Bad Base64 or
     * a malformed message is caught and only printed, so nothing opens.
     */
    private void handleCannedTag(String tagData) {
    	try {
    		byte[] decoded = Base64.decode(tagData, Base64.DEFAULT);
    		
			NdefMessage msg = new NdefMessage(decoded);
			Intent intent = new Intent(this, DetailsActivity.class);
			
			intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, msg);
			startActivity(intent);
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Each simulate and write handler first opens the canned message, then pings with the matching
     * button label taken from string resources.
     */
    public void simulateSignedTextRecordValid(View view) {
    	handleCannedTag(CannedTagData.SIGNED_256_TEXT_RECORD_VALID);
    	Ping.buttonPressed(PingCategory.READER, getResources().getString(R.string.global_text_signed_text_valid));
    }

    
    public void simulateSignedTextRecordInvalid(View view) {
    	handleCannedTag(CannedTagData.SIGNED_256_TEXT_RECORD_INVALID_SIGNATURE);
    	Ping.buttonPressed(PingCategory.READER, getResources().getString(R.string.global_text_signed_text_invalid));
    }

    
    public void simulateSignedURIRecordValid(View view) {
    	handleCannedTag(CannedTagData.SIGNED_256_URI_RECORD_VALID);
    	Ping.buttonPressed(PingCategory.READER, getResources().getString(R.string.global_text_signed_uri_valid));
    }

    
    public void simulateSignedURIRecordInvalid(View view) {
    	handleCannedTag(CannedTagData.SIGNED_256_URI_RECORD_INVALID_SIGNATURE);
    	Ping.buttonPressed(PingCategory.READER, getResources().getString(R.string.global_text_signed_uri_invalid));
    }
    
    
    /**
     * Decodes the same way as handleCannedTag but opens ScanActivity with the message to write.
     * Only FormatException is caught and shown as a toast; decoding runs outside the try, so
     * invalid Base64 throws IllegalArgumentException to the caller.
     */
    public void writeTag(String tagData) {
    	byte[] decoded = Base64.decode(tagData, Base64.DEFAULT);
    	
		try {
			NdefMessage message = new NdefMessage(decoded);
			Intent intent = new Intent(this, ScanActivity.class);

			intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, message);
			startActivity(intent);
			
		} catch (FormatException e) {
			Toast.makeText(this, "Failed to create NDEF message : " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
    }

    
    public void writeSignedTextRecordValid(View view) {
    	writeTag(CannedTagData.SIGNED_256_TEXT_RECORD_VALID);
    	Ping.buttonPressed(PingCategory.WRITER, getResources().getString(R.string.global_text_signed_text_valid));
    }

    
    public void writeSignedTextRecordInvalid(View view) {
    	writeTag(CannedTagData.SIGNED_256_TEXT_RECORD_INVALID_SIGNATURE);
    	Ping.buttonPressed(PingCategory.WRITER, getResources().getString(R.string.global_text_signed_text_invalid));
    }

    
    public void writeSignedURIRecordValid(View view) {
    	writeTag(CannedTagData.SIGNED_256_URI_RECORD_VALID);
    	Ping.buttonPressed(PingCategory.WRITER, getResources().getString(R.string.global_text_signed_uri_valid));
    }

    
    public void writeSignedURIRecordInvalid(View view) {
    	writeTag(CannedTagData.SIGNED_256_URI_RECORD_INVALID_SIGNATURE);
    	Ping.buttonPressed(PingCategory.WRITER, getResources().getString(R.string.global_text_signed_uri_invalid));
    }
    

    public void sign(View view) {
    	// Delegates signing to the writer fragment held by the adapter, which after a restore is
    	// the instance that instantiateItem found.
    	pagerAdapter.getWriterFragment().sign();
    	Ping.buttonPressed(PingCategory.WRITER, getResources().getString(R.string.writer_button_sign));
    }
    
    
    public void write(View view) {
    	// The writer fragment supplies its current data as Base64 NDEF bytes, which writeTag
    	// decodes and hands to ScanActivity.
    	String toWrite = pagerAdapter.getWriterFragment().getDataToWrite();
    	writeTag(toWrite);
    	Ping.buttonPressed(PingCategory.WRITER, getResources().getString(R.string.writer_button_write));
    }

    public void openWebsite(View view) {
    	// startActivity throws ActivityNotFoundException if no installed app handles the VIEW
    	// intent, and in that case the ping below is not sent.
    	Uri webpage = Uri.parse(PRIBENIX_NFC_URL);
    	Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
    	startActivity(intent);

    	PingCategory category = PingCategory.READER;
		if (pagerAdapter.getPage(viewPager.getCurrentItem()) == Page.WRITER) {
			category = PingCategory.WRITER;
		}
		
		Ping.openWebsite(category, PRIBENIX_NFC_URL);

    }
    
    
    /**
     * Returns null until getAppInfo has run in this process.
     */
    public static String getUniqueID() {
    	return uniqueID;
    }

    public static int getVersionCode() {
    	return versionCode;
    }

    public static String getVersionName() {
    	return versionName;
    }

    private void getAppInfo() {
        
    	try {
    		// The GET_SIGNATURES flag fills packageInfo.signatures, which is read below.
    		PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);

    		versionName = packageInfo.versionName;
    		versionCode = packageInfo.versionCode;
    		
    		// check if debug or release build by comparing signature to debug signature
    		final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    		Signature signatures[] = packageInfo.signatures;
    		CertificateFactory cf = CertificateFactory.getInstance("X.509");
    		// The loop stops at the first certificate whose subject equals the debug DN; if none
    		// matches, debugVersion ends false.
    		for (int i = 0; i < signatures.length;i++)
    		{
    		    ByteArrayInputStream presentSignature = new ByteArrayInputStream(signatures[i].toByteArray());
    		    Certificate signature = cf.generateCertificate(presentSignature);
    		    debugVersion = ((X509Certificate) signature).getSubjectX500Principal().equals(DEBUG_DN);
    		    if (debugVersion) break;
    		}   		

    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    	// getPreferences is private to this activity, so the ID persists across launches until the
    	// app data is cleared.
    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	uniqueID = prefs.getString(KEY_USERID, null);
    	if (uniqueID == null) {
    		// generate an ID for this device
    		uniqueID = "";

    		if (debugVersion) {
    			uniqueID = "DEBUG"; 
    		}
    		SecureRandom random = new SecureRandom();
    		// BigInteger(130, random) is uniform from 0 to 2^130 − 1, and base 32 holds 5 bits per
    		// digit, so the result has at most 26 characters, fewer when leading digits are zero.
    		// A debug build gets "DEBUG" in front.
    		uniqueID += new BigInteger(130, random).toString(32);
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putString(KEY_USERID, uniqueID);
    		// commit writes synchronously, so the ID is stored before Ping receives it.
    		editor.commit();
    	}

    	// This is set even when reading the package info failed, so later onCreate calls in the
    	// same process do not retry.
    	hasAppInfo = true;

    	// Reached once per process, each time with the stored or newly generated ID.
    	Ping.appInitialized(uniqueID);
    }
    


}
