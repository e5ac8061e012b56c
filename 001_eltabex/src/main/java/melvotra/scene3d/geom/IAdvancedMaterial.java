package melvotra.scene3d.geom;

/** A material with a name to show. */
public interface IAdvancedMaterial extends IMaterial
{
	String getName();
}
