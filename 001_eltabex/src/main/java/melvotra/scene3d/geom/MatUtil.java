package melvotra.scene3d.geom;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import melvotra.image.IImage;

/** Material attribute helpers. */
public class MatUtil
{
	private MatUtil()
	{
	}

	/**
	 * @return a key equal to another such key or to MatAttrs when the attributes are equal, textures counting
	 * as equal when their images come from the same file
	 */
	public static Object makeImagesHashable(MatAttrs attrs)
	{
		return new HashableAttrs(attrs);
	}

	private static final class HashableAttrs
	{
		private final MatAttrs d_attrs;

		HashableAttrs(MatAttrs attrs)
		{
			d_attrs = attrs;
		}

		private static Map<MatChannel, Object> textureKeys(MatAttrs attrs)
		{
			Map<MatChannel, Object> keys = new HashMap<>();
			attrs.textures().forEach((ch, tex) -> keys.put(ch, Arrays.asList(tex.uvSet, imageKey(tex.image))));
			return keys;
		}

		private static Object imageKey(IImage image)
		{
			return image == null ? null : image.getFilename();
		}

		@Override
		public boolean equals(Object obj)
		{
			MatAttrs other = obj instanceof HashableAttrs h ? h.d_attrs : obj instanceof MatAttrs m ? m : null;
			return other != null && other.colors().equals(d_attrs.colors()) && other.getOpacity() == d_attrs.getOpacity()
					&& textureKeys(other).equals(textureKeys(d_attrs));
		}

		@Override
		public int hashCode()
		{
			return Objects.hash(d_attrs.colors(), d_attrs.getOpacity(), textureKeys(d_attrs));
		}
	}
}
