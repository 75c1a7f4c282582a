/*
 * Supplies the two pages of MainActivity's pager, with position 0 the reader fragment and position
 * 1 the writer fragment, and maps each position to a tab title and a Page value. It keeps
 * references to both fragments so MainActivity can call into the writer page. instantiateItem
 * refreshes those references to whichever instances the fragment manager actually attaches.
 */
package com.pribenix.android.securenfc;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.pribenix.android.securenfc.reader.ReaderFragment;
import com.pribenix.android.securenfc.writer.WriterFragment;

public class PagerAdapter extends FragmentPagerAdapter {
	public enum Page {
		READER, WRITER
	}
	
	private ReaderFragment readerFragment;
	private WriterFragment writerFragment;
	
	
	
	public PagerAdapter(FragmentManager fragmentManager) {
		super(fragmentManager);
		
		// The fragments are created once here and the same instances are returned by getItem and
		// the getters. After a restore the fragment manager reuses its saved fragments, and
		// instantiateItem takes those instead.
		readerFragment = new ReaderFragment();
		writerFragment = new WriterFragment();
	}

	@Override
	public Fragment getItem(int i) {
        // Returns null for any position other than 0 or 1; getCount keeps the pager within those
        // two positions.
        Fragment fragment = null;

        switch (i) {
            case 0:
            	fragment = readerFragment;
                break;
            case 1:
            	fragment = writerFragment;
            	break;
        }

        return fragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// super returns the fragment already registered for this position when one exists, and
		// otherwise the one from getItem. Recording it here makes the getters return the fragment
		// that is actually attached.
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		if (fragment instanceof ReaderFragment) {
			readerFragment = (ReaderFragment) fragment;
		} else if (fragment instanceof WriterFragment) {
			writerFragment = (WriterFragment) fragment;
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return 2;
	}
 
	@Override
	public CharSequence getPageTitle(int position) {
        String title = null;

        switch (position) {
            case 0:
                title = "Reader";
                break;
            case 1:
            	title = "Writer";
            	break;
        }
        
        return title;		
	}
	
	public ReaderFragment getReaderFragment() {
		return readerFragment;
	}
	
	public WriterFragment getWriterFragment() {
		return writerFragment;
	}
	
	/**
	 * Positions map the same way as in getItem; any other position gives null, which
	 * MainActivity's comparisons treat as not WRITER.
	 */
	public Page getPage(int position) {
		Page page = null;
		
		switch (position) {
        	case 0:
            	page = Page.READER;
                break;
        	case 1:
            	page = Page.WRITER;
            	break;
		}
		
		return page;
	}
	
	
}
