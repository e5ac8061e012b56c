/*
 * Stand-in for the maker's native OpenGL renderer (melvotra.scene3d.nativebuffered), which is not rebuilt:
 * the scene is painted plainly with Java2D, the camera math is real.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Predicate;

import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatChannel;
import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;

/**
 * Display properties: curve and face display errors, which objects show as wireframe, further properties, and
 * the table of registered materials with the colors they paint with.
 */
public class DefNativeDisplayProps implements INativeDisplayProps, IPropertySet
{
	private final Predicate<Object> d_isWireframe;
	private final PropertySet d_props = new PropertySet();
	private final Map<IMaterial, Color> d_matColors = Collections.synchronizedMap(new IdentityHashMap<>());
	private volatile double d_curveError = 0.01;
	private volatile double d_faceError = 0.01;

	public DefNativeDisplayProps(Predicate<Object> isWireframe)
	{
		d_isWireframe = isWireframe;
	}

	public void setCurveError(double error)
	{
		d_curveError = error;
	}

	public void setFaceError(double error)
	{
		d_faceError = error;
	}

	@Override
	public double getCurveError()
	{
		return d_curveError;
	}

	@Override
	public double getFaceError()
	{
		return d_faceError;
	}

	@Override
	public boolean isWireframe(Object obj)
	{
		return d_isWireframe.test(obj);
	}

	public void registerMat(IMaterial mat)
	{
		d_matColors.put(mat, colorOf(mat));
	}

	public void updateMat(IMaterial mat)
	{
		if (d_matColors.containsKey(mat))
			registerMat(mat);
	}

	public void removeMat(IMaterial mat)
	{
		d_matColors.remove(mat);
	}

	/** @return the color faces of the material paint with: its diffuse color with its opacity */
	public Color getMaterialColor(IMaterial mat)
	{
		Color c = d_matColors.get(mat);
		return c != null ? c : colorOf(mat);
	}

	static Color colorOf(IMaterial mat)
	{
		IMatAttrs attrs = mat.getAttributes();
		Color c = attrs.getColor(MatChannel.DIFFUSE);
		if (c == null)
			c = Color.WHITE;
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), attrs.getAlphaFromDiffuseAndOpacity());
	}

	@Override
	public <T> T get(Prop<T> prop)
	{
		return d_props.get(prop);
	}

	@Override
	public <T> boolean isDefined(Prop<T> prop)
	{
		return d_props.isDefined(prop);
	}

	@Override
	public <T> void set(Prop<T> prop, T val)
	{
		d_props.set(prop, val);
	}

	@Override
	public <T> void remove(Prop<T> prop)
	{
		d_props.remove(prop);
	}
}
