package eltabex.domain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** An object written as one or more FDS records, each of which can carry custom FDS parameters. */
public interface ICustomFDSPropsContainer
{
	/** Adds the FDS record types (e.g. <tt>SURF</tt>) the object is written as. */
	void getCustomFDSTypes(Collection<String> recTypes);

	CustomFDSProps getCustomFDSProps(String recType);

	void setCustomFDSProps(String recType, CustomFDSProps props);

	/** The custom parameters of the object's first record type. */
	default CustomFDSProps getCustomFDSProps()
	{
		return getCustomFDSProps(getFirstCustomFDSType());
	}

	default void setCustomFDSProps(CustomFDSProps props)
	{
		setCustomFDSProps(getFirstCustomFDSType(), props);
	}

	private String getFirstCustomFDSType()
	{
		List<String> types = new ArrayList<>();
		getCustomFDSTypes(types);
		return types.isEmpty() ? "" : types.get(0);
	}
}
