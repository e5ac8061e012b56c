package eltabex.gui.comboboxes;

import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.boundcond.surf.SurfaceManager;

/** Chooses one of the surfaces of the model. */
public class SurfaceComboBox extends PyroComboBox<Surface>
{
	private static final long serialVersionUID = 1L;

	/** Chooses one of the surfaces, the given one first chosen. */
	public SurfaceComboBox(SurfaceManager surfaces, Surface selected)
	{
		super(surfaces, Surface.class);
		setSelectedItem(selected);
	}
}
