package eltabex.domain.devices.detectors;

import java.util.Collection;
import java.util.Objects;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.NamedPyroObject;

/**
 * The activation model of a detector or sprinkler, shared by the devices that use it: written as an FDS
 * <tt>PROP</tt> record that the devices name with <tt>PROP_ID</tt>.
 */
public abstract class ALinkModel extends NamedPyroObject implements ICustomFDSPropsContainer
{
	private static final long serialVersionUID = 1L;

	private CustomFDSProps d_customProps = CustomFDSProps.EMPTY;

	protected ALinkModel(String name)
	{
		super(name);
	}

	@Override
	public void getCustomFDSTypes(Collection<String> recTypes)
	{
		recTypes.add("PROP");
	}

	@Override
	public CustomFDSProps getCustomFDSProps(String recType)
	{
		return d_customProps;
	}

	@Override
	public void setCustomFDSProps(String recType, CustomFDSProps props)
	{
		if (!d_customProps.equals(props))
		{
			d_customProps = props;
			changedEvt();
		}
	}

	@Override
	public boolean equals(Object obj)
	{
		return super.equals(obj) && d_customProps.equals(((ALinkModel) obj).d_customProps);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(getName(), d_customProps);
	}
}
