package melvotra.scene3d.tools.popupmenu;

import javax.swing.JPopupMenu;

import melvotra.scene3d.tools.IAdvancedTool;

/** Adds a section to an advanced tool's popup menu. */
@FunctionalInterface
public interface IPopupMenuBuilder
{
	void build(IAdvancedTool tool, JPopupMenu menu);
}
