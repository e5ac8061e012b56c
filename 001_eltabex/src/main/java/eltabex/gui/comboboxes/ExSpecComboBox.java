package eltabex.gui.comboboxes;

import eltabex.domain.ExSpec;
import eltabex.domain.ExSpecList;

/** Chooses one of the species of the model. */
public class ExSpecComboBox extends PyroComboBox<ExSpec>
{
	private static final long serialVersionUID = 1L;

	public ExSpecComboBox(ExSpecList specs)
	{
		super(specs, ExSpec.class);
	}
}
