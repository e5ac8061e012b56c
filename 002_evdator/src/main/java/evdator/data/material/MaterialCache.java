package evdator.data.material;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The materials an import may use: a new material equal to one already there (in the model or made earlier
 * by the same import) is replaced by that one, so that an import adds each appearance once.
 */
public class MaterialCache
{
	private final List<Material> d_available;
	private final List<Material> d_added = new ArrayList<>();

	public MaterialCache(Collection<Material> available)
	{
		d_available = new ArrayList<>(available);
	}

	/** @return the equal material already known, or the given one, which is then recorded as added */
	public Material add(Material mat)
	{
		for(List<Material> list : List.of(d_available, d_added))
			for(Material m : list)
				if(m.surrogateEquals(mat))
					return m;
		d_added.add(mat);
		return mat;
	}

	/** The materials the import added (not found among the available ones). */
	public List<Material> getAddedMaterials()
	{
		return d_added;
	}
}
