package melvotra.scene3d.geom;

/** A surface appearance given to faces. */
public interface IMaterial
{
	IMatAttrs getAttributes();
}
