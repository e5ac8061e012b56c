package evdator.actions.importgeom;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.LineSeg3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.nmt.Face;
import melvotra.geometry.nmt.Model;
import melvotra.geometry.nmt.NmtSolidUtil;
import melvotra.geometry.nmt.NmtUtil;
import melvotra.util.Pair;

import evdator.geom.GeomUtil;

public class PyroUtil {

	/**
	 * Each box becomes a six-face model tagged with its list index, and the models are merged in
	 * list order. After each merge, faces that end up inside the other solid, or that divide the
	 * two volumes, are deleted. An empty list gives an empty Model.
	 */
	public static Model mergeGrids(List<AABox> gridBBs){
		//stack grid boxes and merge
		Model mergeModel = null;
		List<Face> delFaces = new ArrayList<>();
		for(int m=0;m<gridBBs.size();m++){
			Model model2 = modelFromGrid(gridBBs.get(m), m);
			
			if(m==0){
				mergeModel = model2;
			}else{
				// Keeps the state before the merge, for the containment tests.
				Model model1 = mergeModel.clone();
				mergeModel.merge(model2);
				
				delFaces.clear();
				for(Face face : mergeModel.getFaces()){
					if(isMergeDeleteFace(model1, model2, m, mergeModel, face)){
						delFaces.add(face);
					}
				}
				
				// Faces are deleted after the scan, not while iterating over them.
				for(Face delFace : delFaces){
					mergeModel.deleteFace(delFace, true, true);
				}
			}
		}
		if(mergeModel==null){
			mergeModel = new Model();
		}
		return mergeModel;
	}
	
	
	//face ids
	public static final int GRIDFACE_MINX=0;
	public static final int GRIDFACE_MAXX=1;
	public static final int GRIDFACE_MINY=2;
	public static final int GRIDFACE_MAXY=3;
	public static final int GRIDFACE_MINZ=4;
	public static final int GRIDFACE_MAXZ=5;
	
	/**
	 * faceid goes in the top 3 bits and gridid in the low 29. For example, grid 5 with MINZ (4)
	 * gives 0x80000005, which is negative as an int.
	 */
	public static int encodeModelId(int gridid, int faceid){
		assert(faceid<6 && faceid>=0);
		assert(gridid<(int)Math.pow(2, 29) && gridid>=0);
		
		int id = faceid<<29;
		id |= gridid;

		return id;
	}
	
	/**
	 * Extract gridid, faceid from the given encoded model id, which has the form:
	 * [3bits:face] [29bits:grididx]
	 * 
	 * @param encodedModelId the model id to extract grid and face id from
	 * @return an int[] { gridid, faceid }
	 */
	public static int[] extractGridFaceId(int encodedModelId) {
		int gridid = encodedModelId & 0x1FFF_FFFF;
		
		// An unsigned shift is needed because faceid 4 and 5 set the sign bit.
		int faceid = encodedModelId >>> 29;
		
		return new int[]{gridid, faceid};
	}
	
	
	private static Model modelFromGrid(AABox grid, int gridid){
		Model model = new Model();
		
		int[] faceids = new int[]{
				GRIDFACE_MINX, 
				GRIDFACE_MAXX,
				GRIDFACE_MINY,
				GRIDFACE_MAXY,
				GRIDFACE_MINZ,
				GRIDFACE_MAXZ
		};
		Point3d[][] faces = grid.getFaces();
		assert(faces.length == faceids.length);
		for(int m=0;m<6;m++){
			Point3d[] face = faces[m];
			Plane3d plane = new Plane3d(true, face);
			ArrayList<LineSeg3D> curves = new ArrayList<>(face.length);
			for(int n=0;n<face.length;n++){
				Point3d p1 = face[n];
				Point3d p2 = face[(n+1)%face.length];
				curves.add(new LineSeg3D(p1, p2));
			}
				
			int id = encodeModelId(gridid, faceids[m]);
			GeomUtil.addFaceToModel(model, id, plane, curves);
		}
		return model;
	}

	
	private static boolean isMergeDeleteFace(Model model1, Model model2, int mod2Id, Model mergeModel, Face mergeFace) {
		boolean partOfMod2 = false;
		for(int groupid : mergeFace.groups){
			if(extractGridFaceId(groupid)[0]==mod2Id){
				partOfMod2=true;
				break;
			}
		}
		// A face with more than one group is taken to also carry a group from an earlier grid.
		boolean partOfMod1 = !partOfMod2 || mergeFace.groups.length>1; 
		
		if((partOfMod1 && !partOfMod2 && NmtSolidUtil.faceInSolid(model2, mergeModel, mergeFace)) ||
			(!partOfMod1 && partOfMod2 && NmtSolidUtil.faceInSolid(model1, mergeModel, mergeFace))){
			return true;
		}
		
		
		//check overlapping volumes
		if(partOfMod2 && partOfMod1) {
			//step along the normal from a point in the face and check for containment within model 1, 2
			Point3d pInFace = mergeModel.findPointInFace(mergeFace);
			
			// A face with no interior point is deleted.
			if(pInFace==null){
				return true;
			}
			
			Vector3d normal = mergeFace.plane.getNormal();
			Point3d testPoint1 = findTestPoint(mergeModel, mergeFace, pInFace, normal);
			if(testPoint1==null){
				//failed to find point
				return false;
			}
			
			normal.negate();
			Point3d testPoint2 = findTestPoint(mergeModel, mergeFace, pInFace, normal);
			if(testPoint2==null){
				//failed to find point
				return false;
			}

			// True when the face has one grid's volume on one side and the other grid's on the
			// other side, so it is a shared wall.
			return (model1.contains(testPoint1) && model2.contains(testPoint2)) ||
				(model1.contains(testPoint2) && model2.contains(testPoint1));
		}
		
		return false;
	}


	/**
	 * Find a point along the given direction and origin that will lie in the volume of the given model.
	 * 
	 * @param model the model to find point for
	 * @param ignoreFace a face to ignore. If null, no face will be ignored.
	 * @param raysrc origin
	 * @param raydir direction
	 * @return point in model volume, usually along midpoint of closest intersection.
	 */
	private static Point3d findTestPoint(Model model, Face ignoreFace, Point3d raysrc, Vector3d raydir) {
		AABox bb = model.getBoundingBox();
		// Twice the bounding box diagonal, so the ray crosses the whole model from any start
		// point.
		double extents = bb.getMin().distance(bb.getMax())*2;
		Vector3d scaledDir = Util3D.scale(raydir, extents);
		
		Point3d p2 = Util3D.add(raysrc, scaledDir);
		LineSeg3D testCurve = new LineSeg3D(raysrc, p2);
		
		double neart = Double.MAX_VALUE;
		
		for(Face face : model.getFaces()){
			if(face==ignoreFace) continue;
			Pair<Double, Model.FaceClassify>[] isects = model.isect(testCurve, face, 
					NmtUtil.acceptPointsOnFace(), 1e-6);
			if(isects.length>0){
				if(isects[0].v1 < neart){
					neart = isects[0].v1;
				}
			}
		}
		
		// Halfway to the nearest hit, so the point lies inside the volume rather than on a face.
		return testCurve.get(neart*0.5);
	}


	/**
	 * Keeps only faces that carry a MINZ group, meaning the floor of some grid.
	 */
	public static void deleteNonFloorBoundaries(Model mergedGridModel) {
		List<Face> delFaces = new ArrayList<>();
		for(Face face : mergedGridModel.getFaces()){
			boolean partOfMinZ = false;
			for(int groupid : face.groups){
				int faceid = extractGridFaceId(groupid)[1];
				if(faceid==GRIDFACE_MINZ){
					partOfMinZ = true;
					break;
				}
			}
			if(!partOfMinZ){
				delFaces.add(face);
			}
		}
		
		for(Face delFace : delFaces){
			mergedGridModel.deleteFace(delFace, true, true);
		}
	}


	/**
	 * Get all the faces in the given model that belong to the given grid (id).
	 * 
	 * @param mergedGrids the model to find grid in
	 * @param gridid grid id
	 * @return list of faces
	 */
	public static List<Face> getGridFaces(Model mergedGrids, int gridid) {
		List<Face> faces = new ArrayList<>();
		for(Face face : mergedGrids.getFaces()){
			for(int groupid : face.groups){
				if(extractGridFaceId(groupid)[0]==gridid){
					faces.add(face);
					// Adds the face once, even if several of its groups match.
					break;
				}
			}
		}
		return faces;
	}
	
}
