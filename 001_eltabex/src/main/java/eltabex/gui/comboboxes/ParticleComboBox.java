package eltabex.gui.comboboxes;

import eltabex.domain.particle.Particle;
import eltabex.domain.particle.ParticleList;

/** Chooses one of the particles of the model. */
public class ParticleComboBox extends PyroComboBox<Particle>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Chooses one of the particles, the given one first chosen.
	 *
	 * @param emptySel the text shown for no particle, or null if a particle must be chosen.
	 */
	public ParticleComboBox(ParticleList particles, Particle selected, String emptySel)
	{
		super(particles, emptySel, Particle.class);
		setSelectedItem(selected);
	}
}
