package melvotra.scene3d.geom;

import java.io.Serializable;
import java.util.Objects;

import melvotra.image.IImage;

/**
 * An image mapped onto faces through a UV set. The renderer stand-in does not draw textures: a textured face
 * shows in its diffuse color.
 */
public final class Texture implements Serializable
{
	private static final long serialVersionUID = 1L;
	public final IImage image;
	public final String uvSet;

	private Texture(IImage image, String uvSet)
	{
		this.image = image;
		this.uvSet = uvSet;
	}

	/** @return the image repeated over the faces by the coordinates of the given UV set */
	public static Texture repeated(IImage image, String uvSet)
	{
		return new Texture(image, uvSet);
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof Texture t && t.image == image && Objects.equals(t.uvSet, uvSet);
	}

	@Override
	public int hashCode()
	{
		return System.identityHashCode(image) * 31 + Objects.hashCode(uvSet);
	}
}
