package melvotra.geometry.nmt;

import java.util.Arrays;
import java.util.function.Predicate;

/** Helpers for the group ids and point classifications of the topology. */
public class NmtUtil
{
	private static final Predicate<Model.FaceClassify> ON_FACE = fc -> fc.on;

	/** @return a test accepting points inside a face or on its boundary */
	public static Predicate<Model.FaceClassify> acceptPointsOnFace()
	{
		return ON_FACE;
	}

	/** Whether the two id sets hold the same ids, in any order. */
	public static boolean equal(int[] groups1, int[] groups2)
	{
		if (groups1.length != groups2.length)
			return false;
		for (int id : groups1)
		{
			if (!findGroup(groups2, id))
				return false;
		}
		return true;
	}

	public static boolean findGroup(int[] groups, int id)
	{
		for (int g : groups)
		{
			if (g == id)
				return true;
		}
		return false;
	}

	/** @return the ids of groups1 followed by those of groups2 not in it (groups1 itself if none) */
	static int[] union(int[] groups1, int[] groups2)
	{
		int[] result = groups1;
		for (int id : groups2)
		{
			if (!findGroup(result, id))
			{
				result = Arrays.copyOf(result, result.length + 1);
				result[result.length - 1] = id;
			}
		}
		return result;
	}
}
