/*
 * Builds a wireframe actor of navigation triangles. regenerateDisplay clears the data, collects
 * geometry through InfernoUtil and builds meshes from it. It draws each triangle whose best source
 * is a visible IMerlinGeomSrc as three edges and three points, then finalizes.
 * regenerateDisplay__l instead triangulates each room's faces and adds a red normal tick to each
 * triangle.
 */
package evdator.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.Triangulation;
import melvotra.scene3d.nativebuffered.GenericActor;

import evdator.actions.InfernoGeomBuilder;
import evdator.actions.InfernoUtil;
import evdator.data.EvdatorData;
import evdator.data.schematics.SimError;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.IMerlinGeomSrc;
import evdator.io.inferno.InfernoGeom;

public class NavMeshTriDisplay extends GenericActor {
	private static final long serialVersionUID = 3833210511036298391L;

	public NavMeshTriDisplay() {
		setFaceColor(Color.GREEN);
		setEdgeColor(Color.BLACK);
		setPointSize(5);
		setVertexColor(Color.BLACK);
	}
	
	public void regenerateDisplay(EvdatorData data) {
		resetData();
		
		List<InfernoGeom> igeoms = InfernoUtil.collectInfernoGeom(data).igeoms;
		List<SimError> errors = new ArrayList<>();
		
		// Mesh construction reports problems into errors, which are printed to standard error
		// after drawing and do not stop it.
		for (InfernoGeomBuilder igb : InfernoUtil.constructMeshes(data, igeoms, errors)) {
			List<Point3d> points = igb.getPoints();
			List<InfernoGeomBuilder.NavTriangle> tri = igb.getTriangles();
			
			for (InfernoGeomBuilder.NavTriangle nt : tri) {
				InfernoGeom igeom = nt.getBestSource();
				if (!(igeom.source instanceof IMerlinGeomSrc)) continue;
				IMerlinGeomSrc src = (IMerlinGeomSrc) igeom.source;
				if (!src.isVisible()) continue;
				
				// Triangle fields are indices into this builder's point list; a vertex shared by
				// several triangles is added once for each of them.
				Point3d p1 = points.get(nt.i1);
				Point3d p2 = points.get(nt.i2);
				Point3d p3 = points.get(nt.i3);
				
				addLine(p1, p2);
				addLine(p2, p3);
				addLine(p3, p1);
				addPoint(p1);
				addPoint(p2);
				addPoint(p3);
			}
		}
		
		for (SimError error : errors) {
			System.err.printf("[%s] %s%n", error.level.toString(), error.cause);
		}
		
		finalizeData();
	}
	
	public void regenerateDisplay__l(EvdatorData data) {
		resetData();
		final Face.RefinementOptions refOptions = data.simParams.getFaceRefinementOptions();
		final Collection<SchematicRoom> rooms = data.floors.getDeepMembers(SchematicRoom.class);
		for (SchematicRoom room : rooms) {
			final Model m = room.getModel();
			for (Face f : m.getFaces()) {
				final Triangulation t = f.triangulate(refOptions);
				// tris is a flat index list with three entries per triangle: a length of 6 gives
				// triangles at i = 0 and i = 3.
				for(int i = 0; i < t.tris.length; i += 3) {
					Point3d p1 = t.verts[t.tris[i]];
					Point3d p2 = t.verts[t.tris[i + 1]];
					Point3d p3 = t.verts[t.tris[i + 2]];
					// Centroid of the triangle, e.g. (0,0,0), (3,0,0), (0,3,0) gives (1,1,0).
					final Point3d mp = new Point3d((p1.x + p2.x + p3.x)/3, (p1.y + p2.y + p3.y)/3, (p1.z + p2.z + p3.z)/3);
					// The plane normal is copied, normalized and scaled to 0.5, so every tick is
					// 0.5 long whatever the magnitude of the stored normal.
					final Vector3d normal = new Vector3d(f.plane.getNormal());
					normal.normalize();
					normal.scale(0.5);
					final Point3d mpOut = new Point3d(mp);
					mpOut.add(normal);
					
					addLine(p1,p2);
					addLine(p2,p3);
					addLine(p3,p1);
					addPoint(p1);
					addPoint(p2);
					addPoint(p3);
					
					// face normal from the triangle's centroid
					addLine(mp, mpOut, Color.RED);
				}
			}
		}

		finalizeData();
	}
}
