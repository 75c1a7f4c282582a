/*
 * Starts the main activity through the shared harness and checks what a user first sees: the
 * action bar title, the two tabs, both pages with their labels and the writer's controls. It then
 * checks that the tab bar and the pager stay in step in both directions. The stub server is
 * expected to receive the startup and view events.
 */
package com.pribenix.android.securenfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.ActionBar;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppHarness {

	@Test
	public void startShowsTitleTabsAndBothPagesAndPings() throws Exception {
		MainActivity activity = startMain();
		ActionBar bar = activity.getActionBar();
		assertEquals(activity.getString(R.string.global_app_name),
				((TextView) bar.getCustomView().findViewById(R.id.action_bar_title)).getText());
		assertEquals(2, bar.getTabCount());
		assertEquals("Reader", bar.getTabAt(0).getText());
		assertEquals("Writer", bar.getTabAt(1).getText());

		View reader = activity.findViewById(R.id.fragment_reader);
		View writer = activity.findViewById(R.id.fragment_writer);
		// find matches the exact visible text, so each label must appear verbatim somewhere under
		// both pages.
		for (int label : new int[] { R.string.global_text_signed_text_valid, R.string.global_text_signed_text_invalid,
				R.string.global_text_signed_uri_valid, R.string.global_text_signed_uri_invalid,
				R.string.main_text_read_more }) {
			assertNotNull(find(reader, activity.getString(label)));
			assertNotNull(find(writer, activity.getString(label)));
		}
		for (int id : new int[] { R.id.toBeSigned, R.id.signButton, R.id.signedData, R.id.writeButton })
			assertNotNull(writer.findViewById(id));

		// Pings come from other threads, so awaitPing polls the stub server's list for up to 20
		// seconds instead of checking it once.
		awaitPing("INITIALIZED", "\"category\":\"APP\"");
		awaitPing("VIEW", "READER_HOME");
	}

	@Test
	public void tabAndPageKeptTogether() throws Exception {
		MainActivity activity = startMain();
		ActionBar bar = activity.getActionBar();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.activity_main);

		bar.setSelectedNavigationItem(1);
		assertEquals(1, pager.getCurrentItem());
		awaitPing("VIEW", "WRITER_HOME");

		// Moving the pager must select the matching tab, the reverse of the check above.
		pager.setCurrentItem(0);
		assertEquals(0, bar.getSelectedNavigationIndex());
	}
}
