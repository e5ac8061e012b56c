package melvotra.gui;

/** An object that belongs to a domain (the data model it is part of). */
public interface IDomainObject<D> {
	/**
	 * Returns the data model this object is part of.
	 */
	D getDomain();
}
