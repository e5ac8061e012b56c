package eltabex.domain.particle;

import eltabex.Intl;
import eltabex.domain.Composite;

/** The model's particle types (FDS PART records). */
public class ParticleList extends Composite<Particle>
{
	private static final long serialVersionUID = 1L;

	public ParticleList()
	{
		super(Intl.intl("Particles"), Particle.class);
	}
}
