package melvotra.cad.out;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.objs.GeomUtil;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPrimContainer;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Mesh;
import melvotra.image.IImage;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IPropsSrc;

/**
 * Writes imported geometry and background images to a geometry (<code>.geom</code>) file, for viewers of
 * the model's results.
 * <p>
 * The file is big-endian binary:
 * <pre>
 * "TGEO", int version (1)
 * int object count, then for each object:
 *   long id, long parent id (0: none), UTF name, UTF type ({@link Type} name), int n, n ints (FDS ids)
 *   int vertex count, then x, y, z floats of each
 *   int triangle count, then of each three vertex indices and an ARGB colour int
 *   int segment count, then of each two vertex indices and an ARGB colour int
 * int image count, then for each image:
 *   UTF name, 16 doubles (local-to-world matrix, row by row), float opacity, int n, n bytes of PNG
 * </pre>
 * Faces are triangulated within the face error of the {@link Options}, curves cut into segments within its
 * edge error; each primitive has the colour of its display properties.
 */
public class TeciGeomWriter
{
	private static final int VERSION = 1;

	public enum Type
	{
		GENERIC,
		GROUP
	}

	/** An object to write; objects form a tree through their ids. */
	public interface IObject
	{
		String getName();

		long getId();

		/** @return the id of the parent object, 0 for none */
		long getParentId();

		/** @return ids of the object in an FDS model */
		Collection<Integer> getFDSRepIds();

		/** @return the object's geometry, {@link DisplayGeom#EMPTY} for none */
		DisplayGeom getDisplay();

		Type getType();
	}

	/** A background image to write. */
	public interface BGImage
	{
		String getName();

		/** @return the image's local-to-world transform */
		Matrix4d getLWXform();

		float getOpacity();

		IImage getImage();
	}

	/** The precision of the written geometry. */
	public static class Options
	{
		/** the greatest distance of a written segment from its curve */
		public final double edgeError;
		/** the greatest distance of a written triangle from its face */
		public final double faceError;

		public Options(double edgeError, double faceError)
		{
			this.edgeError = edgeError;
			this.faceError = faceError;
		}
	}

	public static void writeVis(File f, Options options, List<? extends IObject> objects,
			List<? extends BGImage> images) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f))))
		{
			out.writeBytes("TGEO");
			out.writeInt(VERSION);
			out.writeInt(objects.size());
			for (IObject obj : objects)
			{
				out.writeLong(obj.getId());
				out.writeLong(obj.getParentId());
				out.writeUTF(obj.getName());
				out.writeUTF(obj.getType().name());
				out.writeInt(obj.getFDSRepIds().size());
				for (int id : obj.getFDSRepIds())
					out.writeInt(id);
				writeGeom(out, obj.getDisplay(), options);
			}
			out.writeInt(images.size());
			for (BGImage img : images)
			{
				out.writeUTF(img.getName());
				Matrix4d m = img.getLWXform();
				for (int r = 0; r < 4; r++)
				{
					for (int c = 0; c < 4; c++)
						out.writeDouble(m.getElement(r, c));
				}
				out.writeFloat(img.getOpacity());
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				ImageIO.write(img.getImage().toBufferedImage(), "png", png);
				out.writeInt(png.size());
				png.writeTo(out);
			}
		}
	}

	/** Writes the vertices, triangles and segments of a display geometry. */
	private static void writeGeom(DataOutputStream out, DisplayGeom dg, Options options) throws IOException
	{
		List<Point3d> verts = new ArrayList<>();
		List<int[]> tris = new ArrayList<>(), segs = new ArrayList<>();
		if (dg.node != DisplayGeom.EMPTY.node)
		{
			IGeom geom = dg.node.flatten().getLocalGeom();
			IPropsSrc props = dg.props;
			int prim = 0;
			for (IPrimitive part : GeomUtil.explodeToTypes(geom, IPrimContainer.ALL_PRIMS))
			{
				int argb = props.get(prim++).getColor().getRGB();
				if (part instanceof IFace face)
					add(face.triangulate(options.faceError), 3, argb, verts, tris);
				else if (part instanceof ICurve curve)
					add(curve.getSegments(options.edgeError), 2, argb, verts, segs);
			}
		}
		out.writeInt(verts.size());
		for (Point3d p : verts)
		{
			out.writeFloat((float) p.x);
			out.writeFloat((float) p.y);
			out.writeFloat((float) p.z);
		}
		for (List<int[]> prims : List.of(tris, segs))
		{
			out.writeInt(prims.size());
			for (int[] p : prims)
			{
				for (int ix : p)
					out.writeInt(ix);
			}
		}
	}

	/** Adds the primitives of a mesh, each n vertex indices followed by the colour. */
	private static void add(Mesh mesh, int n, int argb, List<Point3d> verts, List<int[]> prims)
	{
		int base = verts.size();
		for (Point3d p : mesh.vertices)
			verts.add(p);
		for (int m = 0; m + n <= mesh.indices.length; m += n)
		{
			int[] p = new int[n + 1];
			for (int i = 0; i < n; i++)
				p[i] = base + mesh.indices[m + i];
			p[n] = argb;
			prims.add(p);
		}
	}
}
