package melvotra.scene3d.geom;

import java.awt.Color;

/** Attributes of a material. */
public interface IMatAttrs
{
	/** {@link MatAttrs#mergeWith} mask bits */
	int COLORS = 1, TEXTURES = 2, OPACITY = 4, ALL = COLORS | TEXTURES | OPACITY;

	Color getColor(MatChannel channel);

	/** @return the texture of the channel, null if none */
	Texture getTexture(MatChannel channel);

	/** @return opacity, 0 (clear) to 1 (opaque) */
	double getOpacity();

	/** @return alpha 0..255 combining the diffuse color's alpha and the opacity */
	int getAlphaFromDiffuseAndOpacity();

	boolean hasTexture();

	/** @return the UV set the textures map with, null if no texture */
	String getUVSet();

	/** @return the UV sets the textures map with, empty if no texture */
	java.util.Set<String> getUVSets();
}
