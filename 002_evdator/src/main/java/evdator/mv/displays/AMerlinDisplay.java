package evdator.mv.displays;

import melvotra.io.nativexfer.INativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.scene3d.nativebuffered.ISceneObject;

public abstract class AMerlinDisplay extends ISceneObject implements IMerlinDisplay
{
	/**
	 * Index passed to execMethod to name the native call; the two ids must stay distinct.
	 */
	private static final long serialVersionUID = -3395722233530366213L;
	private static final int method_setVisible = 0;
	private static final int method_setSelected = 1;
	private boolean d_visible = true;
	private boolean d_selected = false;

	@Override
	public void writeNativeData(INativeStream writer)
	{
		//sloppy storage for now
		//if we ever add more than a couple flags, we'll significantly increase the size and move to
		//packing these flags into a word
		
		writer.writeBooleans(new boolean[]{isVisible(), isSelected()});
	}
	
	public void setVisible(boolean visible)
	{
		// The field is set and the native call made only when the value changes, so repeated calls
		// with the same value cost nothing.
		if(d_visible!= visible)
		{
			d_visible= visible;
			Native.manager.execMethod(AMerlinDisplay.class, this, method_setVisible, d_visible);
		}
	}
	public boolean isVisible() {return d_visible;}
	public void setSelected(boolean selected)
	{
		if(d_selected!= selected)
		{
			d_selected= selected;
			
			Native.manager.execMethod(AMerlinDisplay.class, this, method_setSelected, d_selected);
		}
	}
	public boolean isSelected() {return d_selected;}
}
