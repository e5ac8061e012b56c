package eltabex.domain.view;

/** The kind of view a camera belongs to: the 2D (orthographic, axis-aligned) or the 3D view. */
public enum ViewMode
{
	MV_2D,
	MV_3D;

	/** The mode the model view starts in. */
	public static ViewMode getDefault()
	{
		// The model view opens in the 3D view.
		return MV_3D;
	}
}
