package evdator.mv.displays;

import melvotra.scene3d.nativebuffered.IDisplayable;

/**
 * One display unit whose visibility and selection are set from outside.
 */
public interface IMerlinDisplay {
	public void setVisible(boolean v);

	public void setSelected(boolean s);
	
	public void update();

	/**
	 * Guaranteed to produce only {@link IDisplayable} objects.
	 */
	public IDisplayable[] getDisplayObjs();
}
