package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntUnaryOperator;

import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.util.Pair;

/** A closed solid given by its polygon faces (worked out once). */
abstract class AFacesGeom extends APartsGeom
{
	private static final long serialVersionUID = 1L;

	private transient List<IPolygon> d_faces;

	/** @return the faces, facing out */
	abstract List<IPolygon> makeFaces();

	@Override
	List<? extends IGeom> parts()
	{
		if (d_faces == null)
			d_faces = makeFaces();
		return d_faces;
	}

	@Override
	public boolean isShell()
	{
		return false;
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public boolean canBeMadeManifold()
	{
		return true;
	}

	/** @return this: it is closed and manifold already */
	@Override
	public Pair<IGeom, IntUnaryOperator> makeManifold()
	{
		return new Pair<>(this, i -> i);
	}

	/** @return the faces moved by ti, as a solid */
	IGeom transformFaces(TransformInfo ti)
	{
		List<IGeom> faces = new ArrayList<>();
		for (IGeom f : parts())
			faces.add(f.transform(ti, 0));
		return new SolidGeom(new GeomGroup(faces));
	}
}
