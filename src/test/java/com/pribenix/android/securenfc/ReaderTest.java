/*
 * Drives the reader side of the app through the canned-data buttons, scanned stub tags, empty or
 * non-NDEF tags, and a tag scanned on the writer page. It also covers the reader page's list of
 * cards and its read-more link. Each case first waits, through await, for the background
 * verification to finish. It then checks the header's color and label, the flattened text of the
 * details screen, started intents, and the events that reached the stub server.
 */
package com.pribenix.android.securenfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NdefMessage;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribenix.android.securenfc.reader.CardView;
import com.pribenix.android.securenfc.reader.DetailsActivity;
import com.pribenix.android.securenfc.reader.ReaderFragment;
import com.pribenix.stubs.StubTag;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ReaderTest extends AppHarness {

	static final String URI = "http://www.trustpointinnovation.com";

	static byte[] canned(String base64) {
		return Base64.decode(base64, Base64.DEFAULT);
	}

	/** Waits for the details to be verified and shown, and returns all the text under tag_details. */
	static String details(final DetailsActivity details) throws Exception {
		// details_progress is set to GONE once verification is done; reading tag_details earlier
		// would see the unverified content.
		await(() -> details.findViewById(R.id.details_progress).getVisibility() == View.GONE);
		return text(details.findViewById(R.id.tag_details));
	}

	/**
	 * Flattens depth-first, with each TextView ending in a newline, so a label and its value can
	 * be matched as "Label\nValue\n", as in "Signature type\nECDSA_P256\n".
	 */
	static String text(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + "\n";
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				text.append(text(((ViewGroup) view).getChildAt(i)));
		return text.toString();
	}

	static void assertHeader(Activity details, int color, int label) {
		// The header background is cast to ColorDrawable, so this fails with a ClassCastException
		// if the header is drawn some other way.
		assertEquals(details.getResources().getColor(color),
				((ColorDrawable) details.findViewById(R.id.header_container).getBackground()).getColor());
		assertEquals(details.getString(label), ((TextView) details.findViewById(R.id.header_text)).getText());
	}

	@Test
	public void simulateButtonsShowCannedTagsFailingVerification() throws Exception {
		MainActivity main = startMain();
		int[] buttons = { R.string.global_text_signed_text_valid, R.string.global_text_signed_text_invalid,
				R.string.global_text_signed_uri_valid, R.string.global_text_signed_uri_invalid };
		String[] payloads = { "Hello World!", "Hello World!", URI, URI };
		// Even the "valid" canned tags fail. Their signature check passes, but a certificate's
		// validity check fails next, giving EXPIRED. The invalid ones stop earlier, at
		// INVALID_SIGNATURE.
		String[] results = { "Result: EXPIRED", "Result: INVALID_SIGNATURE", "Result: EXPIRED", "Result: INVALID_SIGNATURE" };
		for (int i = 0; i < 4; i++) {
			click(main.findViewById(R.id.fragment_reader), buttons[i]);
			DetailsActivity details = next(main, DetailsActivity.class);
			String shown = details(details);
			assertHeader(details, R.color.verify_signature_failure, R.string.reader_text_verification_failed);
			// The trailing newline makes the payload match a whole TextView, not part of a longer
			// text.
			assertTrue(shown, shown.contains(payloads[i] + "\n"));
			assertTrue(shown, shown.contains("Signature type\nECDSA_P256\nHash algorithm\nSHA_256\nSignature\n"));
			assertTrue(shown, shown.contains(results[i]));
			assertTrue(shown, shown.contains("NDEF Message {"));
			// The button-press event carries the button's label as its value.
			awaitPing("BUTTON_PRESS", main.getString(buttons[i]));
		}
		awaitPing("READ", "CANNED_DATA");
	}

	@Test
	public void scannedTagShowsMessageAndHardwareAndNextScanReplacesIt() throws Exception {
		MainActivity main = startMain();
		StubTag tag = StubTag.withMessage(canned(CannedTagData.SIGNED_256_TEXT_RECORD_VALID));
		scan(tag.tag);
		DetailsActivity details = next(main, DetailsActivity.class);
		String shown = details(details);
		assertTrue(shown, shown.contains("Hello World!\n"));
		// The hardware section lists the tag ID in Base64, then the NDEF type, size, writability
		// and technologies, each as a label line followed by a value line.
		assertTrue(shown, shown.contains("ID\n" + org.bouncycastle.util.encoders.Base64.toBase64String(tag.tag.getId())
				+ "\nType\norg.nfcforum.ndef.type2\nMaximum size\n868\nWritable\nYes\nCan be made read-only\nYes\n"
				+ "Technologies\nandroid.nfc.tech.NfcA\nandroid.nfc.tech.Ndef\n"));
		assertHeader(details, R.color.verify_signature_failure, R.string.reader_text_verification_failed);
		awaitPing("READ", "SENSOR");

		// No next() is called here: the second scan updates the already open DetailsActivity, so
		// its old text must be gone.
		scan(StubTag.withMessage(canned(CannedTagData.SIGNED_256_URI_RECORD_VALID)).tag);
		shown = details(details);
		assertTrue(shown, shown.contains(URI + "\n"));
		assertFalse(shown, shown.contains("Hello World!"));
	}

	@Test
	public void emptyOrNonNdefTagIsAnUnsupportedFormat() throws Exception {
		StubTag[] tags = { StubTag.empty(), StubTag.notNdef() };
		for (int i = 0; i < tags.length; i++) {
			// A fresh main activity is started for each tag, so next() reads the activity started
			// by that tag's scan alone.
			MainActivity main = startMain();
			scan(tags[i].tag);
			DetailsActivity details = next(main, DetailsActivity.class);
			String shown = details(details);
			assertHeader(details, R.color.not_signed, R.string.reader_text_unsupported_message_format);
			assertTrue(shown, shown.startsWith("Hardware details\nID\n"));
			assertTrue(shown, shown.contains("Technologies\nandroid.nfc.tech.NfcA\n"));
			// Only the empty tag (i == 0) reports the NDEF Type line; the non-NDEF tag shows only
			// its technologies.
			assertEquals(shown, i == 0, shown.contains("\nType\norg.nfcforum.ndef.type2\n"));
		}
	}

	@Test
	public void tagOnWriterPageAsksToPressWriteFirst() throws Exception {
		MainActivity main = startMain();
		// Index 1 is the writer tab; a scan there only shows a toast and starts no activity.
		main.getActionBar().setSelectedNavigationItem(1);
		scan(StubTag.empty().tag);
		assertEquals("Please press the Write button first and then scan your tag.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void readerPageCardsShowStatusAndOpenUri() throws Exception {
		MainActivity main = startMain();
		// The name "android:switcher:<pager id>:0" is the tag that FragmentPagerAdapter gives to
		// page 0, which is the reader page.
		ReaderFragment reader = (ReaderFragment) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.activity_main + ":0");
		reader.handleNdefMessage(new NdefMessage(canned(CannedTagData.SIGNED_256_URI_RECORD_VALID)));
		// This tag is handled after the URI message, yet the test expects its card at index 0, so
		// the newest card comes first.
		reader.handleTag(StubTag.withMessage(canned(CannedTagData.SIGNED_256_TEXT_RECORD_VALID)).tag);
		final ViewGroup list = (ViewGroup) main.findViewById(R.id.tag_list);
		await(() -> list.getChildAt(0).findViewById(R.id.progress).getVisibility() == View.GONE
				&& list.getChildAt(1).findViewById(R.id.progress).getVisibility() == View.GONE);

		CardView tagCard = (CardView) list.getChildAt(0);
		assertEquals("Hello World!", ((TextView) tagCard.findViewById(R.id.primaryLabel)).getText());
		assertEquals(main.getString(R.string.reader_text_verification_failed),
				((TextView) tagCard.findViewById(R.id.verificationLabel)).getText());
		assertEquals(main.getResources().getColor(R.color.verify_signature_failure),
				((ColorDrawable) tagCard.findViewById(R.id.cardTop).getBackground()).getColor());
		assertEquals(R.drawable.ic_invalid,
				shadowOf(((ImageView) tagCard.findViewById(R.id.statusIcon)).getDrawable()).getCreatedFromResId());

		// Clicking the URI card's primary label is expected to start an ACTION_VIEW intent with
		// that URI.
		list.getChildAt(1).findViewById(R.id.primaryLabel).performClick();
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(URI, browser.getDataString());
	}

	@Test
	public void readMoreOpensTheWebsite() throws Exception {
		MainActivity main = startMain();
		// Read-more sends an OPEN_WEBSITE event as well as starting a view intent.
		click(main.findViewById(R.id.fragment_reader), R.string.main_text_read_more);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://nfc.vendor.example", intent.getDataString());
		awaitPing("OPEN_WEBSITE", "nfc.vendor.example");
	}
}
