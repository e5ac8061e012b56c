package melvotra.scene3d.geom;

/** Channels of a material's attributes. */
public enum MatChannel
{
	DIFFUSE
}
