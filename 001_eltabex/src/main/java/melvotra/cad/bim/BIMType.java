package melvotra.cad.bim;

/**
 * The building-model (IFC) class of an imported object, with the class hierarchy of the building model:
 * each type names its parent, so a {@link #Wall} is an {@link #Element}.
 */
public enum BIMType
{
	/** Not a building-model object, or of a class this hierarchy does not know. */
	UNKNOWN(null),
	SpatialElement(null),
	Building(SpatialElement),
	Space(SpatialElement),
	Element(null),
	BuildingElement(Element),
	Wall(BuildingElement),
	CurtainWall(BuildingElement),
	Slab(BuildingElement),
	Covering(BuildingElement),
	Door(BuildingElement),
	Window(BuildingElement),
	Stair(BuildingElement),
	StairFlight(BuildingElement),
	Ramp(BuildingElement),
	RampFlight(BuildingElement),
	BuildingElementProxy(BuildingElement),
	FeatureElementSubtraction(Element),
	TransportElement(Element);

	private final BIMType d_parent;

	private BIMType(BIMType parent)
	{
		d_parent = parent;
	}

	/** @return true if this type is <code>type</code> or one of its descendants */
	public boolean isDescendentOf(BIMType type)
	{
		for (BIMType t = this; t != null; t = t.d_parent)
		{
			if (t == type)
				return true;
		}
		return false;
	}

	/** @return true if this type is <code>type</code> or one of its ancestors */
	public boolean isAncestorOf(BIMType type)
	{
		return type.isDescendentOf(this);
	}
}
