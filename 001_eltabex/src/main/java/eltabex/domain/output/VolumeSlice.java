package eltabex.domain.output;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;

import eltabex.domain.GeomUtil;
import eltabex.domain.INamed;
import eltabex.domain.quantity.IQuantity;
import eltabex.geom.Geometry;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.BlockGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

public class VolumeSlice extends Slice implements INamed {

	private final static long	serialVersionUID	= 1L;

	/**
	 * Currently, always an {@link AABoxGeom}
	 */
	private IGeom				d_geom;

	/**
	 * The type is checked only by assert, which runs only with assertions enabled. setGeom, by
	 * contrast, drops any input that is not an AABoxGeom.
	 */
	public VolumeSlice(String name, IGeom geom, IQuantity measurement, boolean flowVector, boolean cellCenter) {
		super(measurement, flowVector, cellCenter, name);

		assert(geom instanceof AABoxGeom);
		this.d_geom = geom;
	}

	public VolumeSlice(String name, UnitDouble minx, UnitDouble maxx, UnitDouble miny, UnitDouble maxy, UnitDouble minz, UnitDouble maxz, IQuantity quant, boolean flowVector,
			boolean cellCenter) {
		super(quant, flowVector, cellCenter, name);

		// Every bound is converted to Geometry.LU. AABox takes min x, y, z then max x, y, z, while
		// the parameters alternate min and max per axis.
		AABox box = new AABox(minx.getValue(Geometry.LU), miny.getValue(Geometry.LU), minz.getValue(Geometry.LU), maxx.getValue(Geometry.LU), maxy.getValue(Geometry.LU),
				maxz.getValue(Geometry.LU));
		this.d_geom = new AABoxGeom(box);
	}

	/**
	 * Alpha 150 of 255 makes slices render semi-transparent.
	 */
	private static final Color s_color = new Color(Color.PINK.getRed(), Color.PINK.getGreen(), Color.pink.getBlue(), 150);

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		IGeom geom = getSliceGeom();
		IPrimProps sprops = new IPrimProps.Face(s_color, null, 2);

		return new DisplayGeom(GeomNodeUtil.newNode(geom), sprops);
	}

	/**
	 *
	 * Returns the slice geometry based on d_geom's representation:
	 * <ul>
	 * <li>If {@link #d_geom} is an {@link AABoxGeom} (but not a {@link BlockGeom})
	 * then return a new {@link BlockGeom} with the same min and max locations.</li>
	 * <li>Otherwise, return {@link #d_geom}.</li>
	 * </ul>
	 */
	@Override
	public IGeom getSliceGeom() {
		if (d_geom instanceof AABoxGeom && !(d_geom instanceof BlockGeom)) {
			AABoxGeom aabox = (AABoxGeom)d_geom;
			return new BlockGeom(aabox.min, aabox.max);
		} else {
			return d_geom;
		}
	}

	/**
	 * Same as {@link VolumeSlice#setGeom(IGeom)} but uses a flattened
	 * geometry node as input.
	 */
	@Override
	public void setGeom(IGeomNode geom) {
		this.setGeom(geom.flatten().getLocalGeom());
	}

	/**
	 * Only accepts an {@link AABoxGeom} (or a subclass such as {@link BlockGeom});
	 * any other geometry is ignored.
	 */
	@Override
	public void setGeom(IGeom geom) {
		// Null input fails on getClass(). Rejected geometry leaves d_geom unchanged and fires no
		// change event.
		if (AABoxGeom.class.isAssignableFrom(geom.getClass())) {
			d_geom = geom;
			this.changedEvt();
		}
	}

	@Override
	public int hashCode() {
		int hashCode = 7;

		// First, the quantity is hashcoded:
		hashCode += 31 * hashCode + getQuantity().hashCode();

		// Then, the geometry
		hashCode += 31 * hashCode + this.d_geom.hashCode();
		return hashCode;
	}

	@Override
	public boolean equals(Object obj) {

		if (obj == this) return true;
		if (obj == null || obj.getClass() != this.getClass()) return false;

		VolumeSlice s = (VolumeSlice)obj;

		return super.equals(s) && this.getGeom().equals(s.getGeom());
	}

	public VolumeSliceProxy getProxyRep() {
		// The proxy constructor takes min and max per axis in alternation, unlike the AABox
		// argument order.
		UnitAABox bounds = GeomUtil.getUnitBounds(this);

		VolumeSliceProxy proxy = new VolumeSliceProxy(this.getName(), bounds.getMin().xu(), bounds.getMax().xu(), bounds.getMin().yu(), bounds.getMax().yu(), bounds.getMin().zu(),
				bounds.getMax().zu(), this.getQuantity(), this.includeFlowVector(), this.isCellCentered());
		return proxy;

	}

	/*
	 * Restores the bounds, name, quantity and flags of this slice from the proxy.
	 */
	public void restoreProps(VolumeSliceProxy volumeSliceProps) {

		// All property setters run between pauseUpdates and resumeUpdates; any new setter belongs
		// inside this pair.
		this.pauseUpdates();
		// Bounds built from a proxy are always an AABoxGeom, so setGeom always accepts them.
		this.setGeom(new AABoxGeom(new AABox(volumeSliceProps.minx.get(Geometry.LU), volumeSliceProps.miny.get(Geometry.LU), volumeSliceProps.minz.get(Geometry.LU),
				volumeSliceProps.maxx.get(Geometry.LU), volumeSliceProps.maxy.get(Geometry.LU), volumeSliceProps.maxz.get(Geometry.LU))));

		this.setName(volumeSliceProps.getName());
		this.setQuantity(volumeSliceProps.getQuant());
		this.setCellCentered(volumeSliceProps.isCellCentered());
		this.setIncludeFlowVector(volumeSliceProps.isIncludeFlow());
		this.resumeUpdates();
	}

	@Override
	public String toString() {
		return getName();
	}

	/**
	 * Restores the name after deserialization: uses the old d_name field if present,
	 * otherwise falls back to the quantity description.
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// This must run first so both the inherited name and d_name are read before the fallbacks
		// below. When neither is present, the quantity's description becomes the name, so a
		// quantity must be present.
		ois.defaultReadObject();

		if (this.getName() == null && this.d_name == null) {
			// No name stored at all
			this.setName(this.getQuantity().getDescription());
		} else if (this.getName() == null) {
			// Name stored only in the old field
			this.setName(this.d_name);
		}
	}

	/**
	 * Returns the name stored in the deprecated name field.
	 * 
	 * @return d_name
	 *         The old name field of the volume slice.
	 */
	public String getPre152Name() {
		// Nothing in this class assigns d_name, so for slices not read from a stream this returns
		// null.
		return d_name;
	}

	/**
	 * Deprecated name field, kept so that older serialized slices
	 * can still be read; the name now comes from {@link INamed}.
	 */
	@Deprecated
	private String d_name;

	/**
	 * A mutable copy of a slice's bounds, name, quantity and flags, applied back through
	 * restoreProps. Fields are public and also have setters.
	 */
	public static class VolumeSliceProxy {

		public String name;
		public UnitDouble minx;
		public UnitDouble maxx;
		public UnitDouble miny;
		public UnitDouble maxy;
		public UnitDouble minz;
		public UnitDouble maxz;
		public IQuantity quant;
		public boolean includeFlow;
		public boolean cellCentered;

		public VolumeSliceProxy(String name, UnitDouble minx, UnitDouble maxx, UnitDouble miny, UnitDouble maxy, UnitDouble minz, UnitDouble maxz, IQuantity quant, boolean includeFlow,
				boolean cellCentered) {
			this.name = name;
			this.quant = quant;
			this.minx = minx;
			this.miny = miny;
			this.minz = minz;
			this.maxx = maxx;
			this.maxy = maxy;
			this.maxz = maxz;
			this.includeFlow = includeFlow;
			this.cellCentered = cellCentered;
		}

		public UnitDouble getMinx() {
			return minx;
		}

		public UnitDouble getMiny() {
			return miny;
		}

		public UnitDouble getMinz() {
			return minz;
		}

		public UnitDouble getMaxx() {
			return maxx;
		}

		public UnitDouble getMaxy() {
			return maxy;
		}

		public UnitDouble getMaxz() {
			return maxz;
		}

		public String getName() {
			return name;
		}

		public IQuantity getQuant() {
			return quant;
		}

		public boolean isIncludeFlow() {
			return this.includeFlow;
		}

		public boolean isCellCentered() {
			return this.cellCentered;
		}

		public void setMinx(UnitDouble minx) {
			this.minx = minx;
		}

		public void setMiny(UnitDouble miny) {
			this.miny = miny;
		}

		public void setMinz(UnitDouble minz) {
			this.minz = minz;
		}

		public void setMaxx(UnitDouble maxx) {
			this.maxx = maxx;
		}

		public void setMaxy(UnitDouble maxy) {
			this.maxy = maxy;
		}

		public void setMaxz(UnitDouble maxz) {
			this.maxz = maxz;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setQuant(IQuantity quant) {
			this.quant = quant;
		}

		public void setIncludeFlow(boolean includeFlow) {
			this.includeFlow = includeFlow;
		}

		public void setCellCentered(boolean cellCentered) {
			this.cellCentered = cellCentered;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				return true;
			} else if (obj != null && obj instanceof VolumeSliceProxy) {
				VolumeSliceProxy asProxy = (VolumeSliceProxy)obj;
				// Each bound, the name and the quantity are dereferenced here, so they must be
				// non-null before comparing.
				return this.getMinx().equals(asProxy.getMinx()) && this.getMaxx().equals(asProxy.getMaxx()) && this.getMiny().equals(asProxy.getMiny())
						&& this.getMaxy().equals(asProxy.getMaxy()) && this.getMinz().equals(asProxy.getMinz()) && this.getMaxz().equals(asProxy.getMaxz())
						&& this.getName().equals(asProxy.getName()) && this.getQuant().equals(asProxy.getQuant()) && this.isCellCentered() == asProxy.isCellCentered()
						&& this.isIncludeFlow() == asProxy.isIncludeFlow();
			} else {
				return false;
			}
		}

		@Override
		public int hashCode() {
			int hash = 7;
			// The hash must cover exactly the fields that equals compares, so that equal proxies
			// always hash alike.
			hash = 31 * hash + theUtil.hashCode(this.getMinx());
			hash = 31 * hash + theUtil.hashCode(this.getMaxx());
			hash = 31 * hash + theUtil.hashCode(this.getMiny());
			hash = 31 * hash + theUtil.hashCode(this.getMaxy());
			hash = 31 * hash + theUtil.hashCode(this.getMinz());
			hash = 31 * hash + theUtil.hashCode(this.getMaxz());
			hash = 31 * hash + theUtil.hashCode(this.getName());
			hash = 31 * hash + theUtil.hashCode(this.getQuant());
			hash = 31 * hash + theUtil.hashCode(this.isCellCentered());
			hash = 31 * hash + theUtil.hashCode(this.isIncludeFlow());
			return hash;
		}
	}
}
