/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import melvotra.util.IPropertySet;

/** How a scene is rendered. */
public interface ISceneRenderOptions extends IPropertySet
{
	/** Shading of faces. The stand-in paints plain colors with either. */
	enum LightModel
	{
		DISABLED, LOCAL_CAMERA
	}

	/** faces get dark outlines */
	Prop<Boolean> DRAW_OUTLINES = new Prop<>("render.drawOutlines", false);
	/** faces show as outlines only */
	Prop<Boolean> DRAW_WIREFRAME = new Prop<>("render.drawWireframe", false);
	/** faces show in their materials' colors instead of their own */
	Prop<Boolean> DRAW_MATERIALS = new Prop<>("render.drawMaterials", false);
	/** factor the opacity of faces is multiplied by */
	Prop<Float> OPACITY_FACTOR = new Prop<>("render.opacityFactor", 1f);
	/** depth offset (factor, units) of faces */
	Prop<float[]> SOLID_POLYGON_OFFSET = new Prop<>("render.solidPolygonOffset", new float[] {1, 1});
	/** depth offset (factor, units) of outlines */
	Prop<float[]> OUTLINE_POLYGON_OFFSET = new Prop<>("render.outlinePolygonOffset", new float[] {0, 0});
	Prop<LightModel> LIGHTMODEL = new Prop<>("render.lightModel", LightModel.LOCAL_CAMERA);
	/** faces of selected objects get outlines */
	Prop<Boolean> DRAW_SELECTED_FACES_OUTLINE = new Prop<>("render.drawSelectedFacesOutline", true);
	/** whether the scene is painted with the other depth-tested scenes, far to near, or over them */
	Prop<Boolean> DEPTH_TEST = new Prop<>("render.depthTest", true);
	/** whether near and far distances follow the scene's bounds */
	Prop<Boolean> AUTO_CLIP = new Prop<>("render.autoClip", true);

	/** @return the options a scene renders with, following later changes of these */
	SceneRenderOptions getNativeProps();
}
