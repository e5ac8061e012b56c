package eltabex.mv;

import java.util.function.Predicate;

import eltabex.domain.appearance.Material;

import melvotra.scene3d.nativebuffered.DefNativeDisplayProps;
import melvotra.util.Events;
import melvotra.util.IEventRecord;

/**
 * The display properties the native renderer paints the model with: which objects show as wireframe and the
 * appearances (textures and colors) of the model, kept up to date with the model's events.
 */
public class PyroNativeProps extends DefNativeDisplayProps
{
	public PyroNativeProps(Predicate<Object> isWireframe)
	{
		super(isWireframe);
	}

	/** Registers the appearances added, drops those removed and updates those changed. */
	public void update(Events events)
	{
		IEventRecord<Material> mats = events.getEvents(Material.class);
		for (Material mat : mats.getAddedObjs())
		{
			registerMat(mat);
		}
		for (Material mat : mats.getRemovedObjs())
		{
			removeMat(mat);
		}
		for (Material mat : mats.getChangedObjs())
		{
			updateMat(mat);
		}
	}
}
