package melvotra.scene3d.manip;

/** Hears of handle manipulations. */
public interface IManipListener
{
	void manipChanged(ManipEvent evt);
}
