/*
 * Base for measurement statistics that tie a measured quantity and a set of stat type ids to a
 * spatial region, firing a change event when any of these is edited. The region is limited to the
 * shapes isValidGeom accepts, both at construction and in setGeom, and getMsrGeom turns stored
 * boxes and rectangles into BlockGeom and RestrictedRect before getGeom and getDisplayGeom use
 * them. The dependency hooks report the quantity, the tags and any Grid as strong dependencies.
 * Replacement tasks try tags first, then the quantity, then a Grid. Subclasses supply
 * getQuantityFilter.
 */
package eltabex.domain.output;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import eltabex.PyroMod;
import eltabex.domain.CustomFDSProps;
import eltabex.domain.GeomUtil;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.AARectangle;
import melvotra.geometry.objs.BlockGeom;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

/**
 * Abstract base class for IMeasurementStats.
 */
public abstract class AMsrStat extends NamedPyroObject	implements IMeasurementStat, IDirectDependent, ITaggable
{
	static final long serialVersionUID= 1;

	private IQuantity			d_msr;		//the measured quantity.

	/**
	 * The class owns this set: the constructor and clone copy into it, and getStats hands out only
	 * a read-only view, so setStats is the only mutator.
	 */
	private Set<Long>			d_stats;	//the set of StatTypes associated
											//with the StatQuantity.

	private IGeom				d_geom;		//The spatial region to measure.

	private boolean				d_visible;

	private CustomFDSProps		d_customProps;
	private Set<Tag>			d_tags;


	public abstract Predicate<Quantity>	getQuantityFilter();


	public AMsrStat(String name, IQuantity msr, Collection<Long> stats, IGeom geom)
	{
		super(name);

		d_msr= msr;

		// Copying keeps later changes to the caller's collection out and collapses duplicate ids,
		// e.g. [3, 3, 5] becomes {3, 5}.
		d_stats= new HashSet<>(stats);

		assert isValidGeom(geom);
		d_geom= geom;

		d_visible= true;
		d_customProps= CustomFDSProps.EMPTY;
		d_tags= Collections.emptySet();
	}


	//Needed for backwards-compatibility
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();

		// Objects read from streams written without these fields get null here; defaulting them
		// keeps getters, hashCode and equals from seeing null.
		if (d_customProps == null)
			d_customProps= CustomFDSProps.EMPTY;
		if (d_tags == null)
		    d_tags= Collections.emptySet();
	}


	@Override
	public int hashCode()
	{
		return Objects.hash(d_customProps, d_geom, d_msr, d_stats, d_visible, d_tags);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality needs super.equals to pass and the exact same runtime class, so two different
		// subclasses with equal fields are not equal.
		if (this == obj)
			return true;
		else if (obj == null || !super.equals(obj))
			return false;
		else if (getClass() != obj.getClass())
			return false;

		AMsrStat other= (AMsrStat)obj;
		return Objects.equals(d_customProps, other.d_customProps)	&&
			Objects.equals(d_geom, other.d_geom)					&&
			Objects.equals(d_msr, other.d_msr)						&&
			Objects.equals(d_stats, other.d_stats)					&&
			d_visible == other.d_visible							&&
			Util.identitySetsEqual(getTags(), other.getTags());
	}


	@Override
	public CustomFDSProps getCustomFDSProps(String recType)
	{
		// The recType argument is ignored: one props object serves every record type.
		return d_customProps;
	}

	@Override
	public void setCustomFDSProps(String recType, CustomFDSProps props)
	{
		// Identity check, so setting the same instance again fires no change event.
		if (d_customProps == props)
			return;

		d_customProps= props;
		changedEvt();
	}

	@Override
	public Set<Tag>		getTags()
	{
		return d_tags;
	}

	@Override
	public void			setTags(Set<Tag> tags)
	{
		d_tags= tags;
		changedEvt();
	}

	@Override
	public Object clone()
	{
		AMsrStat clone= (AMsrStat)super.clone();
		// super.clone shares d_stats by reference; setStats clears and refills the set in place,
		// so without this copy editing the clone would also edit the original.
		clone.d_stats= new HashSet<>(d_stats);
		return clone;
	}


	@Override
	public void setVisible(boolean visible)
	{
		if (d_visible == visible)
			return;

		d_visible= visible;
		// Visibility fires its own event type rather than the plain change event.
		changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
	}

	@Override
	public boolean isVisible()
	{
		return d_visible;
	}

	@Override
	public IQuantity getQuantity()
	{
		return d_msr;
	}

	@Override
	public void	setStats(Collection<Long> stats)
	{
		// Refilling in place keeps the same set instance, so views returned earlier by getStats
		// show the new ids.
		d_stats.clear();
		d_stats.addAll(stats);
		changedEvt();
	}

	@Override
	public Set<Long> getStats()
	{
		return Collections.unmodifiableSet(d_stats);
	}


	public static boolean isValidGeom(IGeom geom)
	{
		// Null fails every instanceof test, so a null geometry is rejected.
		return	geom instanceof Point			||
				geom instanceof AABoxGeom		||
				geom instanceof AARectangle		|| 
				geom instanceof StatGeom.GridGeom || 
				geom instanceof StatGeom.LinearArrayGeom;
	}

	/**
	 * An AARectangle, which is restricted to DOF preventing a person
	 * from giving it a nontrivial transform.
	 */
	public static class RestrictedRect extends AARectangle
	{
		static final long serialVersionUID= 1;


		public RestrictedRect(AARectangle baseRect)
		{
			super(baseRect.d_plane, baseRect.d_planeVal, baseRect.d_minx, 
				baseRect.d_miny, baseRect.d_maxx, baseRect.d_maxy, baseRect.flipped);
		}


		@Override
		public IDOF	getDOF()
		{
			return IDOF.ALIGNED;
		}
	}

	@Override
	public IGeomNode	getGeom()
	{
		return GeomNodeUtil.newNode(getMsrGeom());
	}


	@Override
	public IGeom		getMsrGeom()
	{
		if (d_geom instanceof BlockGeom)
		{
			//No need to do anything special for BlockGeoms.
			return d_geom;
		}

		//If we have a AABoxGeom, represent it with a BlockGeom.
		if (d_geom instanceof AABoxGeom)
		{
			AABoxGeom g= (AABoxGeom)d_geom;
			// A new BlockGeom spanning the box's min and max corners is built on each call; d_geom
			// itself stays an AABoxGeom.
			return new BlockGeom(g.min, g.max);
		}

		//If we have a RestrictedRect, return it as is.
		if (d_geom instanceof RestrictedRect)
		{
			// Checked before the AARectangle branch because a RestrictedRect is an AARectangle and
			// would otherwise be wrapped again on every call.
			return d_geom;
		}

		//If we have a plain old AARectangle, represent it with a RestrictedRect.
		if (d_geom instanceof AARectangle)
		{
			return new RestrictedRect((AARectangle)d_geom);
		}

		//Otherwise return d_geom as is.
		return d_geom;
	}

	@Override
	public void			setGeom(IGeomNode geom)
	{
		// The node is flattened to its local geometry, which then goes through the same validity
		// check as the IGeom overload.
		setGeom(geom.flatten().getLocalGeom());
	}

	public void			setGeom(IGeom geom)
	{
		// An unsupported shape leaves d_geom unchanged and fires no event, so the caller gets no
		// signal that it was dropped.
		if (isValidGeom(geom))
		{
			d_geom= geom;
			changedEvt();
		}
	}

	
	/**
	 * Boxes and rectangles are drawn translucent (alpha 0.3); points are drawn opaque in the same
	 * blue.
	 */
	private static final Color s_boxColor	= new Color(0.2f, 0.2f, 1.0f, 0.3f);
	private static final Color s_pointColor	= new Color(0.2f, 0.2f, 1.0f, 1.0f);

	static
	{
		// Runs once when the class loads, registering Grid with the tree view; it goes with
		// taskUpdateDep, which reacts to Grid changes.
		TVEntryPoint.registerReferencedUpdateTypes(Grid.class);
	}

	@Override
	public DisplayGeom	getDisplayGeom(IDisplayProps drawProps)
	{
		Color c = d_geom instanceof Point ? s_pointColor : s_boxColor;
		// Points and line segments are drawn as vertices of size 10; every other shape is drawn as
		// faces.
		IPrimProps props= d_geom instanceof Point || d_geom instanceof LineSeg ?
			new IPrimProps.Vertex(c, 10.0) : new IPrimProps.Face(c, null, 2);
		
		// Volume arrays always get face props, point arrays get the props chosen above, and other
		// shapes go through getGeom so that they are drawn in their getMsrGeom form.
		if (d_geom instanceof StatGeom.LinearVolumeArrayGeom)
			return GeomUtil.generateLinearVolumeArrayDisplayGeom((StatGeom.LinearVolumeArrayGeom)d_geom, 
				new IPrimProps.Face(c, null, 2));
		else if (d_geom instanceof StatGeom.LinearPointArrayGeom)
			return GeomUtil.generateLinearArrayDisplayGeom((StatGeom.LinearPointArrayGeom)d_geom, props);
		else
			return new DisplayGeom(getGeom(), props);
	}


	@Override
	public void takeDepSnapshot(DepList deps)
	{
		QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, d_msr);
		ITaggable.addTagsToDepSnapshot(this, deps);

        // Only a GridGeom refers to a Grid, so other shapes add no geometry dependency.
        if (d_geom instanceof StatGeom.GridGeom)
            deps.add(DLink.STRONG, ((StatGeom.GridGeom)d_geom).grid);
	}

	@Override
	public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs)
	{
		ITaggable.removeInvalidTagReplacements(old, objs);

		//We don't support replacing the quantity in MsrStats.
		if (QuantityUtil.isQuantityRef(old, d_msr))
			Util.keepOnlyNull(objs);
	}


	@Override
	public Task		taskReplaceDep(IPyroObject old, IPyroObject replacement)
	{
	    // A non-empty tag task wins, and the quantity and grid branches are not consulted for that
	    // old object.
	    Task tagReplace= ITaggable.taskReplaceTagDep(old, replacement, this);
	    if (tagReplace != EmptyTask.INSTANCE)
	        return tagReplace;

		if (QuantityUtil.isQuantityRef(old, d_msr))
		{
			// Only an equal replacement is expected here, matching QuantReplacer.canReplaceQuant,
			// which accepts only equal quantities.
			assert old.equals(replacement);
			QuantReplacer replacer= new QuantReplacer();
			return replacer.taskReplaceDep(old, replacement, d_msr);
		}
		else if (old instanceof Grid)
		{
		    assert replacement != null;
		    
		    return new AReplaceRefTask<Grid>(old, replacement)
		    {
		        @Override
                protected void set(Grid obj)
		        {
		            // Rebuilds the grid geometry around the new Grid and routes it through setGeom
		            // so it is flattened, validated and announced.
		            setGeom(GeomNodeUtil.newNode(new StatGeom.GridGeom(obj)));
		        }
		    };
		}
		else
			return EmptyTask.INSTANCE;
	}


	@Override
    public Task     taskUpdateDep(IPyroObject dep, Collection<Object> changes)
	{
		// Any change to a referenced Grid, whatever the change list holds, yields GeomUtil's
		// changed task.
		if (dep instanceof Grid)
		    return GeomUtil.taskChanged(this);
		else
		    return EmptyTask.INSTANCE;
	}


	protected class QuantReplacer extends QuantityReplacer
	{
		public QuantReplacer()
		{
			super(getDomain());
		}


		@Override
		protected boolean	canReplaceQuant(IQuantity old, IQuantity repl)
		{
			return old.equals(repl);
		}


		@Override
		protected Task		taskReplaceQuant(IQuantity oldMsr, IQuantity newMsr)
		{
			assert newMsr != null;
			
			// The task holds the current d_msr as the old reference, not the oldMsr argument, and
			// its setter writes the field directly before firing the change event.
			return new AReplaceRefTask<IQuantity>(d_msr, newMsr)
			{
				@Override
                protected void set(IQuantity obj)
				{
					d_msr= obj;
					changedEvt();
				}
			};
		}
	}
}
