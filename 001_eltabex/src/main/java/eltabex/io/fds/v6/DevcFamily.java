/*
 * Reads and writes FDS DEVC records as the model's devices and solid-phase measurement statistics.
 * Reading takes two passes: create binds every DEVC record to an ID. fill, for each record still
 * bound to its ID, either reads a solid-phase statistic into the model's statistics or builds a
 * device in make(), which branches on the record's PROP and quantity. It then rebinds the record
 * to the device and registers it under "DEVC". Writing sends statistics to writeStat and devices
 * to writeObj. A device's own PROP, or a sprinkler's PROP, is emitted just before its DEVC record.
 */
package eltabex.io.fds.v6;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.controls.ControlBridge;
import eltabex.domain.devices.AlarmInfo;
import eltabex.domain.devices.IDevice;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.measurers.AMeasuringDevc;
import eltabex.domain.devices.measurers.AdiabaticSurfTempGasMeasurer;
import eltabex.domain.devices.measurers.Clock;
import eltabex.domain.devices.measurers.FEDMeasurer;
import eltabex.domain.devices.measurers.GasPointMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxGasMeasurer;
import eltabex.domain.devices.measurers.GaugeHeatFluxMeasurer;
import eltabex.domain.devices.measurers.InnerTempMeasurer;
import eltabex.domain.devices.measurers.PressureCoeffMeasurer;
import eltabex.domain.devices.measurers.SolidDensityMeasurer;
import eltabex.domain.devices.measurers.SolidPointMeasurer;
import eltabex.domain.devices.measurers.Thermocouple;
import eltabex.domain.devices.ControlValueDevice;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.devices.sprayers.Sprinkler;
import eltabex.domain.geom.AttachedPointLoc;
import eltabex.domain.geom.FreePointLoc;
import eltabex.domain.output.SolidMsrStat;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.quantity.QuantityType;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.io.fds.FDSInputRecord;
import eltabex.io.fds.FDSReadContext;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSWriteContext;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.units.UnitDouble;

/**
 * The devices: <tt>DEVC</tt>. A device naming a spray PROP is a sprinkler (activated by its link, or by its
 * quantity reaching the set point); a <tt>CONTROL VALUE</tt> device shows a control's value; the others measure
 * their quantity at a point: in the gas (XYZ, ORIENTATION, ROTATION) or on a solid surface (XYZ, and the IOR of
 * the solid's normal). Thermocouples and other gauges take their properties from a PROP of their own, written
 * with them. A <tt>DEVC</tt> taking a <tt>SPATIAL_STATISTIC</tt> of a solid-phase quantity over <tt>XB</tt> (on
 * the surface <tt>SURF_ID</tt>) is a measurement statistic ({@link SolidMsrStat}), written as one such device
 * for each statistic and surface it takes.
 */
class DevcFamily extends AFamily<IDevice>
{
	/** The FDS names of the statistics a solid-phase statistic takes; a statistic's flag is the bit of its index. */
	private static final List<String> STATISTICS = List.of("MEAN", "MIN", "MAX", "SURFACE INTEGRAL", "SURFACE AREA");

	DevcFamily()
	{
		super(IDevice.class, "DEVC");
	}

	@Override
	public void create(FDSReadContext ctx)
	{
		// n is the 1-based position among all DEVC records, named ones included, so the third
		// record, if it has no ID, is called DEVC3.
		int n = 0;
		for (FDSInputRecord rec : ctx.getRecords("DEVC"))
		{
			n++;
			String id = rec.getString("ID", "DEVC" + n);
			// fill reads only records that are still bound to a String here.
			ctx.bind(rec, id);
			// a stand-in until the device is made: references by DEVC_ID resolve at the end
		}
	}

	@Override
	public void fill(FDSReadContext ctx)
	{
		for (FDSInputRecord rec : ctx.getRecords("DEVC"))
		{
			// && binds tighter than ||, so the record is skipped if it is not bound to its ID, or
			// if it is a statistic that readStat has taken; a statistic of a non-solid quantity
			// falls through and is read as a device.
			if (!(ctx.objectOf(rec) instanceof String id) || rec.has("SPATIAL_STATISTIC") && rec.has("XB") && readStat(ctx, rec, id))
			{
				continue;
			}
			IDevice devc = make(ctx, rec, id);
			// A device that cannot be made is neither rebound nor registered under "DEVC", so a
			// DEVC_ID naming it finds no device.
			if (devc == null)
			{
				continue;
			}
			rec.ignore("ID", "XYZ", "QUANTITY", "PROP_ID", "ORIENTATION", "ROTATION", "SPEC_ID", "PART_ID", "MATL_ID");
			if (devc instanceof AMeasuringDevc msr)
			{
				readAlarm(rec, msr);
			}
			ctx.keepCustom(rec, devc, "DEVC");
			// The record is rebound from its ID to the device, and the ID is registered under
			// "DEVC" only now that the device exists.
			ctx.bind(rec, devc);
			ctx.register("DEVC", id, devc);
			ctx.add(ctx.getModel().getDevices(), devc);
		}
	}

	/**
	 * Reads the statistic of a solid-phase quantity over the region into the model's statistics; false if its
	 * quantity is not one of the solid phase (the record is then read as a device).
	 */
	private static boolean readStat(FDSReadContext ctx, FDSInputRecord rec, String id)
	{
		// If the lookup gives null or a quantity not of the solid phase, returning false sends the
		// record on to be read as a device.
		Quantity base = Quantity.forFDSName(rec.getString("QUANTITY", ""), QuantityUtil.OUT_DEVC);
		if (base == null || base.type != QuantityType.SOLID)
		{
			return false;
		}
		IQuantity q = FDS6Util.readQuantity(ctx, rec, QuantityUtil.OUT_DEVC);
		AABox box = FDS6Util.readBox(ctx, rec, "XB");
		String stat = rec.getString("SPATIAL_STATISTIC", "").toUpperCase();
		// An unknown statistic drops the record with a warning; true is still returned, so the
		// record is not read as a device either.
		if (!STATISTICS.contains(stat))
		{
			ctx.warn(rec, String.format(Intl.intl("EltaBex does not know the statistic '%s'."), stat), Intl.intl("Record ignored"));
		}
		else if (q != null && box != null)
		{
			// When the quantity or the box cannot be read, nothing is added, but true is still
			// returned. SURF_ID is optional; without it the surface list is empty. The single flag
			// is the bit of the statistic's index: 'MAX' gives 1L << 2 = 4.
			Surface surf = ctx.resolve(rec, "SURF_ID", "SURF", Surface.class);
			SolidMsrStat msrStat = new SolidMsrStat(id, q, new AABoxGeom(box), surf == null ? List.of() : List.of(surf),
					List.of(1L << STATISTICS.indexOf(stat)));
			rec.ignore("ID");
			ctx.keepCustom(rec, msrStat, "DEVC");
			// The statistic is not registered under "DEVC", so DEVC_ID references cannot reach it.
			ctx.add(ctx.getModel().getMsrStatMgr(), msrStat);
		}
		return true;
	}

	/** The device of the record, or null (with a warning) if EltaBex cannot read it. */
	private static IDevice make(FDSReadContext ctx, FDSInputRecord rec, String id)
	{
		if (rec.has("XYZ") ? FDS6Util.readPoint(ctx, rec, "XYZ") == null : rec.has("XB") && FDS6Util.readBox(ctx, rec, "XB") == null)
		{
			// its place cannot be read (listed): not placed at the origin
			return null;
		}
		String quantity = rec.getString("QUANTITY");
		String propId = rec.getString("PROP_ID");
		PropFamily.PropRef prop = propId == null ? null : ctx.resolveId(rec, "PROP_ID", propId, "PROP", PropFamily.PropRef.class);
		// The PROP decides the kind of device: a spray makes a sprinkler, a link without a spray
		// drops the device, and any other PROP supplies a measuring device's properties.
		if (prop != null && prop.spray != null)
		{
			return sprinkler(ctx, rec, id, prop, quantity);
		}
		if (prop != null && prop.link != null)
		{
			ctx.warn(rec, String.format(Intl.intl("The detector '%s' (PROP_ID='%s') is not read: EltaBex keeps detector models, not detector devices."),
					id, propId), Intl.intl("Device ignored"));
			return null;
		}
		if ("CONTROL VALUE".equalsIgnoreCase(quantity))
		{
			// A control value device shows the bridge named by CTRL_ID and is placed like a gas
			// device, with a free location.
			ControlBridge bridge = ctx.resolve(rec, "CTRL_ID", "CTRL", ControlBridge.class);
			ControlValueDevice devc = new ControlValueDevice(id, bridge);
			devc.setLocation(freeLoc(ctx, rec));
			return devc;
		}
		IQuantity q = FDS6Util.readQuantity(ctx, rec, QuantityUtil.OUT_DEVC);
		if (q == null)
		{
			return null;
		}
		FDSInputRecord propRec = prop != null ? prop.record : null;
		if (prop != null)
		{
			// Only measuring devices reach this point, so only they mark the PROP this way.
			prop.usedByDevice = true;
		}
		IDevice devc;
		Quantity base = q.get();
		if (base.type == QuantityType.SOLID)
		{
			// Solid-phase devices sit on a surface whose normal comes from IOR, 3 if missing;
			// IOR=-2 gives (0,-1,0).
			AttachedPointLoc loc = new AttachedPointLoc(point(ctx, rec), normal(rec.getInt("IOR", 3)));
			if (base == Quantity.GAUGE_HEAT_FLUX)
			{
				devc = new GaugeHeatFluxMeasurer(id, udOf(propRec, "GAUGE_TEMPERATURE", UnitSystem.TEMPERATURE),
						propRec != null ? propRec.getDouble("GAUGE_EMISSIVITY") : null,
						udOf(propRec, "HEAT_TRANSFER_COEFFICIENT", UnitSystem.HEAT_TRANSFER_COEFFICIENT), loc);
			}
			else if (base == Quantity.INSIDE_WALL_TEMPERATURE)
			{
				devc = new InnerTempMeasurer(id, FDS6Util.readUD(rec, "DEPTH", UnitSystem.LENGTH), loc);
			}
			else if (base == Quantity.PRESSURE_COEFFICIENT)
			{
				devc = new PressureCoeffMeasurer(id, udOf(propRec, "CHARACTERISTIC_VELOCITY", UnitSystem.VELOCITY), loc);
			}
			else if (base == Quantity.MATL_SOLID_DENSITY && q instanceof ObjectQuantity oq)
			{
				// MATL_SOLID_DENSITY is read into a density measurer only with an object quantity;
				// otherwise it falls to the generic solid measurer.
				devc = new SolidDensityMeasurer(id, oq, FDS6Util.readUD(rec, "DEPTH", UnitSystem.LENGTH), loc);
			}
			else
			{
				devc = new SolidPointMeasurer(id, q, loc);
			}
		}
		else
		{
			FreePointLoc loc = freeLoc(ctx, rec);
			if (base == Quantity.THERMOCOUPLE)
			{
				// Bead properties are set only when the PROP gives them, so a thermocouple without
				// a PROP keeps its own values.
				Thermocouple tc = new Thermocouple(id, loc);
				UnitDouble v = udOf(propRec, "BEAD_DIAMETER", UnitSystem.LENGTH);
				if (v != null)
				{
					tc.setBeadDiameter(v);
				}
				if (propRec != null && propRec.getDouble("BEAD_EMISSIVITY") != null)
				{
					tc.setEmissivity(propRec.getDouble("BEAD_EMISSIVITY"));
				}
				v = udOf(propRec, "BEAD_DENSITY", UnitSystem.DENSITY);
				if (v != null)
				{
					tc.setBeadDensity(v);
				}
				v = udOf(propRec, "BEAD_SPECIFIC_HEAT", UnitSystem.SPECIFIC_HEAT);
				if (v != null)
				{
					tc.setBeadSpecHeat(v);
				}
				devc = tc;
			}
			else if (base == Quantity.GAUGE_HEAT_FLUX_GAS)
			{
				GaugeHeatFluxGasMeasurer g = new GaugeHeatFluxGasMeasurer(id, loc);
				g.setGaugeTemperature(udOf(propRec, "GAUGE_TEMPERATURE", UnitSystem.TEMPERATURE));
				g.setHeatTransferCoefficient(udOf(propRec, "HEAT_TRANSFER_COEFFICIENT", UnitSystem.HEAT_TRANSFER_COEFFICIENT));
				devc = g;
			}
			else if (base == Quantity.ADIABATIC_SURFACE_TEMPERATURE_GAS)
			{
				AdiabaticSurfTempGasMeasurer a = new AdiabaticSurfTempGasMeasurer(id, loc);
				if (propRec != null && propRec.getDouble("EMISSIVITY") != null)
				{
					a.setEmissivity(propRec.getDouble("EMISSIVITY"));
				}
				UnitDouble htc = udOf(propRec, "HEAT_TRANSFER_COEFFICIENT", UnitSystem.HEAT_TRANSFER_COEFFICIENT);
				if (htc != null)
				{
					a.setHeatTransferCoeff(htc);
				}
				devc = a;
			}
			else if (base == Quantity.FED)
			{
				FEDMeasurer fed = new FEDMeasurer(id, loc);
				if (propRec != null && propRec.getDouble("FED_ACTIVITY") != null)
				{
					// FED_ACTIVITY is tested as a double but read as an int, with 2 as the
					// fallback.
					fed.setActivityLevel(propRec.getInt("FED_ACTIVITY", 2));
				}
				devc = fed;
			}
			else
			{
				devc = new GasPointMeasurer(id, q, loc);
			}
		}
		// The PROP's parameters are kept as this device's custom parameters under "PROP", the key
		// writeObj reads them with for the device's own PROP; a PROP shared by several devices is
		// kept for each of them.
		if (propRec != null)
		{
			propRec.ignore("ID", "QUANTITY");
			ctx.keepCustom(propRec, devc, "PROP");
		}
		return devc;
	}

	private static IDevice sprinkler(FDSReadContext ctx, FDSInputRecord rec, String id, PropFamily.PropRef prop,
			String quantity)
	{
		// Off at start and latching are the defaults; writeSprinkler writes these two only when
		// they differ.
		boolean initState = rec.getBoolean("INITIAL_STATE", false);
		boolean latch = rec.getBoolean("LATCH", true);
		Sprinkler.LinkModel link;
		// The sprinkler link is used when the DEVC names no quantity or names the sprinkler
		// quantity. Any other quantity activates the sprinkler at SETPOINT, which is taken as 0 in
		// the quantity's unit type if missing.
		if (prop.link instanceof SprinklerLinkModel sl
				&& (quantity == null || quantity.equalsIgnoreCase(PropFamily.Q_SPRINKLER)))
		{
			link = new Sprinkler.TraditionalModel(sl, initState, latch);
		}
		else
		{
			IQuantity q = FDS6Util.readQuantity(ctx, rec, QuantityUtil.OUT_DEVC);
			if (q == null)
			{
				return null;
			}
			Double setpoint = rec.getDouble("SETPOINT");
			link = new Sprinkler.QuantityModel(q, SIUS.newud(setpoint != null ? setpoint : 0, q.get().unitType), initState, latch);
		}
		Sprinkler sprk = new Sprinkler(id, prop.spray, link, freeLoc(ctx, rec));
		// SETPOINT is marked read in both cases, although the link model does not use it.
		rec.ignore("SETPOINT");
		return sprk;
	}

	private static UnitDouble udOf(FDSInputRecord propRec, String key, int unitType)
	{
		return propRec == null ? null : FDS6Util.readUD(propRec, key, unitType);
	}

	/** The device's point (XYZ), or the region it takes (XB) if it has no XYZ. */
	private static IGeom point(FDSReadContext ctx, FDSInputRecord rec)
	{
		// XB is used only when there is no XYZ. make() has already rejected an unreadable XYZ or
		// XB, so the origin is used only when the record has neither.
		if (!rec.has("XYZ") && rec.has("XB"))
		{
			return new AABoxGeom(FDS6Util.readBox(ctx, rec, "XB"));
		}
		double[] xyz = FDS6Util.readPoint(ctx, rec, "XYZ");
		return new Point(xyz == null ? new Point3d() : new Point3d(xyz));
	}

	/** The unit normal of a solid facing the direction of the IOR (up if it names none). */
	private static Vector3d normal(int ior)
	{
		// IOR 0 or beyond ±3 names no axis. Otherwise |IOR| picks the axis and the sign gives the
		// direction: IOR=1 gives (1,0,0).
		if (ior == 0 || Math.abs(ior) > 3)
		{
			return AttachedPointLoc.DEF_NORMAL;
		}
		double[] n = new double[3];
		n[Math.abs(ior) - 1] = Math.signum(ior);
		return new Vector3d(n);
	}

	/** The IOR of the axis direction nearest the normal. */
	private static int ior(Vector3d normal)
	{
		double[] n = { normal.x, normal.y, normal.z };
		// The largest absolute component wins, and on a tie the lower axis stays, since only a
		// strictly larger one replaces it. (0.6,-0.8,0) gives axis 1, negative, so -2; (0.7,0.7,0)
		// gives 1.
		int axis = Math.abs(n[1]) > Math.abs(n[0]) ? 1 : 0;
		axis = Math.abs(n[2]) > Math.abs(n[axis]) ? 2 : axis;
		return n[axis] < 0 ? -(axis + 1) : axis + 1;
	}

	private static FreePointLoc freeLoc(FDSReadContext ctx, FDSInputRecord rec)
	{
		double[] ori = rec.getDoubles("ORIENTATION");
		// An ORIENTATION of fewer than three values is replaced by the default, and ROTATION
		// defaults to 0; writeFreeLoc leaves out exactly these default values.
		Vector3d orientation = ori != null && ori.length >= 3 ? new Vector3d(ori[0], ori[1], ori[2]) : FreePointLoc.DEF_ORIENTATION;
		return new FreePointLoc(point(ctx, rec), orientation, rec.getDouble("ROTATION", 0));
	}

	private static void readAlarm(FDSInputRecord rec, AMeasuringDevc msr)
	{
		Double setpoint = rec.getDouble("SETPOINT");
		// A set point needs the device's quantity for its unit type. A negative TRIP_DIRECTION
		// clears bit 0 of the trip flags, and anything else (default 1) sets it; writeObj writes
		// -1 back only for a clear bit.
		if (setpoint != null && msr.getQuantity() != null)
		{
			int trip = rec.getInt("TRIP_DIRECTION", 1);
			msr.setAlarmInfo(new AlarmInfo(SIUS.newud(setpoint, msr.getQuantity().get().unitType), trip >= 0 ? 1 : 0));
		}
	}

	/** The devices, then the statistics. */
	@Override
	public List<?> getObjects(PyroMod mod)
	{
		// Statistics come after all devices, so their DEVC records follow the devices' records in
		// the output.
		List<Object> objs = new ArrayList<>(mod.getDevices().flatten());
		objs.addAll(mod.getMsrStatMgr().flatten());
		return objs;
	}

	@Override
	public boolean accepts(Object obj)
	{
		// A statistic is not an IDevice, so accepts and write are widened to let it through and
		// send it to writeStat.
		return super.accepts(obj) || obj instanceof SolidMsrStat;
	}

	@Override
	public void write(FDSWriteContext ctx, Object obj)
	{
		if (obj instanceof SolidMsrStat stat)
		{
			writeStat(ctx, stat);
		}
		else
		{
			super.write(ctx, obj);
		}
	}

	/** Writes a device for each statistic and surface the statistic takes (named after them if it takes several). */
	private static void writeStat(FDSWriteContext ctx, SolidMsrStat stat)
	{
		// Flags are tested in STATISTICS order, so flags {4, 1} give MEAN, then MAX. Flags outside
		// the five bits are not written, and a statistic with none of them writes nothing.
		List<String> stats = new ArrayList<>();
		for (int m = 0; m < STATISTICS.size(); m++)
		{
			if (stat.getStats().contains(1L << m))
			{
				stats.add(STATISTICS.get(m));
			}
		}
		List<Surface> surfs = new ArrayList<>(stat.getSurfaces());
		if (surfs.isEmpty())
		{
			// A null entry gives one device per statistic with no SURF_ID, because set() leaves a
			// null value out.
			surfs.add(null);
		}
		for (String name : stats)
		{
			for (Surface surf : surfs)
			{
				// Suffixes are added only where there are several: name S with MEAN and MAX on
				// surfaces A and B gives S_MEAN_A, S_MEAN_B, S_MAX_A and S_MAX_B, while one
				// statistic on one surface is just S.
				String id = stat.getName() + (stats.size() > 1 ? "_" + name : "") + (surfs.size() > 1 ? "_" + surf.getName() : "");
				FDSRenderRecord rec = new FDSRenderRecord("DEVC").set("ID", id);
				FDS6Util.writeQuantity(rec, "QUANTITY", stat.getQuantity());
				rec.set("SPATIAL_STATISTIC", name);
				rec.set("SURF_ID", FDSWriteContext.id(surf));
				rec.set("XB", FDS6Util.xb(stat.getMsrGeom().getBoundingBox(new AABox())));
				// Custom DEVC parameters come last, so they replace any generated parameter of the
				// same name.
				rec.addCustomProps(stat.getCustomFDSProps("DEVC"));
				ctx.emit(stat, rec);
			}
		}
	}

	@Override
	void writeObj(FDSWriteContext ctx, IDevice devc)
	{
		String id = devc.getName();
		FDSRenderRecord rec = new FDSRenderRecord("DEVC").set("ID", id);
		// writeSprinkler may emit the sprinkler's PROP first, then fills in the rest of this
		// record.
		if (devc instanceof Sprinkler sprk)
		{
			writeSprinkler(ctx, rec, sprk);
		}
		else if (devc instanceof ControlValueDevice cvd)
		{
			rec.set("QUANTITY", Quantity.CONTROL_VALUE.getFDSName());
			rec.set("CTRL_ID", FDSWriteContext.id(cvd.getLinkedControl()));
			writeFreeLoc(rec, cvd.getLocation());
		}
		else if (devc instanceof AMeasuringDevc msr)
		{
			// The device's own PROP is emitted before its DEVC record so that it comes first in
			// the output; its ID becomes PROP_ID.
			FDSRenderRecord prop = deviceProp(ctx, devc, id);
			if (prop != null)
			{
				prop.addCustomProps(devc.getCustomFDSProps("PROP"));
				ctx.emit(devc, prop);
				rec.set("PROP_ID", prop.get("ID"));
			}
			FDS6Util.writeQuantity(rec, "QUANTITY", msr.getQuantity());
			if (msr instanceof GasPointMeasurer gas)
			{
				writeFreeLoc(rec, gas.getLocation());
			}
			else if (msr instanceof SolidPointMeasurer solid)
			{
				if (solid.getLocation() != null)
				{
					writePoint(rec, solid.getLocation().d_geom);
					rec.set("IOR", ior(solid.getLocation().d_normal));
				}
				if (solid instanceof InnerTempMeasurer itm && itm.getDepth() != null)
				{
					rec.set("DEPTH", FDS6Util.fds(itm.getDepth(), UnitSystem.LENGTH));
				}
				else if (solid instanceof SolidDensityMeasurer sdm && sdm.getDepth() != null)
				{
					rec.set("DEPTH", FDS6Util.fds(sdm.getDepth(), UnitSystem.LENGTH));
				}
			}
			else if (Clock.isClock(msr))
			{
				// A clock has no location and is written at the origin.
				rec.set("XYZ", new double[3]);
			}
			AlarmInfo alarm = msr.getAlarmInfo();
			// As when read, the set point is written in the quantity's unit type, and
			// TRIP_DIRECTION=-1 is written only when bit 0 of the trip flags is clear.
			if (alarm != null && msr.getQuantity() != null)
			{
				rec.set("SETPOINT", FDS6Util.fds(alarm.setpoint, msr.getQuantity().get().unitType));
				if ((alarm.tripFlags & 1) == 0)
				{
					rec.set("TRIP_DIRECTION", -1);
				}
			}
		}
		// Custom parameters go on after everything else, so they replace generated ones of the
		// same name; emit then applies the overrides.
		rec.addCustomProps(devc.getCustomFDSProps("DEVC"));
		ctx.emit(devc, rec);
	}

	private static void writeSprinkler(FDSWriteContext ctx, FDSRenderRecord rec, Sprinkler sprk)
	{
		Sprinkler.LinkModel link = sprk.getLinkModel();
		SprinklerLinkModel sl = link instanceof Sprinkler.TraditionalModel tm ? tm.d_link : null;
		SprayModel spray = sprk.getSprayModel();
		if (spray != null)
		{
			// the PROP of the spray (written with the PROPs unless a sprinkler's PROP holds it), or one PROP of
			// the spray and the link, written once for the sprinklers that share both
			Object key = sl == null ? spray : List.of(spray, sl);
			// hasId must be asked before uniqueId, which registers the key; asked afterwards,
			// every key would look known and no PROP would be emitted. List keys compare by
			// equality, other keys by identity.
			boolean known = ctx.hasId("PROP", key);
			String propId = ctx.uniqueId("PROP", key, sl == null ? spray.getName() : PropFamily.sprinklerPropId(spray, sl));
			if (!known)
			{
				ctx.emit(sprk, PropFamily.sprinklerProp(propId, spray, sl));
			}
			rec.set("PROP_ID", propId);
		}
		// A quantity-activated sprinkler writes its quantity and set point; any other link, or
		// none, writes the sprinkler quantity, which sprinkler() reads back as a link model.
		if (link instanceof Sprinkler.QuantityModel qm)
		{
			FDS6Util.writeQuantity(rec, "QUANTITY", qm.d_quantity);
			if (qm.d_setPoint != null && qm.d_quantity != null)
			{
				rec.set("SETPOINT", FDS6Util.fds(qm.d_setPoint, qm.d_quantity.get().unitType));
			}
		}
		else
		{
			rec.set("QUANTITY", PropFamily.Q_SPRINKLER);
		}
		writeFreeLoc(rec, sprk.getLocation());
		// Written only when unlike the defaults sprinkler() reads with: off at start, latching.
		if (link != null && link.d_initState)
		{
			rec.set("INITIAL_STATE", true);
		}
		if (link != null && !link.d_latch)
		{
			rec.set("LATCH", false);
		}
	}

	/** The PROP of a device that has properties of its own (a thermocouple's bead, a gauge's temperature, ...). */
	private static FDSRenderRecord deviceProp(FDSWriteContext ctx, IDevice devc, String id)
	{
		// The ID is made unique in the PROP space and keyed by this device, as TC1_PROP, or
		// TC1_PROP_2 if TC1_PROP is taken.
		FDSRenderRecord prop = new FDSRenderRecord("PROP").set("ID", ctx.uniqueId("PROP", devc, id + "_PROP"));
		if (devc instanceof Thermocouple tc)
		{
			prop.set("BEAD_DIAMETER", FDS6Util.fds(tc.getBeadDiameter(), UnitSystem.LENGTH));
			prop.set("BEAD_EMISSIVITY", tc.getEmissivity());
			prop.set("BEAD_DENSITY", FDS6Util.fds(tc.getBeadDensity(), UnitSystem.DENSITY));
			prop.set("BEAD_SPECIFIC_HEAT", FDS6Util.fds(tc.getBeadSpecHeat(), UnitSystem.SPECIFIC_HEAT));
		}
		else if (devc instanceof GaugeHeatFluxGasMeasurer g)
		{
			prop.set("GAUGE_TEMPERATURE", FDS6Util.fds(g.getGaugeTemperature(), UnitSystem.TEMPERATURE));
			prop.set("HEAT_TRANSFER_COEFFICIENT", FDS6Util.fds(g.getHeatTransferCoefficient(), UnitSystem.HEAT_TRANSFER_COEFFICIENT));
		}
		else if (devc instanceof AdiabaticSurfTempGasMeasurer a)
		{
			prop.set("EMISSIVITY", a.getEmissivity());
			prop.set("HEAT_TRANSFER_COEFFICIENT", FDS6Util.fds(a.getHeatTransferCoeff(), UnitSystem.HEAT_TRANSFER_COEFFICIENT));
		}
		else if (devc instanceof FEDMeasurer fed)
		{
			prop.set("FED_ACTIVITY", fed.getActivityLevel());
		}
		else if (devc instanceof GaugeHeatFluxMeasurer g)
		{
			prop.set("GAUGE_TEMPERATURE", FDS6Util.fds(g.getGaugeTemperature(), UnitSystem.TEMPERATURE));
			prop.set("GAUGE_EMISSIVITY", g.getGaugeEmissivity());
			prop.set("HEAT_TRANSFER_COEFFICIENT", FDS6Util.fds(g.getHeatTransferCoefficient(), UnitSystem.HEAT_TRANSFER_COEFFICIENT));
		}
		else if (devc instanceof PressureCoeffMeasurer p)
		{
			prop.set("CHARACTERISTIC_VELOCITY", FDS6Util.fds(p.getCharacteristicVel(), UnitSystem.VELOCITY));
		}
		// More than one parameter means some property was set, since set() leaves null values out;
		// a PROP holding only its ID is still kept when the device has custom PROP parameters.
		return prop.getParams().size() > 1 || !devc.getCustomFDSProps("PROP").isEmpty() ? prop : null;
	}

	private static void writeFreeLoc(FDSRenderRecord rec, FreePointLoc loc)
	{
		if (loc == null)
		{
			return;
		}
		writePoint(rec, loc.d_geom);
		// The default orientation and a zero rotation are left out, matching the defaults freeLoc
		// reads with.
		if (!loc.d_orientation.epsilonEquals(FreePointLoc.DEF_ORIENTATION, 1e-12))
		{
			rec.set("ORIENTATION", new double[] { loc.d_orientation.x, loc.d_orientation.y, loc.d_orientation.z });
		}
		if (loc.d_rotation != 0)
		{
			rec.set("ROTATION", loc.d_rotation);
		}
	}

	private static void writePoint(FDSRenderRecord rec, IGeom geom)
	{
		// A point writes XYZ and a box writes XB; any other geometry is reduced to the center of
		// its bounding box.
		if (geom instanceof Point p)
		{
			rec.set("XYZ", new double[] { p.loc.x, p.loc.y, p.loc.z });
		}
		else if (geom instanceof AABoxGeom)
		{
			rec.set("XB", FDS6Util.xb(geom.getBoundingBox(new AABox())));
		}
		else if (geom != null)
		{
			Point3d c = geom.getBoundingBox(new melvotra.geometry.AABox()).getCenter();
			rec.set("XYZ", new double[] { c.x, c.y, c.z });
		}
	}
}
