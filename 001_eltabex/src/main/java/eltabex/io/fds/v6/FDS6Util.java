package eltabex.io.fds.v6;

import java.awt.Color;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.domain.ExSpec;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.particle.Particle;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.ObjectQuantity;
import eltabex.domain.quantity.Quantity;
import eltabex.domain.TimeFunction;
import eltabex.domain.devices.IDevice;
import eltabex.domain.signals.IInPin;
import eltabex.domain.signals.IOutPin;
import eltabex.domain.signals.ISignalSource;
import eltabex.domain.ramp.Ramp;
import eltabex.domain.ramp.RampInputs;
import eltabex.domain.ramp.IRampInput;
import eltabex.domain.variant.Variant;
import eltabex.io.fds.FDSInputRecord;
import eltabex.io.fds.FDSReadContext;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSWriteContext;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.AABox;
import melvotra.units.UnitDouble;

/** Reading and writing the values several record types share: colors, boxes, quantities, variants. */
public final class FDS6Util
{
	private FDS6Util()
	{
	}

	/** The FDS color names EltaBex knows (a few of FDS's color table). */
	private static final Map<String, Color> s_colors = Map.ofEntries(
			Map.entry("BLACK", new Color(0, 0, 0)), Map.entry("WHITE", new Color(255, 255, 255)),
			Map.entry("RED", new Color(255, 0, 0)), Map.entry("GREEN", new Color(0, 255, 0)),
			Map.entry("BLUE", new Color(0, 0, 255)), Map.entry("YELLOW", new Color(255, 255, 0)),
			Map.entry("CYAN", new Color(0, 255, 255)), Map.entry("MAGENTA", new Color(255, 0, 255)),
			Map.entry("GRAY", new Color(190, 190, 190)), Map.entry("ORANGE", new Color(255, 165, 0)),
			Map.entry("BROWN", new Color(165, 42, 42)), Map.entry("PINK", new Color(255, 192, 203)),
			Map.entry("PURPLE", new Color(160, 32, 240)), Map.entry("SILVER", new Color(192, 192, 192)),
			Map.entry("NAVY", new Color(0, 0, 128)), Map.entry("OLIVE", new Color(128, 128, 0)),
			Map.entry("MAROON", new Color(128, 0, 0)), Map.entry("LIME", new Color(50, 205, 50)),
			Map.entry("TEAL", new Color(0, 128, 128)), Map.entry("GOLD", new Color(255, 215, 0)),
			Map.entry("TAN", new Color(210, 180, 140)), Map.entry("BEIGE", new Color(245, 245, 220)),
			Map.entry("KHAKI", new Color(240, 230, 140)), Map.entry("VIOLET", new Color(238, 130, 238)),
			Map.entry("INDIGO", new Color(75, 0, 130)), Map.entry("SALMON", new Color(250, 128, 114)),
			Map.entry("CORAL", new Color(255, 127, 80)), Map.entry("CRIMSON", new Color(220, 20, 60)),
			Map.entry("BRICK", new Color(156, 102, 31)), Map.entry("FIREBRICK", new Color(178, 34, 34)));

	/**
	 * The color of the record's <tt>RGB</tt> or <tt>COLOR</tt>, with the alpha of its <tt>TRANSPARENCY</tt>;
	 * null if it has no color.
	 */
	public static Color readColor(FDSReadContext ctx, FDSInputRecord rec)
	{
		Color color = null;
		double[] rgb = rec.getDoubles("RGB");
		String name = rec.getString("COLOR");
		if (rgb != null && rgb.length >= 3)
		{
			color = new Color(clamp(rgb[0]), clamp(rgb[1]), clamp(rgb[2]));
		}
		else if (name != null)
		{
			color = s_colors.get(name.toUpperCase(Locale.ROOT).replace(" ", ""));
			if (color == null)
			{
				color = s_colors.get(name.toUpperCase(Locale.ROOT).replaceAll("\\s*\\d+$", "").replace(" ", ""));
			}
			if (color == null)
			{
				ctx.warn(rec, String.format(Intl.intl("Unknown color name COLOR='%s'"), name), Intl.intl("Default color used"));
			}
		}
		Double transparency = rec.getDouble("TRANSPARENCY");
		if (color != null && transparency != null && transparency < 1)
		{
			color = new Color(color.getRed(), color.getGreen(), color.getBlue(), clamp(transparency * 255));
		}
		return color;
	}

	private static int clamp(double v)
	{
		return (int) Math.max(0, Math.min(255, Math.round(v)));
	}

	/** Writes the color as <tt>RGB</tt> (and <tt>TRANSPARENCY</tt> if it is not opaque). */
	public static void writeColor(FDSRenderRecord rec, Color color)
	{
		if (color != null)
		{
			rec.set("RGB", new int[] { color.getRed(), color.getGreen(), color.getBlue() });
			if (color.getAlpha() < 255)
			{
				rec.set("TRANSPARENCY", color.getAlpha() / 255.0);
			}
		}
	}

	/** The box of the record's six-value parameter (<tt>XB</tt>, <tt>PB*</tt> ...), or null. */
	public static AABox readBox(FDSReadContext ctx, FDSInputRecord rec, String key)
	{
		double[] xb = rec.getDoubles(key);
		if (xb == null)
		{
			return null;
		}
		if (xb.length < 6)
		{
			ctx.warn(rec, String.format(Intl.intl("%s needs six values."), key), Intl.intl("Record ignored"));
			return null;
		}
		return new AABox(Math.min(xb[0], xb[1]), Math.min(xb[2], xb[3]), Math.min(xb[4], xb[5]), Math.max(xb[0], xb[1]),
				Math.max(xb[2], xb[3]), Math.max(xb[4], xb[5]));
	}

	/** The box as <tt>XB</tt> values: x1,x2,y1,y2,z1,z2. */
	public static double[] xb(AABox box)
	{
		return new double[] { box.getMinX(), box.getMaxX(), box.getMinY(), box.getMaxY(), box.getMinZ(), box.getMaxZ() };
	}

	/** The three values of the parameter (<tt>XYZ</tt>, ...), or null. */
	public static double[] readPoint(FDSReadContext ctx, FDSInputRecord rec, String key)
	{
		double[] xyz = rec.getDoubles(key);
		if (xyz == null)
		{
			return null;
		}
		if (xyz.length < 3)
		{
			ctx.warn(rec, String.format(Intl.intl("%s needs three values."), key), Intl.intl("Value ignored"));
			return null;
		}
		return new double[] { xyz[0], xyz[1], xyz[2] };
	}

	/** The parameter's quantity in the FDS unit, or null if it is not given. */
	public static UnitDouble readUD(FDSInputRecord rec, String key, Unit<?> fdsUnit)
	{
		Double v = rec.getDouble(key);
		return v == null ? null : new UnitDouble(v, fdsUnit);
	}

	/** The parameter's quantity in the FDS unit of the unit id, or null if it is not given. */
	public static UnitDouble readUD(FDSInputRecord rec, String key, int unitType)
	{
		return readUD(rec, key, SIUS.unit(unitType));
	}

	/** The value in the unit, or as it is if its unit is not one of the same quantity (a plain number). */
	public static double value(UnitDouble ud, Unit<?> unit)
	{
		return ud.getUnit().isCompatible(unit) ? ud.getValue(unit) : ud.getValueNoUnit();
	}

	/** The quantity in the FDS unit of the unit id (null stays null). */
	public static Double fds(UnitDouble ud, int unitType)
	{
		return ud == null ? null : ud.getValue(SIUS.unit(unitType));
	}

	/**
	 * The variant of a parameter that may be a constant (<tt>key</tt>), a ramp of the values
	 * (<tt>rampKey</tt> alone), or a constant times a ramp of fractions (both); the FDS default if
	 * neither is given.
	 */
	public static Variant readVariant(FDSReadContext ctx, FDSInputRecord rec, String key, String rampKey, int unitType,
			IRampInput defInput)
	{
		Double v = key == null ? null : rec.getDouble(key);
		String rampId = rampKey == null ? null : rec.getString(rampKey);
		if (rampId != null)
		{
			if (v != null)
			{
				Ramp ramp = ctx.getRamp(rec, rampKey, rampId, defInput, UnitSystem.FRACTION);
				if (ramp != null)
				{
					return Variant.fracRamp(v, SIUS.unit(unitType), ramp);
				}
			}
			else
			{
				Ramp ramp = ctx.getRamp(rec, rampKey, rampId, defInput, unitType);
				if (ramp != null)
				{
					return Variant.ramp(ramp);
				}
			}
		}
		return v == null ? Variant.DEFAULT : Variant.constant(v, SIUS.unit(unitType));
	}

	/** As {@link #readVariant(FDSReadContext, FDSInputRecord, String, String, int, IRampInput)}, ramps on time. */
	public static Variant readVariant(FDSReadContext ctx, FDSInputRecord rec, String key, String rampKey, int unitType)
	{
		return readVariant(ctx, rec, key, rampKey, unitType, RampInputs.TIME);
	}

	/**
	 * Writes the variant: a constant as <tt>key</tt>, a ramp as <tt>rampKey</tt>, a fractional ramp as both;
	 * nothing for the FDS default.
	 *
	 * @param rampId the ID the ramp is written under (made unique).
	 */
	public static void writeVariant(FDSWriteContext ctx, FDSRenderRecord rec, String key, String rampKey, Variant var,
			int unitType, String rampId)
	{
		if (var == null || var.isDefault())
		{
			return;
		}
		if (var.isConstant())
		{
			rec.set(key, fds((UnitDouble) var.val, unitType));
		}
		else if (var.isRamp())
		{
			if (rampKey != null)
			{
				rec.set(rampKey, ctx.ramp((Ramp) var.val, rampId));
			}
		}
		else if (var.isFractionalRamp())
		{
			Variant.FractionalRamp fr = (Variant.FractionalRamp) var.val;
			rec.set(key, fds(fr.constInput, unitType));
			if (rampKey != null)
			{
				rec.set(rampKey, ctx.ramp(fr.fractionalRamp, rampId));
			}
		}
	}

	/** Writes the ramp as <tt>rampKey</tt> (nothing for null). */
	public static void writeRamp(FDSWriteContext ctx, FDSRenderRecord rec, String rampKey, Ramp ramp, String rampId)
	{
		if (ramp != null)
		{
			rec.set(rampKey, ctx.ramp(ramp, rampId));
		}
	}

	/**
	 * The time function of a value: a positive <tt>tauKey</tt> is a hyperbolic tangent, a negative one a
	 * t-squared ramp-up, <tt>rampKey</tt> a ramp of fractions over time; FDS's default if neither is given.
	 */
	public static TimeFunction readTimeFunction(FDSReadContext ctx, FDSInputRecord rec, String tauKey, String rampKey)
	{
		String rampId = rec.getString(rampKey);
		if (rampId != null)
		{
			Ramp ramp = ctx.getRamp(rec, rampKey, rampId, RampInputs.TIME, UnitSystem.FRACTION);
			rec.ignore(tauKey);
			if (ramp != null)
			{
				return TimeFunction.newCustom(ramp);
			}
		}
		Double tau = rec.getDouble(tauKey);
		if (tau == null || tau == 0)
		{
			return TimeFunction.newDefault();
		}
		UnitDouble t = SIUS.newud(Math.abs(tau), UnitSystem.TIME);
		return tau > 0 ? TimeFunction.newTanh(t) : TimeFunction.newTSquared(t);
	}

	/** Writes the time function as <tt>tauKey</tt> or <tt>rampKey</tt> (nothing for FDS's default). */
	public static void writeTimeFunction(FDSWriteContext ctx, FDSRenderRecord rec, String tauKey, String rampKey,
			TimeFunction func, String rampId)
	{
		if (func instanceof TimeFunction.Tanh tanh)
		{
			rec.set(tauKey, fds(tanh.tau, UnitSystem.TIME));
		}
		else if (func instanceof TimeFunction.TSquared tsq)
		{
			rec.set(tauKey, -fds(tsq.tau, UnitSystem.TIME));
		}
		else if (func instanceof TimeFunction.Custom custom)
		{
			rec.set(rampKey, ctx.ramp(custom.val, rampId));
		}
	}

	/**
	 * Connects the pin, once every record is read, to the logic output of the device (<tt>DEVC_ID</tt>) or
	 * control (<tt>CTRL_ID</tt>) the record names.
	 */
	public static void readActivation(FDSReadContext ctx, FDSInputRecord rec, IInPin pin)
	{
		String devc = rec.getString("DEVC_ID");
		String ctrl = rec.getString("CTRL_ID");
		if (devc == null && ctrl == null)
		{
			return;
		}
		ctx.atEnd(() ->
		{
			String key = devc != null ? "DEVC_ID" : "CTRL_ID";
			String id = devc != null ? devc : ctrl;
			Object src = ctx.lookup(devc != null ? "DEVC" : "CTRL", id);
			if (src instanceof ISignalSource source)
			{
				for (IOutPin out : source.getOutputPins())
				{
					if (pin.canConnect(out))
					{
						pin.connect(out);
						return;
					}
				}
			}
			ctx.warn(rec, String.format(Intl.intl("%s='%s' names no device or control EltaBex could read."), key, id),
					Intl.intl("Activation ignored"));
		});
	}

	/** Writes the device (<tt>DEVC_ID</tt>) or control (<tt>CTRL_ID</tt>) connected to the pin. */
	public static void writeActivation(FDSRenderRecord rec, IInPin pin)
	{
		if (pin == null)
		{
			return;
		}
		for (ISignalSource src : pin.getConnectedSources())
		{
			if (src instanceof INamed named)
			{
				rec.set(src instanceof IDevice ? "DEVC_ID" : "CTRL_ID", named.getName());
				return;
			}
		}
	}

	/** The parameter naming the object a quantity is taken of: SPEC_ID, PART_ID or MATL_ID. */
	public static String argKey(Class<?> type)
	{
		return type == ExSpec.class ? "SPEC_ID" : type == Particle.class ? "PART_ID" : "MATL_ID";
	}

	/**
	 * The quantity of the FDS name that the output can write, taken of the objects the record names
	 * (<tt>SPEC_ID</tt>, <tt>PART_ID</tt>, <tt>MATL_ID</tt>, or the given parameters); null with a warning if
	 * EltaBex does not know it.
	 */
	public static IQuantity readQuantity(FDSReadContext ctx, FDSInputRecord rec, String name, long output,
			Function<Class<?>, String> argIds)
	{
		if (name == null)
		{
			ctx.warn(rec, Intl.intl("No QUANTITY given."), Intl.intl("Record ignored"));
			return null;
		}
		Quantity q = Quantity.forFDSName(name, output);
		if (q == null)
		{
			q = Quantity.forFDSName(name, 0);
		}
		if (q == null)
		{
			ctx.warn(rec, String.format(Intl.intl("EltaBex does not know the quantity '%s'."), name), Intl.intl("Record ignored"));
			return null;
		}
		if (q.getNumArgs() == 0)
		{
			return q;
		}
		IPyroObject[] args = new IPyroObject[q.getNumArgs()];
		for (int m = 0; m < args.length; m++)
		{
			Class<?> type = q.requiredTypes[m];
			String id = argIds.apply(type);
			String key = argKey(type);
			args[m] = type == ExSpec.class ? SpecFamily.resolve(ctx, rec, key, id)
					: (IPyroObject) ctx.resolveId(rec, key, id, type == Particle.class ? "PART" : "MATL", type);
			if (args[m] == null)
			{
				ctx.warn(rec, String.format(Intl.intl("The quantity '%s' needs a %s."), name, key), Intl.intl("Record ignored"));
				return null;
			}
		}
		return q.create(args);
	}

	/** The record's <tt>QUANTITY</tt>, taken of the objects its SPEC_ID, PART_ID, MATL_ID name. */
	public static IQuantity readQuantity(FDSReadContext ctx, FDSInputRecord rec, long output)
	{
		return readQuantity(ctx, rec, rec.getString("QUANTITY"), output, type -> rec.getString(argKey(type)));
	}

	/** Writes the quantity's FDS name as <tt>key</tt> and the objects it is taken of (SPEC_ID, ...). */
	public static void writeQuantity(FDSRenderRecord rec, String key, IQuantity q)
	{
		if (q == null)
		{
			return;
		}
		rec.set(key, q.get().getFDSName());
		if (q instanceof ObjectQuantity oq)
		{
			IPyroObject[] args = oq.getArgs();
			for (int m = 0; m < args.length; m++)
			{
				rec.set(argKey(q.get().requiredTypes[m]), FDSWriteContext.id(args[m]));
			}
		}
	}

	/** A ramp ID made of the owner's ID and the parameter. */
	public static String rampId(String ownerId, String rampKey)
	{
		return (ownerId == null ? "" : ownerId + "_") + rampKey;
	}
}
