package eltabex.domain.quantity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;
import eltabex.domain.Hierarchy;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.reaction.Reaction;

import melvotra.util.LinkedIdentityHashSet;

/** Helpers of quantities: which can be output where, and the quantities a model offers. */
public final class QuantityUtil
{
	/** Output bit: devices (<tt>DEVC</tt>). */
	public static final long OUT_DEVC = 1L;
	/** Output bit: boundary files (<tt>BNDF</tt>). */
	public static final long OUT_BNDF = 2L;
	/** Output bit: Plot3D files (<tt>DUMP PLOT3D_QUANTITY</tt>). */
	public static final long OUT_PL3D = 4L;
	/** Output bit: solid profiles (<tt>PROF</tt>). */
	public static final long OUT_PROF = 8L;
	/** Output bit: particle files (<tt>PART QUANTITIES</tt>). */
	public static final long OUT_PART = 16L;
	/** Output bit: isosurfaces (<tt>ISOF</tt>). */
	public static final long OUT_ISOF = 32L;
	/** Output bit: HVAC output files. */
	public static final long OUT_HVAC = 64L;
	/** Output bit: slices (<tt>SLCF</tt>). */
	public static final long OUT_SLCF = 128L;

	/** The species FDS tracks with simple chemistry besides the fuel. */
	private static final String[] SIMPLE_CHEMISTRY_SPECIES = { "OXYGEN", "NITROGEN", "WATER VAPOR", "CARBON DIOXIDE",
			"CARBON MONOXIDE", "SOOT" };

	/** Accepts the quantities every output of the bits can write, measured where one of the types says (any if none). */
	public static class TypeFilter implements Predicate<Quantity>
	{
		private final long d_outputTypes;
		private final List<QuantityType> d_types;

		public TypeFilter(long outputTypes, QuantityType... types)
		{
			d_outputTypes = outputTypes;
			d_types = Arrays.asList(types.clone());
		}

		@Override
		public boolean test(Quantity q)
		{
			return q.canOutput(d_outputTypes) && (d_types.isEmpty() || d_types.contains(q.type));
		}
	}

	private QuantityUtil()
	{
	}

	/** True if every output of the bits can write the quantity. */
	public static boolean canOutputAll(Quantity q, long outputs)
	{
		return q.canOutput(outputs);
	}

	/** Adds the objects the quantity is taken of, with the link. */
	public static void takeDepSnapshot(DepList deps, DLink link, IQuantity q)
	{
		if (q instanceof ObjectQuantity oq)
		{
			deps.add(link, oq.getArgs());
		}
	}

	/** True if the quantity is taken of the object (the same one). */
	public static boolean isQuantityRef(Object obj, IQuantity q)
	{
		if (obj != null && q instanceof ObjectQuantity oq)
		{
			for (IPyroObject arg : oq.getArgs())
			{
				if (arg == obj)
				{
					return true;
				}
			}
		}
		return false;
	}

	/** The quantities taken of no objects that the filter accepts, sorted by name if asked. */
	public static List<Quantity> generateStaticQuantities(Predicate<Quantity> filter, boolean sort)
	{
		List<Quantity> result = new ArrayList<>();
		for (Quantity q : sort ? sort(Arrays.asList(Quantity.values())) : Arrays.asList(Quantity.values()))
		{
			if (q.getNumArgs() == 0 && filter.test(q))
			{
				result.add(q);
			}
		}
		return result;
	}

	/**
	 * The quantities taken of objects that the filter accepts, each with every combination of the model's
	 * objects it can be taken of, sorted by description if asked.
	 */
	public static List<ObjectQuantity> generateAllObjectQuanties(PyroMod mod, Predicate<Quantity> filter, boolean sort)
	{
		List<ObjectQuantity> result = new ArrayList<>();
		for (Quantity q : Quantity.values())
		{
			if (q.getNumArgs() > 0 && filter.test(q))
			{
				addCombinations(mod, q, new IPyroObject[q.getNumArgs()], 0, result);
			}
		}
		if (sort)
		{
			result.sort(Comparator.comparing(ObjectQuantity::getDescription, String.CASE_INSENSITIVE_ORDER));
		}
		return result;
	}

	private static void addCombinations(PyroMod mod, Quantity q, IPyroObject[] args, int m, List<ObjectQuantity> out)
	{
		if (m == args.length)
		{
			out.add(q.create(args));
			return;
		}
		for (IPyroObject obj : getValidArguments(mod, q, m))
		{
			args[m] = obj;
			addCombinations(mod, q, args, m + 1, out);
		}
	}

	/** The quantities taken of objects, by the name of the kind of object (in the order of {@link Quantity}). */
	public static Map<String, List<Quantity>> groupObjQuantities()
	{
		Map<String, List<Quantity>> groups = new LinkedHashMap<>();
		for (Quantity q : Quantity.values())
		{
			if (q.category != null)
			{
				groups.computeIfAbsent(q.category, c -> new ArrayList<>()).add(q);
			}
		}
		return groups;
	}

	/** The quantity first offered for objects of the kind: the first of its group. */
	public static Quantity getDefaultQuantForCategory(String category)
	{
		List<Quantity> group = groupObjQuantities().get(category);
		return group == null || group.isEmpty() ? null : group.get(0);
	}

	/**
	 * The objects of the model the quantity can be taken of in its argument <tt>argIndex</tt>. Species are
	 * those of the model and, when there are reactions, their fuels and the species FDS tracks with simple
	 * chemistry.
	 */
	public static Collection<? extends IPyroObject> getValidArguments(PyroMod mod, Quantity q, int argIndex)
	{
		Class<?> type = q.requiredTypes[argIndex];
		Set<IPyroObject> objs = new LinkedIdentityHashSet<>();
		for (Object obj : Hierarchy.flatten(mod.getMembers(), type))
		{
			objs.add((IPyroObject) obj);
		}
		if (type == ExSpec.class)
		{
			List<Reaction> reactions = Hierarchy.flatten(mod.getMembers(), Reaction.class);
			for (Reaction reac : reactions)
			{
				if (reac.getFuel() != null && !containsName(objs, reac.getFuel().getName()))
				{
					objs.add(reac.getFuel());
				}
			}
			if (!reactions.isEmpty())
			{
				for (String name : SIMPLE_CHEMISTRY_SPECIES)
				{
					ExSpec spec = ExSpecList.getPredefinedSpecies(name);
					if (spec != null && !containsName(objs, name))
					{
						objs.add(spec);
					}
				}
			}
		}
		return objs;
	}

	private static boolean containsName(Collection<IPyroObject> objs, String name)
	{
		return objs.stream().anyMatch(o -> o instanceof ExSpec s && s.getName().equals(name));
	}

	/** The quantities sorted by name. */
	public static List<Quantity> sort(List<Quantity> quantities)
	{
		List<Quantity> sorted = new ArrayList<>(quantities);
		sorted.sort(Comparator.comparing(q -> q.name, String.CASE_INSENSITIVE_ORDER));
		return sorted;
	}
}
