package eltabex.io.fds;

import java.util.List;

import eltabex.PyroMod;

/**
 * Reads and writes the records of one kind of model object (species, surfaces, devices, ...). Reading
 * goes in two rounds over all families: {@link #create} makes the objects of the records and registers
 * their IDs, {@link #fill} then sets their properties and references, every object existing by then.
 */
public interface FDSFamily
{
	/** The namelist groups the family reads. */
	List<String> getGroups();

	/** Makes the objects of the family's records and registers their IDs. */
	default void create(FDSReadContext ctx)
	{
	}

	/** Sets the properties and references of the objects made, once every object of the file exists. */
	void fill(FDSReadContext ctx);

	/** The model's objects of the family, in the order they are written. */
	List<?> getObjects(PyroMod mod);

	/** Whether the object is one the family writes. */
	boolean accepts(Object obj);

	/** Writes the object's records. */
	void write(FDSWriteContext ctx, Object obj);
}
