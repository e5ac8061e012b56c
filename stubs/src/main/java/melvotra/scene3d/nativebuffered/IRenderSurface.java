/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

/** A surface scenes are rendered on. */
public interface IRenderSurface
{
	/** Graphics adapter makers the renderer knows settings for. */
	enum Adapter
	{
		NVIDIA, AMD, INTEL, OTHER
	}

	/** What the surface tells about the graphics device. */
	class OpenGLInfo
	{
		public final String vendor, renderer, version;

		public OpenGLInfo(String vendor, String renderer, String version)
		{
			this.vendor = vendor;
			this.renderer = renderer;
			this.version = version;
		}
	}

	/** Capabilities defaults are chosen by. */
	class SurfPrefs
	{
		/** whether the device runs shaders */
		public final boolean shaders;

		public SurfPrefs(boolean shaders)
		{
			this.shaders = shaders;
		}
	}

	int getWidth();

	int getHeight();

	/** Holds explicit renders until the matching resume. */
	void pauseRender();

	void resumeRender();

	/** @param render whether to render now if a render was held */
	void resumeRender(boolean render);

	void render();

	Adapter getAdapter();

	OpenGLInfo getOpenGLInfo();

	/** Applies the surface properties (anti-aliasing ...). */
	void setSurfaceProps(SurfaceProps props);
}
