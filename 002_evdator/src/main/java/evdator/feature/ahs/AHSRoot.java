/*
 * Root container of AHS zone points, with nested groups of type AHSNode. It owns two name
 * generators, one for supply points and one for return points, chosen by point type in nextName.
 * Serialization writes the default fields first, then the topology of every deep member; reading
 * must follow the same order. reset and restoreFrom keep the generators in step with the members.
 */
package evdator.feature.ahs;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import melvotra.util.NameGenerator;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.schematics.ISchematicObj;

public class AHSRoot extends Composite<AHSPoint> {
	static final long serialVersionUID = 1L;
	/**
	 * Generates names for SUPPLY points and is also the fallback for any other type.
	 */
	private NameGenerator d_nameGen          = new NameGenerator(Intl.intl("Supply"));
	private NameGenerator d_returnNameGen    = new NameGenerator(Intl.intl("Return"));
	
	public AHSRoot() {
		super(Intl.intl("AHS Zone Points"));
	}
	
	/**
	 * Clears the members and restarts both generators, so new names begin again from their base
	 * names.
	 */
	public void reset() {
		clear();
		d_nameGen.reset();
		d_returnNameGen.reset();
	}
	
	@Override
	public void restoreFrom(Object obj) {
		super.restoreFrom(obj);
		// Generators are taken over only from another AHSRoot; other objects restore only the
		// composite part.
		if (!(obj instanceof AHSRoot)) return;
		
		final AHSRoot root = (AHSRoot)obj;
		d_nameGen = root.d_nameGen;
		d_returnNameGen = root.d_returnNameGen;
	}
	
	/**
	 * Generates a name from the type's generator and registers it with that same generator before
	 * returning it.
	 */
	public String nextName(AHSPoint.Types type) {
		final NameGenerator ngen = getNameGenerator(type);
		final String name = ngen.generateName();
		ngen.registerName(name);
		return name;
	}
	
	public NameGenerator getNameGenerator(AHSPoint.Types type) {
		switch (type) {
			case RETURN: return d_returnNameGen;
			case SUPPLY: return d_nameGen;
			// Outside RETURN and SUPPLY this fails only when assertions are enabled; otherwise
			// control falls through to the supply generator below.
			default: assert(false);
		}
		
		return d_nameGen;
	}
	
	@Override
	public Composite<AHSPoint> newGroup(String name) {
		return new AHSNode(name);
	}
	
	@Override
	public String getNewGroupName() {
		return Intl.intl("AHS Zone Points Group");
	}
	
	// members' topology is written separately, after the default fields
	
	// read level first, then create nested objects, then read topology
	private void readObject(java.io.ObjectInputStream in)
		throws IOException, ClassNotFoundException
	{
		// Topology is read after the default fields and in the same deep-member order writeObject
		// uses; a different order would misread the stream.
		in.defaultReadObject();
		for (final ISchematicObj obj : getDeepMembers(ISchematicObj.class))
			obj.readTopology(in);
		
		// fill in the name generators if not initialized
		if (d_returnNameGen == null) {
			final AHSRoot tempRoot = new AHSRoot();

			d_nameGen.setBaseName(tempRoot.d_nameGen.getBaseName());
			d_returnNameGen = new NameGenerator(tempRoot.d_returnNameGen.getBaseName());
		}
	}
	
	// serialize level by level, first all nodes, then all topology
	private void writeObject(java.io.ObjectOutputStream out)
		throws IOException
	{
		out.defaultWriteObject();
		for (final ISchematicObj obj : getDeepMembers(ISchematicObj.class))
			obj.writeTopology(out);
	}
	
	/**
	 * Group type used throughout the tree: newGroup returns another AHSNode, so every level of
	 * nesting has the same serialization.
	 */
	static class AHSNode extends Composite<AHSPoint> {
		public AHSNode(String name) { super(name); }
		@Override
		public Composite<AHSPoint> newGroup(String name) {
			return new AHSNode(name);
		}
		@Override
		public String getNewGroupName() {
			return Intl.intl("AHS Zone Points Group");
		}
		
		// read hierarchically
		private void readObject(java.io.ObjectInputStream in)
			throws IOException, ClassNotFoundException
		{
			// Mirrors writeObject below: default fields first, then each deep member's topology.
			in.defaultReadObject();
			for (final ISchematicObj obj : getDeepMembers(ISchematicObj.class))
				obj.readTopology(in);
		}

		// serialize hierarchically
		private void writeObject(java.io.ObjectOutputStream out)
			throws IOException
		{
			out.defaultWriteObject();
			for (final ISchematicObj obj : getDeepMembers(ISchematicObj.class))
				obj.writeTopology(out);
		}
	}
}
