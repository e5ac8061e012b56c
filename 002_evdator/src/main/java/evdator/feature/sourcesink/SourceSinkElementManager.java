/*
 * Adapts a SourceSinkElementRoot to ManagerDlg's list interface: both the size and the listed
 * elements come from flattening the root to its SourceSinkElement entries, and each element is
 * described by its name alone.
 */
package evdator.feature.sourcesink;

import java.util.ArrayList;
import java.util.Collection;

import evdator.data.EvdatorData;
import evdator.gui.ManagerDlg;

public class SourceSinkElementManager implements ManagerDlg.IManager<SourceSinkElement> {
	
	private final SourceSinkElementRoot d_objs;
	
	public SourceSinkElementManager(EvdatorData md, SourceSinkElementRoot objs) {
		
		d_objs = objs;
	}
	
	@Override
	public int size() {
		
		return d_objs.flatten(SourceSinkElement.class).size();
	}

	@Override
	public String describe(SourceSinkElement obj) {
		
		return obj.getName();
	}

	@Override
	public Collection<SourceSinkElement> getSorted() {
		
		return new ArrayList<>(d_objs.flatten(SourceSinkElement.class));
	}
	
	SourceSinkElementRoot getRoot() {
		return d_objs;
	}
}
