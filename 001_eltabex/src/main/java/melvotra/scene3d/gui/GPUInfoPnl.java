package melvotra.scene3d.gui;

import java.util.function.Supplier;

import melvotra.gui.CopyableLabel;
import melvotra.gui.GridBagHelper;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.scene3d.nativebuffered.IRenderSurface;

/** Shows what the render surface tells about the graphics device. */
public class GPUInfoPnl extends guiPanel
{
	private static final long serialVersionUID = 1L;

	/** @param showVersion whether to show the version too */
	public GPUInfoPnl(Supplier<IRenderSurface.OpenGLInfo> info, boolean showVersion)
	{
		IRenderSurface.OpenGLInfo gl = info.get();
		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(new guiLabel(melvotra.Intl.intl("Vendor:")), new CopyableLabel(gl.vendor));
		gb.addRow(new guiLabel(melvotra.Intl.intl("Renderer:")), new CopyableLabel(gl.renderer));
		if (showVersion)
			gb.addRow(new guiLabel(melvotra.Intl.intl("Version:")), new CopyableLabel(gl.version));
		gb.finalizeRows();
	}
}
