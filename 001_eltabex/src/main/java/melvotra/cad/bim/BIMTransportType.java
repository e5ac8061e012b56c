package melvotra.cad.bim;

/** The kind of a {@link BIMType#TransportElement}. */
public enum BIMTransportType
{
	UNKNOWN,
	ESCALATOR,
	MOVINGWALKWAY
}
