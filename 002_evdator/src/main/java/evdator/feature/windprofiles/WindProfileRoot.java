/*
 * Holds the root collection of wind profiles and suggests new profile names. Each element added
 * has its name registered with a name generator seeded from the localized "windprofile" label, and
 * clear() resets that generator. Sub-groups are WindProfileNode instances, which make further
 * nodes of their own kind but keep no name generator.
 */
package evdator.feature.windprofiles;

import melvotra.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.ICompElement;

public class
WindProfileRoot extends Composite<WindProfile>
{
	static final long serialVersionUID = 1L;
	private final NameGenerator d_nameGen = new NameGenerator(Intl.intl("windprofile"));
	
	public
	WindProfileRoot(String name)
	{
		super(name);
	}

	public String
	getSuggestedName()
	{
		return d_nameGen.generateName();
	}

	@Override
	public void
	add(ICompElement wp)
	{
		super.add(wp);
		// Registered after super.add, so a name is recorded only when the add returns normally.
		d_nameGen.registerName(wp.getName());
	}

	@Override
	public void
	clear()
	{
		super.clear();
		d_nameGen.reset();
	}

	@Override
	public String
	getNewGroupName()
	{
		return Intl.intl("Wind Profile Group");
	}

	@Override
	public Composite<WindProfile>
	newGroup(String name)
	{
		return new WindProfileNode(name);
	}
	
	static class
	WindProfileNode extends Composite<WindProfile>
	{
		public
		WindProfileNode(String name)
		{
			super(name);
		}

		@Override
		public String
		getNewGroupName()
		{
			return Intl.intl("Wind Profile Group");
		}

		@Override
		public Composite<WindProfile>
		newGroup(String name)
		{
			return new WindProfileNode(name);
		}
	}
}
