/*
 * Keeps a most-recently-used list of model paths and mirrors it into a Recent Files menu. It
 * observes the model's events: an added RecentFilesEntry moves its path to the front, a removed
 * one drops it, and each change rebuilds the menu. init reads the list from properties keys MRU.1
 * to MRU.10, and store writes the first ten entries back under the same keys. Each menu item
 * reopens its file and posts a removal if the open fails.
 */
package evdator.actions;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.JMenu;

import melvotra.io.FilenameManager;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.data.RecentFilesEntry;
import evdator.data.EvdatorData;

public class RecentFilesAction implements IEventObserver {
	private static final int SZ_LIST = 10; //>=1
	private static final String PREFIX = "MRU.";
	
	private final EvdatorData d_md;
	
	private final JMenu d_topMenu = new JMenu(Intl.intl("Recent Files"));
	
	private final List<String> d_fileList = new Vector<String>(SZ_LIST);
	
	public RecentFilesAction( EvdatorData md ) {
		d_md = md;
		d_md.getEvents().addObserver(this);
	}

	@Override
	public void update(Events events) {
    	Set<EventChannel<? extends RecentFilesEntry>> channels =
    			events.getAffectedChannels(RecentFilesEntry.class);
    	for( EventChannel<? extends RecentFilesEntry> channel : channels ) {
    		Set<? extends RecentFilesEntry> added = channel.getAddedObjs();
    		for( RecentFilesEntry e : added ) {
        		handleAdd(e);    			
    		}
    		Set<? extends RecentFilesEntry> rem = channel.getRemovedObjs();
    		for( RecentFilesEntry e : rem ) {
        		handleRem(e);    			
    		}
    		
    	}
    }
    
    private void handleAdd(RecentFilesEntry e) {
    	String fn = e.fn;
    	assert fn != null;    	
    	// Removing before inserting at index 0 keeps each path listed once and moves a reopened
    	// file to the top.
    	d_fileList.remove(fn);
    	d_fileList.add(0, fn);
    	
    	updateMenu(d_topMenu, d_fileList);
    }

    private void handleRem(RecentFilesEntry e) {
    	String fn = e.fn;
    	assert fn != null;    	
    	d_fileList.remove(fn);
    	updateMenu(d_topMenu, d_fileList);
    }
    
    /**
     * Missing keys are skipped, so gaps in the stored numbering close up in the list.
     */
    public void init(Properties p) {
    	for( int i=1; i<=SZ_LIST; i++ ) {
    		String key = PREFIX + i;
    		if( p.containsKey(key) ) {
    			String fn = p.getProperty(key);
    			d_fileList.add(fn);
    		}
    	}
    	
    	updateMenu(d_topMenu, d_fileList);
    }
    
    private static void updateMenu(JMenu topMenu, List<String> fileList) {
    	topMenu.removeAll();
		for( String fn : fileList ) {
			UIHook hook =
			new UIHook(new MRUEntry(fn),
					getMRUString(fn),
					8);
			topMenu.add(hook);
		}
		// An empty list disables the menu instead of showing it with no items.
		topMenu.setEnabled(!fileList.isEmpty());
    }
    
    /**
     * Keys past the list's size are removed, so entries left from a longer earlier list do not
     * survive.
     */
    public void store(Properties p) {
    	for( int ix=1; ix<=SZ_LIST; ix++ ) {
    		String key = PREFIX + ix;
    		if( d_fileList.size() >= ix ) {
        		String fn = d_fileList.get(ix-1);
        		p.setProperty(key, fn);
    		} else {
    			p.remove(key);
    		}
    	}
    }
    
    public JMenu getMenu() { return d_topMenu; }
	
	/**
	 * Shortens long backslash paths, keeping the root and the last two parts. For
	 * C:\projects\alpha\beta\model.vnts (33 chars), ix1 is 2 and ix2 ends at 17, giving
	 * C:\...\beta\model.vnts. A leading double backslash keeps the next segment as part of the
	 * root. Paths under 25 chars, or with only two backslashes, are returned unchanged.
	 */
	private static String getMRUString(String fn) {
		int ix1 = fn.indexOf('\\');
		if( ix1 == -1 ) return fn;   // no backslash, return as is.
		
		if( fn.charAt(ix1+1) == '\\' ) ix1 = fn.indexOf('\\', ix1+2);

		// Find last backslash:
		int ix2 = ix1, ix3 = ix1, ix = ix1;
		
		do {
			ix2 = ix3;
			ix3 = ix;
			ix = fn.indexOf('\\', ix+1);
		} while( ix != -1 );
		
		if( ix1 == ix2 || fn.length() < 25 ) return fn;
		
		StringBuffer sb = new StringBuffer(fn.substring(0, ix1+1) );
		sb.append("...");
		sb.append(fn.substring(ix2));
		return sb.toString();
	}
	
	private static class MRUEntry extends AMerlinOp {
		private final String d_fn;
		
		public MRUEntry(String fn) { d_fn = fn; }

		@Override
		public void run(EvdatorApp app, EvdatorData md) {
			assert FilenameManager.getExtension(d_fn).equalsIgnoreCase("vnts");
			
			// Cancelling the save prompt opens nothing and leaves the list as it is.
			if( !app.promptSaveIfModified() ) return;

			if( Open.open(app, md, d_fn) ) {
				MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, d_fn);
			} else {
				// A failed open posts a removal, which comes back through update and drops this
				// path from the list and the menu.
				md.getEvents().removed(new RecentFilesEntry(d_fn));
			}
		}
	}
}
