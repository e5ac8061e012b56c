package melvotra.scene3d.tools;

/** Hears the user toggle an advanced tool's mode (Tab key). */
public interface IToggleListener
{
	void toolToggled(IAdvancedTool tool);
}
