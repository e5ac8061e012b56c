/*
 * Describes an isosurface output: a quantity, the contour values at which to draw it and a
 * velocity sign, each setter firing a change event. The quantity is the only dependency and is
 * reported as strong. Replacing it goes through QuantReplacer, which accepts a quantity with the
 * same unit type that also passes QuantityUtil.canOutputAll. Its task calls setQuantity. Changes
 * to dependencies never produce work.
 */
package eltabex.domain.output;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import eltabex.domain.APyroObject;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.quantity.VelocitySign;
import eltabex.domain.tasks.AReplaceRefTask;

import melvotra.units.UnitDouble;
import melvotra.util.EmptyTask;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class Isosurface extends APyroObject implements IDirectDependent
{	
	private static final long serialVersionUID = 1L;
	
	private IQuantity					d_measurement;
	private List<UnitDouble>			d_contours;
	private VelocitySign				d_velocitySign;

    public Isosurface(IQuantity measurement, UnitDouble... values)
    {
    	// Arrays.asList gives a fixed-size list backed by the varargs array, so the contours
    	// cannot later be added to or removed in place.
    	this(measurement, Arrays.asList(values));
    }

    public Isosurface(IQuantity measurement, List<UnitDouble> values)
    {
    	d_measurement = measurement;
    	// The list is stored by reference, so later changes the caller makes to it show up here
    	// without a change event.
    	d_contours = values;
    	// Default sign, also applied by readObject to streams that lack the field.
    	d_velocitySign= VelocitySign.ALWAYS_POSITIVE;
    }	
    
    public void setQuantity(IQuantity measurement)
    {
    	d_measurement = measurement;
    	changedEvt();
    }
    
    public IQuantity getQuantity()
    {
    	return d_measurement;
    }
    
    public void setContours(List<UnitDouble> values)
    {
    	d_contours = values;
    	changedEvt();
    }
    
    public List<UnitDouble> getContours()
    {
    	return d_contours;
    }
    
    public VelocitySign		getVelocitySign()
    {
    	return d_velocitySign;
    }
    
    public void				setVelocitySign(VelocitySign sign)
    {
    	d_velocitySign= sign;
    	changedEvt();
    }
    
	@Override
	public boolean		equals(Object obj)
	{
		if (obj == this)
			return true;
		else if (!(obj instanceof Isosurface))
			return false;
		
		Isosurface rec= (Isosurface)obj;

		// Measurement and contours are dereferenced directly, so a null in either on this object
		// throws NullPointerException; the velocity sign goes through theUtil.equal instead.
		return d_measurement.equals(rec.d_measurement)		&&
			d_contours.equals(rec.d_contours)				&&
			theUtil.equal(d_velocitySign, rec.d_velocitySign);
	}
    
	@Override
	public boolean		isEquiv(Object obj)
	{
		if (obj == this)
			return true;
		else if (!(obj instanceof Isosurface))
			return false;
		
		Isosurface rec= (Isosurface)obj;

		// Same test as equals, field for field.
		return d_measurement.equals(rec.d_measurement)		&&
			d_contours.equals(rec.d_contours)				&&
			theUtil.equal(d_velocitySign, rec.d_velocitySign);
	}
	
	
	//Needed for backwards-compatibility
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		
		// Objects read from streams written without this field get null here; the default keeps
		// getVelocitySign from returning null.
		if (d_velocitySign == null)
			d_velocitySign= VelocitySign.ALWAYS_POSITIVE;
	}
	
	@Override
	public void takeDepSnapshot(DepList deps)
	{
		QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, getQuantity());
	}


	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		// A new replacer is built on each call, bound to the domain this object is in at that
		// moment.
		QuantReplacer replacer= new QuantReplacer();
		replacer.removeInvalidReplacements(old, objs, getQuantity());
	}


	@Override
	public Task		taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
		QuantReplacer replacer= new QuantReplacer();
		return replacer.taskReplaceDep(old, replacement, getQuantity());
	}

	@Override
	public Task		taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		// No dependency change needs any work, so the empty task is always returned.
		return EmptyTask.INSTANCE;
	}


	private class QuantReplacer extends QuantityReplacer
	{
		public QuantReplacer()
		{
			super(getDomain());
		}


		@Override
		protected boolean	canReplaceQuant(IQuantity old, IQuantity repl)
		{
			// Both quantities are resolved through get(); the replacement must keep the unit type
			// and pass canOutputAll with the flag value 32L.
			return	old.get().unitType == repl.get().unitType &&
					QuantityUtil.canOutputAll(repl.get(), 32L);
		}


		@Override
		protected Task		taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr)
		{
			assert newMsr != null;
			
			return new AReplaceRefTask<IQuantity>(oldMsr, newMsr)
			{
				@Override
                protected void set(IQuantity obj)
				{
					// Going through setQuantity means applying the task also fires the change
					// event.
					setQuantity(obj);
				}
			};
		}
	}
}
