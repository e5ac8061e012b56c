package melvotra.geometry.nmt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import melvotra.Intl;
import melvotra.units.IUnitSrc;
import melvotra.units.UnitDouble;

/** Closed solids in a {@link Model}: checks, shells, and which way their faces face. */
public class NmtSolidUtil
{
	/** The geometry is not the boundary of solids. */
	public static class ManifoldException extends Exception
	{
		private static final long serialVersionUID = 1L;

		public ManifoldException(String message)
		{
			super(message);
		}

		public ManifoldException(Throwable cause)
		{
			super(cause.getMessage(), cause);
		}
	}

	/** A connected closed surface. */
	public static class Shell
	{
		public final List<Face> faces;

		Shell(List<Face> faces)
		{
			this.faces = faces;
		}
	}

	/** A solid: its outer shell, then the shells of its cavities. */
	public static class Solid
	{
		public final List<Shell> shells = new ArrayList<>();
	}

	/**
	 * Whether the model bounds solids: every edge is used by exactly two faces (once each), and no face has
	 * lone vertices.
	 * @param orientable whether the two faces of each edge must also use it in opposite directions
	 */
	public static boolean isClosedManifold(Model model, boolean orientable)
	{
		return problem(model, orientable) == null && !model.getFaces().isEmpty();
	}

	/**
	 * Checks as {@link #isClosedManifold} does.
	 * @param modelUnit the length unit of the model
	 * @param displayUnit the unit to give the place of a fault in
	 * @throws ManifoldException telling the first fault found and where it is
	 */
	public static void validateClosedManifold(Model model, boolean orientable, Unit<?> modelUnit, IUnitSrc displayUnit)
		throws ManifoldException
	{
		if (model.getFaces().isEmpty())
			throw new ManifoldException(Intl.intl("Geometry is empty."));
		Object[] fault = problem(model, orientable);
		if (fault == null)
			return;
		Unit<?> to = displayUnit.getUnit();
		StringBuilder at = new StringBuilder();
		for (int m = 1; m < fault.length; ++m)
		{
			Point3d p = (Point3d) fault[m];
			at.append(m > 1 ? " - " : "").append(String.format("(%.6g, %.6g, %.6g)", UnitDouble.convert(p.x, modelUnit, to),
				UnitDouble.convert(p.y, modelUnit, to), UnitDouble.convert(p.z, modelUnit, to)));
		}
		throw new ManifoldException(String.format(Intl.intl((String) fault[0]), at + " " + to));
	}

	/** @return the first fault: a message taking its place, then the points of the place; or null */
	private static Object[] problem(Model model, boolean orientable)
	{
		for (Edge e : model.getEdges())
		{
			if (e.faces.size() != 2 || e.faces.get(0).isInternalEdge(e) || e.faces.get(1).isInternalEdge(e))
				return new Object[] {"The edge %s is not shared by exactly two faces.", e.v1.loc, e.v2.loc};
			if (orientable && use(e.faces.get(0), e).orient == use(e.faces.get(1), e).orient)
				return new Object[] {"The faces at the edge %s are not oriented alike.", e.v1.loc, e.v2.loc};
		}
		for (Face f : model.getFaces())
		{
			for (FaceLoop loop : f.edgeLoops)
			{
				if (loop.vert != null)
					return new Object[] {"A face has a loose vertex at %s.", loop.vert.loc};
			}
		}
		return null;
	}

	private static EdgeUse use(Face f, Edge e)
	{
		for (FaceLoop loop : f.edgeLoops)
		{
			for (EdgeUse eu : loop.edges)
			{
				if (eu.edge == e)
					return eu;
			}
		}
		return null;
	}

	/** @return the solids of a closed model: each connected shell not inside another, with the cavities in it */
	public static List<Solid> separateSolids(Model model)
	{
		List<Shell> shells = shells(model);
		int[] depth = depths(model, shells);
		List<Solid> solids = new ArrayList<>();
		Map<Shell, Solid> solidOf = new IdentityHashMap<>();
		for (int m = 0; m < shells.size(); ++m)
		{
			if (depth[m] % 2 == 0)
			{
				Solid s = new Solid();
				s.shells.add(shells.get(m));
				solidOf.put(shells.get(m), s);
				solids.add(s);
			}
		}
		for (int m = 0; m < shells.size(); ++m)
		{
			if (depth[m] % 2 == 0)
				continue;
			Point3d p = model.findPointInFace(shells.get(m).faces.get(0));
			for (int n = 0; n < shells.size(); ++n)
			{
				if (depth[n] == depth[m] - 1 && Model.contains(shells.get(n).faces, p))
				{
					solidOf.get(shells.get(n)).shells.add(shells.get(m));
					break;
				}
			}
		}
		return solids;
	}

	/**
	 * Works out which way each face of a closed model must face to point out of its solid.
	 * @return a test of whether a face faces out as it is, or null if the model is not closed or its faces
	 * cannot be oriented
	 */
	public static Predicate<Face> getSolidFaceOrients(Model model)
	{
		if (!isClosedManifold(model, false))
			return null;
		List<Shell> shells = shells(model);
		int[] depth = depths(model, shells);
		Map<Face, Integer> sign = new IdentityHashMap<>();
		for (int m = 0; m < shells.size(); ++m)
		{
			if (!orient(shells.get(m), depth[m] % 2 == 1, sign))
				return null;
		}
		return f -> sign.getOrDefault(f, 1) > 0;
	}

	/**
	 * Gives each face of a shell +1 if it faces out of its solid as it is, else -1.
	 * @param cavity whether the shell bounds a cavity (so faces into its inside)
	 * @return false if the shell cannot be oriented
	 */
	private static boolean orient(Shell shell, boolean cavity, Map<Face, Integer> sign)
	{
		Face start = shell.faces.get(0);
		sign.put(start, 1);
		ArrayDeque<Face> open = new ArrayDeque<>();
		open.add(start);
		while (!open.isEmpty())
		{
			Face f = open.poll();
			for (FaceLoop loop : f.edgeLoops)
			{
				for (EdgeUse eu : loop.edges)
				{
					Face g = eu.edge.faces.get(0) == f ? eu.edge.faces.get(1) : eu.edge.faces.get(0);
					int s = use(g, eu.edge).orient != eu.orient ? sign.get(f) : -sign.get(f);
					Integer old = sign.putIfAbsent(g, s);
					if (old == null)
						open.add(g);
					else if (old != s)
						return false;
				}
			}
		}
		// the divergence theorem: 3 V = sum of (distance of plane from origin) * area
		double volume = 0;
		for (Face f : shell.faces)
		{
			Frame fr = new Frame(f.plane);
			volume += sign.get(f) * -fr.w * f.getArea();
		}
		if ((volume < 0) != cavity)
			shell.faces.forEach(f -> sign.put(f, -sign.get(f)));
		return true;
	}

	/** @return the connected shells of the model (faces joined by their edges) */
	private static List<Shell> shells(Model model)
	{
		List<Shell> shells = new ArrayList<>();
		Map<Face, Boolean> seen = new IdentityHashMap<>();
		for (Face f : model.getFaces())
		{
			if (seen.putIfAbsent(f, true) != null)
				continue;
			List<Face> faces = new ArrayList<>();
			faces.add(f);
			for (int m = 0; m < faces.size(); ++m)
			{
				for (FaceLoop loop : faces.get(m).edgeLoops)
				{
					for (EdgeUse eu : loop.edges)
					{
						for (Face g : eu.edge.faces)
						{
							if (seen.putIfAbsent(g, true) == null)
								faces.add(g);
						}
					}
				}
			}
			shells.add(new Shell(faces));
		}
		return shells;
	}

	/** @return for each shell, how many others enclose it */
	private static int[] depths(Model model, List<Shell> shells)
	{
		int[] depth = new int[shells.size()];
		for (int m = 0; m < shells.size(); ++m)
		{
			Point3d p = model.findPointInFace(shells.get(m).faces.get(0));
			for (int n = 0; n < shells.size(); ++n)
			{
				if (n != m && p != null && Model.contains(shells.get(n).faces, p))
					++depth[m];
			}
		}
		return depth;
	}

	/** Whether a face of the model lies inside the solid (tested at a point well inside the face). */
	public static boolean faceInSolid(Model solid, Model model, Face face)
	{
		Point3d p = model.findPointInFace(face);
		return p != null && solid.contains(p);
	}
}
