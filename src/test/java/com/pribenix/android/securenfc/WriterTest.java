/*
 * Drives the writer page of MainActivity through the test harness it extends: clicking buttons,
 * scanning stub tags on the scan screen, and checking what the tags received and which toast,
 * alert or field text appeared. Each test starts its own MainActivity, and several also check the
 * pings recorded by the stub server. One test stops the stub server and starts it again to check
 * how a failed signing request is shown.
 */
package com.pribenix.android.securenfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.pribenix.android.securenfc.reader.DetailsActivity;
import com.pribenix.android.securenfc.writer.ScanActivity;
import com.pribenix.stubs.StubServer;
import com.pribenix.stubs.StubTag;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class WriterTest extends AppHarness {

	/**
	 * Selects navigation item 1, the writer page, and returns the writer fragment's view from the
	 * activity. It is called again before every click, so each loop round looks the page up after
	 * the last scan.
	 */
	static View writerPage(MainActivity main) {
		main.getActionBar().setSelectedNavigationItem(1);
		return main.findViewById(R.id.fragment_writer);
	}

	@Test
	public void writeButtonsWriteCannedMessagesToATag() throws Exception {
		MainActivity main = startMain();
		// buttons and messages pair up by index: the button at index i must write messages[i], so
		// index 1, the invalid signed text button, must write the canned text record with the
		// invalid signature.
		int[] buttons = { R.string.global_text_signed_text_valid, R.string.global_text_signed_text_invalid,
				R.string.global_text_signed_uri_valid, R.string.global_text_signed_uri_invalid };
		String[] messages = { CannedTagData.SIGNED_256_TEXT_RECORD_VALID, CannedTagData.SIGNED_256_TEXT_RECORD_INVALID_SIGNATURE,
				CannedTagData.SIGNED_256_URI_RECORD_VALID, CannedTagData.SIGNED_256_URI_RECORD_INVALID_SIGNATURE };
		for (int i = 0; i < 4; i++) {
			click(writerPage(main), buttons[i]);
			next(main, ScanActivity.class);
			// Each round scans a new empty tag, so tag.written holds only that round's write.
			StubTag tag = StubTag.empty();
			scan(tag.tag);
			assertArrayEquals(ReaderTest.canned(messages[i]), tag.written);
			assertEquals(main.getString(R.string.writer_text_info_tag_write_success), ShadowToast.getTextOfLatestToast());
		}
		// After all four writes, waits for an analytics ping of a WRITE event carrying the tag
		// technology name.
		awaitPing("WRITE", "org.nfcforum.ndef.type2");
	}

	@Test
	public void eachTagErrorGivesItsAlert() throws Exception {
		MainActivity main = startMain();
		// tags and errors pair up by index; for example, index 2 scans a tag that is too small and
		// expects the insufficient-memory alert.
		StubTag[] tags = { StubTag.notNdef(), StubTag.readOnly(null), StubTag.tooSmall(), StubTag.writeFails() };
		int[] errors = { R.string.writer_text_error_tag_not_formatted, R.string.writer_text_error_tag_not_writable,
				R.string.writer_text_error_tag_insufficient_memory, R.string.writer_text_error_tag_writing };
		for (int i = 0; i < 4; i++) {
			click(writerPage(main), R.string.global_text_signed_text_valid);
			next(main, ScanActivity.class);
			scan(tags[i].tag);
			assertEquals(main.getString(errors[i]),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// On every error the tag must have received no bytes at all.
			assertNull(tags[i].written);
		}
	}

	@Test
	public void writeWithNoSignedDataGivesAToast() throws Exception {
		MainActivity main = startMain();
		// With the signed-data field left empty, Write shows a failure toast and starts no scan
		// activity.
		click(writerPage(main), R.string.writer_button_write);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Failed to create NDEF message"));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void signedTextIsWrittenAndReadBackFailingAgainstTheAppRoot() throws Exception {
		MainActivity main = startMain();
		View page = writerPage(main);
		((EditText) page.findViewById(R.id.toBeSigned)).setText("Signed by the stub: Zweite Pr\u00fcfung OK");
		final EditText signed = (EditText) page.findViewById(R.id.signedData);
		click(page, R.string.writer_button_sign);
		// Signing goes to the stub server, so the test waits until the signed-data field fills.
		await(() -> signed.getText().length() > 0);

		click(page, R.string.writer_button_write);
		next(main, ScanActivity.class);
		StubTag tag = StubTag.empty();
		scan(tag.tag);
		assertArrayEquals(ReaderTest.canned(signed.getText().toString()), tag.written);

		// A second MainActivity reads the bytes just written, going through the same scan and
		// details path a real reader would.
		MainActivity reader = startMain();
		scan(StubTag.withMessage(tag.written).tag);
		DetailsActivity details = next(reader, DetailsActivity.class);
		String shown = ReaderTest.details(details);
		assertTrue(shown, shown.contains("Signed by the stub: Zweite Pr\u00fcfung OK\n"));
		// The message is read back and shown, but verification reports UNKNOWN_ROOT and the header
		// shows the failure colour and text.
		assertTrue(shown, shown.contains("Result: UNKNOWN_ROOT"));
		ReaderTest.assertHeader(details, R.color.verify_signature_failure, R.string.reader_text_verification_failed);
	}

	@Test
	public void writeTakesTheShownSignedDataAfterRotation() throws Exception {
		startMain();
		// recreate() rebuilds the activity as a configuration change would; text typed into the
		// recreated page must be what Write takes.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
		View page = writerPage(main);
		((EditText) page.findViewById(R.id.signedData)).setText(CannedTagData.SIGNED_256_URI_RECORD_VALID);
		click(page, R.string.writer_button_write);
		next(main, ScanActivity.class);
	}

	@Test
	public void unreachableSigningServiceShowsTheError() throws Exception {
		MainActivity main = startMain();
		View page = writerPage(main);
		final EditText signed = (EditText) page.findViewById(R.id.signedData);
		// The server is started again in finally so later tests still have it, even when the await
		// times out.
		StubServer.stop();
		try {
			click(page, R.string.writer_button_sign);
			await(() -> signed.getText().length() > 0);
		} finally {
			StubServer.start();
		}
		// The signing error is written into the signed-data field itself, which is why waiting for
		// that field to fill also ends this test.
		assertEquals(main.getString(R.string.writer_text_error_sign_request), signed.getText().toString());
	}

	@Test
	public void analyticsEventsCarryDeviceDetailsUntilOneIsAnswered() throws Exception {
		MainActivity main = startMain();
		awaitPing("VIEW", "READER_HOME");
		// pings.get(0) is the first ping recorded by the stub server, and it must carry a device
		// object.
		assertTrue(StubServer.pings.get(0), StubServer.pings.get(0).contains("\"device\":{"));
		main.onBackPressed();
		String back = awaitPing("BACK_BUTTON_PRESS", "READER_HOME");
		assertTrue(back, back.contains("\"category\":\"READER\"") && back.contains("\"userid\":\"" + MainActivity.getUniqueID()));
		// The back-press ping has the category and user id but no device object.
		assertFalse(back, back.contains("\"device\""));
	}
}
