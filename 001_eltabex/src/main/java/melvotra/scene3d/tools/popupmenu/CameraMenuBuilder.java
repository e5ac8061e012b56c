package melvotra.scene3d.tools.popupmenu;

import javax.swing.JPopupMenu;

import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.tools.IAdvancedTool;

/** Builds the section of one of two builders, by whether the tool's view is orthographic. */
public class CameraMenuBuilder implements IPopupMenuBuilder
{
	private final IPopupMenuBuilder d_ortho;
	private final IPopupMenuBuilder d_persp;

	/** @param ortho the builder in orthographic views, null for none; persp the builder in perspective ones */
	public CameraMenuBuilder(IPopupMenuBuilder ortho, IPopupMenuBuilder persp)
	{
		d_ortho = ortho;
		d_persp = persp;
	}

	@Override
	public void build(IAdvancedTool tool, JPopupMenu menu)
	{
		IPopupMenuBuilder b = tool.getView().getCamera() instanceof OrthoCamera ? d_ortho : d_persp;
		if (b != null)
			b.build(tool, menu);
	}
}
