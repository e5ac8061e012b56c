package melvotra.cad.bim;

/** The kind of a {@link BIMType#Covering}. */
public enum BIMCoveringType
{
	UNKNOWN,
	FLOORING
}
