/*
 * Holds a material's per-channel colors and textures plus an opacity, and derives alpha, UV sets
 * and modified copies from them. Every copy gets its own maps, so editing a copy leaves the source
 * unchanged.
 */
package melvotra.scene3d.geom;

import java.awt.Color;
import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/** Attributes of a material: colors and textures per channel and an opacity. */
public class MatAttrs implements IMatAttrs, Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;
	private EnumMap<MatChannel, Color> d_colors = new EnumMap<>(MatChannel.class);
	private EnumMap<MatChannel, Texture> d_textures = new EnumMap<>(MatChannel.class);
	/**
	 * Opacity 1 is fully opaque; getAlphaFromDiffuseAndOpacity multiplies it into the diffuse
	 * alpha.
	 */
	private double d_opacity = 1;

	/** White, opaque, untextured. */
	public MatAttrs()
	{
		// A diffuse color is set from the start because the alpha and diffuse-color methods read
		// it without a null check.
		d_colors.put(MatChannel.DIFFUSE, Color.WHITE);
	}

	@Override
	public Color getColor(MatChannel channel)
	{
		return d_colors.get(channel);
	}

	public void setColor(MatChannel channel, Color c)
	{
		d_colors.put(channel, c);
	}

	@Override
	public Texture getTexture(MatChannel channel)
	{
		return d_textures.get(channel);
	}

	public void setTexture(MatChannel channel, Texture tex)
	{
		if (tex == null)
			d_textures.remove(channel);
		else
			d_textures.put(channel, tex);
	}

	@Override
	public double getOpacity()
	{
		return d_opacity;
	}

	public void setOpacity(double opacity)
	{
		d_opacity = opacity;
	}

	@Override
	public int getAlphaFromDiffuseAndOpacity()
	{
		// Scales the diffuse alpha by the opacity and rounds: alpha 255 at opacity 0.5 gives
		// 127.5, rounded to 128.
		return (int)Math.round(getColor(MatChannel.DIFFUSE).getAlpha() * d_opacity);
	}

	@Override
	public boolean hasTexture()
	{
		return !d_textures.isEmpty();
	}

	@Override
	public String getUVSet()
	{
		// Returns the UV set of the first texture, in channel order, that names one, or null when
		// none does.
		return d_textures.values().stream().map(t -> t.uvSet).filter(Objects::nonNull).findFirst().orElse(null);
	}

	/** @return the diffuse color with the alpha of {@link #getAlphaFromDiffuseAndOpacity()} */
	@Override
	public java.util.Set<String> getUVSets()
	{
		java.util.Set<String> sets = new java.util.LinkedHashSet<>();
		d_textures.values().stream().map(t -> t.uvSet).filter(Objects::nonNull).forEach(sets::add);
		return sets;
	}

	public Color getDiffuseColorWithOpacity()
	{
		Color c = getColor(MatChannel.DIFFUSE);
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), getAlphaFromDiffuseAndOpacity());
	}

	/** @return a copy with the color's RGB as diffuse color and its alpha as opacity */
	public MatAttrs applyColorToDiffuseAndOpacity(Color c)
	{
		MatAttrs copy = clone();
		copy.setColor(MatChannel.DIFFUSE, new Color(c.getRed(), c.getGreen(), c.getBlue()));
		// Splits the color: alpha 128 becomes opacity 128/255, about 0.502, while the diffuse
		// color gets the RGB with full alpha.
		copy.d_opacity = c.getAlpha() / 255.0;
		return copy;
	}

	/** @return a copy taking from other the attributes of the mask ({@link IMatAttrs#COLORS} ...) */
	public MatAttrs mergeWith(IMatAttrs other, int mask)
	{
		MatAttrs copy = clone();
		for (MatChannel ch : MatChannel.values())
		{
			// When the mask asks for them, colors are taken only where other has one, but textures
			// are taken every time, so a channel that other leaves untextured loses its texture in
			// the copy.
			if ((mask & COLORS) != 0 && other.getColor(ch) != null)
				copy.setColor(ch, other.getColor(ch));
			if ((mask & TEXTURES) != 0)
				copy.setTexture(ch, other.getTexture(ch));
		}
		if ((mask & OPACITY) != 0)
			copy.d_opacity = other.getOpacity();
		return copy;
	}

	@Override
	public MatAttrs clone()
	{
		try
		{
			MatAttrs copy = (MatAttrs)super.clone();
			// New maps keep the copy's channels apart from this object's; the Color and Texture
			// values themselves are shared.
			copy.d_colors = new EnumMap<>(d_colors);
			copy.d_textures = new EnumMap<>(d_textures);
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}

	Map<MatChannel, Color> colors()
	{
		return d_colors;
	}

	Map<MatChannel, Texture> textures()
	{
		return d_textures;
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof MatAttrs m && m.d_colors.equals(d_colors) && m.d_textures.equals(d_textures) && m.d_opacity == d_opacity;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(d_colors, d_textures, d_opacity);
	}
}
