/*
 * An immutable bundle of thermal boundary conditions, a heat transfer coefficient Variant and two
 * flags, built through static factories because the constructor is private. Each factory chooses a
 * ThermalBCs shape by which of its fields it fills. The is*TR queries classify a regulation from
 * those fields: net flux set, adiabatic flag, convective flux set, calculated-temperature flag,
 * and otherwise fixed temperature. The default*TR methods build cached shared instances on first
 * use, with emissivity 0.9 and Variant.def(). readObject converts the legacy UnitDouble
 * coefficient into a Variant when a saved stream lacks the newer field.
 */
package eltabex.domain.boundcond.surf;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import eltabex.Intl;
import eltabex.domain.TimeFunction;
import eltabex.domain.variant.ConstProfile;
import eltabex.domain.variant.DefRampProfile;
import eltabex.domain.variant.Variant;
import eltabex.domain.variant.VariantProfile;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.units.UnitDouble;
import melvotra.util.theUtil;

/**
 Represents a set of settings for how the temperature attribute of a
 SolidGeometry is interpreted, including heat transfer coefficients and
 emissivity. Immutable.
 */
public class TempRegulation implements Serializable {
  static final long serialVersionUID=1L;

  /**
   * Two choices for the coefficient: a constant that defaults to 0 in heat-transfer-coefficient
   * units, and a custom ramp driven by time. getDefaultHTCoef returns this profile's default.
   */
  public static final VariantProfile HTCOEF_PROFILE=new VariantProfile(new ConstProfile(Intl.intl("Constant"), UnitSystem.HEAT_TRANSFER_COEFFICIENT, SIUS.newud(0., UnitSystem.HEAT_TRANSFER_COEFFICIENT)), new DefRampProfile(Intl.intl("Custom"), UnitSystem.HEAT_TRANSFER_COEFFICIENT, new DefRampProfile.Input[] { DefRampProfile.Input.TIME }));

  // Kept only for reading older saved versions; see d_heatTransferCoef
  @Deprecated public final UnitDouble d_htCoef=null;
  public final Variant d_heatTransferCoef;
  public final ThermalBCs d_thermalBCs;
  public final boolean d_logarithmic;
  /**
   * True only from newCalcTempTR; every other factory passes getDefaultCalculatedTemp(), which is
   * false.
   */
  public final boolean d_calculatedTemp;

  private TempRegulation(ThermalBCs boundaryConds, Variant htCoef, boolean log, boolean calculatedTemp) {
    d_thermalBCs=boundaryConds;
    d_heatTransferCoef=htCoef;
    d_logarithmic=log;
    d_calculatedTemp=calculatedTemp;
  }

  public static TempRegulation newNetHeatFluxTR(UnitDouble netHeatFlux, TimeFunction netFluxRamp, double emissivity, Variant htCoef, boolean log) {
    return new TempRegulation(ThermalBCs.newNetHeatFluxBCs(netHeatFlux, netFluxRamp, emissivity), htCoef, log, getDefaultCalculatedTemp());
  }

  private static TempRegulation s_defaultNetHeatFluxTR=null;
  /**
   * The instance is created on the first call and returned on every later call, so all callers
   * share it. It uses Variant.def() rather than getDefaultHTCoef().
   */
  public static TempRegulation defaultNetHeatFluxTR() {
    if (s_defaultNetHeatFluxTR==null) {
      s_defaultNetHeatFluxTR=newNetHeatFluxTR(new UnitDouble(0, SIUS.getInstance().getUnit(UnitSystem.HEAT_FLUX)), TimeFunction.newDefault(), 0.9, Variant.def(), false);
    }
    return s_defaultNetHeatFluxTR;
  }

  public static TempRegulation newFixedHeatFluxTR(UnitDouble temperature, TimeFunction tempRamp, UnitDouble heatFlux, TimeFunction heatFluxRamp, double emissivity, Variant htCoef, boolean log) {
    return new TempRegulation(ThermalBCs.newTotalHeatFluxBCs(temperature, tempRamp, heatFlux, heatFluxRamp, emissivity), htCoef, log, getDefaultCalculatedTemp());
  }

  private static TempRegulation s_defaultFixedHeatFluxTR=null;
  public static TempRegulation defaultFixedHeatFluxTR() {
    if (s_defaultFixedHeatFluxTR==null) {
      s_defaultFixedHeatFluxTR=newFixedHeatFluxTR(new UnitDouble(0, SIUS.getInstance().getUnit(UnitSystem.TEMPERATURE)), TimeFunction.newDefault(), new UnitDouble(0, SIUS.getInstance().getUnit(UnitSystem.HEAT_FLUX)), TimeFunction.newDefault(), 0.9, Variant.def(), false);
    }
    return s_defaultFixedHeatFluxTR;
  }

  public static TempRegulation newFixedTempTR(UnitDouble temperature, TimeFunction tempRamp, double emissivity, Variant htCoef, boolean log) {
    return new TempRegulation(ThermalBCs.newFixedTempBCs(temperature, tempRamp, emissivity), htCoef, log, getDefaultCalculatedTemp());
  }

  private static TempRegulation s_defaultFixedTempTR=null;
  public static TempRegulation defaultFixedTempTR() {
    if (s_defaultFixedTempTR==null) {
      s_defaultFixedTempTR=newFixedTempTR(new UnitDouble(0, SIUS.getInstance().getUnit(UnitSystem.TEMPERATURE)), TimeFunction.newDefault(), 0.9, Variant.def(), false);
    }
    return s_defaultFixedTempTR;
  }

  /**
   * The calculated-temperature kind carries only emissivity in its boundary conditions and is the
   * only kind whose d_calculatedTemp is true.
   */
  public static TempRegulation newCalcTempTR(double emissivity, Variant htCoef, boolean log) { return new TempRegulation(ThermalBCs.newCalcTempBCs(emissivity), htCoef, log, true); }

  private static TempRegulation s_defaultCalcTempTR=null;
  public static TempRegulation defaultCalcTempTR() {
    if (s_defaultCalcTempTR==null) {
      s_defaultCalcTempTR=newCalcTempTR(0.9, Variant.def(), false);
    }
    return s_defaultCalcTempTR;
  }

  /** Returns the default temperature regulation */
  public static TempRegulation newDefault() { return new TempRegulation(ThermalBCs.newDefaultBCs(), getDefaultHTCoef(), getDefaultLog(), getDefaultCalculatedTemp()); }

  /**
   * newAdiabaticBCs ignores any emissivity and fixes it at 1.0.
   */
  public static TempRegulation newAdiabaticTR(Variant htCoef, boolean log) {
    return new TempRegulation(ThermalBCs.newAdiabaticBCs(), htCoef, log, getDefaultCalculatedTemp());
  }

  private static TempRegulation s_defaultAdiabaticTR=null;
  public static TempRegulation defaultAdiabaticTR() {
    if (s_defaultAdiabaticTR==null) {
      s_defaultAdiabaticTR=newAdiabaticTR(Variant.def(), false);
    }
    return s_defaultAdiabaticTR;
  }

  /**
   * Matches the 0.9 literal used by the default*TR factories and by newDefaultBCs.
   */
  public static double getDefaultEmissivity() { return 0.9; }
  /** Deprecated; see getDefaultHTCoef. Always returns null */
  @Deprecated
  public static UnitDouble getDefaultHtCoef_legacy() {
    return null;
  }

  public static Variant getDefaultHTCoef() {
    return HTCOEF_PROFILE.getDefault();
  }

  public static boolean getDefaultLog() { return false; }
  public static boolean getDefaultAdiabatic() { return false; }
  public static boolean getDefaultCalculatedTemp() { return false; }

  public boolean isNetHeatFluxTR() { return (d_thermalBCs.d_netHeatFlux!=null); }
  public boolean isAdiabaticTR() { return d_thermalBCs.d_isAdiabatic; }
  /**
   * Fixed temperature is the fallthrough case. newDefault() has null fluxes, is not adiabatic and
   * has a false calculated flag, so it is classified as fixed temperature even though d_temp is
   * null.
   */
  public boolean isFixedTempTR() { return (!isNetHeatFluxTR() && !isAdiabaticTR() && !isGrossFluxTR() && !isCalcTempTR()); }
  public boolean isCalcTempTR() { return d_calculatedTemp; }
  /**
   * Only newTotalHeatFluxBCs fills the convective flux.
   */
  public boolean isGrossFluxTR() { return (d_thermalBCs.d_convHeatFlux!=null); }

  // --------------------- interface Object ---------------------

  public boolean equals(Object obj) {
    // Compares the coefficient, the log flag and the boundary conditions; d_calculatedTemp is not
    // part of equality.
    if (!(obj instanceof TempRegulation)) return false;
    TempRegulation reg=(TempRegulation)obj;
    return (theUtil.equal(d_heatTransferCoef, reg.d_heatTransferCoef) && d_logarithmic==reg.d_logarithmic && d_thermalBCs.equals(reg.d_thermalBCs));
  }

  /**
   * The kind of boundary condition is encoded by which fields are non-null, so each factory below
   * leaves the unused fields null.
   */
  public static class ThermalBCs implements Serializable {
    static final long serialVersionUID=1L;
    public final UnitDouble d_temp;
    public final UnitDouble d_convHeatFlux;
    public final UnitDouble d_netHeatFlux;
    public final TimeFunction d_tempRamp;
    public final TimeFunction d_convFluxRamp;
    public final TimeFunction d_netFluxRamp;
    public final double d_emissivity;
    public final boolean d_isAdiabatic;

    private ThermalBCs(UnitDouble temp, TimeFunction tempRamp, UnitDouble convFlux, TimeFunction convRamp, UnitDouble netFlux, TimeFunction netRamp, double emissivity, boolean isAdiabatic) {
      d_temp=temp;
      d_tempRamp=tempRamp;
      d_convHeatFlux=convFlux;
      d_convFluxRamp=convRamp;
      d_netHeatFlux=netFlux;
      d_netFluxRamp=netRamp;
      d_emissivity=emissivity;
      d_isAdiabatic=isAdiabatic;
    }

    /**
     * Folds the same eight fields that equals compares: start at 7, then hash = 31*hash + field
     * hash for each field in turn.
     */
    public int hashCode() {
      int hash=7;
      hash=31*hash+theUtil.hashCode(d_temp);
      hash=31*hash+theUtil.hashCode(d_tempRamp);
      hash=31*hash+theUtil.hashCode(d_netHeatFlux);
      hash=31*hash+theUtil.hashCode(d_netFluxRamp);
      hash=31*hash+theUtil.hashCode(d_convHeatFlux);
      hash=31*hash+theUtil.hashCode(d_convFluxRamp);
      hash=31*hash+theUtil.hashCode(d_emissivity);
      hash=31*hash+theUtil.hashCode(d_isAdiabatic);
      return hash;
    }

    public boolean equals(Object obj) {
      if (!(obj instanceof ThermalBCs)) return false;
      ThermalBCs bcs=(ThermalBCs)obj;
      return (theUtil.equal(d_temp, bcs.d_temp) && theUtil.equal(d_tempRamp, bcs.d_tempRamp) && theUtil.equal(d_netHeatFlux, bcs.d_netHeatFlux) && theUtil.equal(d_netFluxRamp, bcs.d_netFluxRamp) && theUtil.equal(d_convHeatFlux, bcs.d_convHeatFlux) && theUtil.equal(d_convFluxRamp, bcs.d_convFluxRamp) && theUtil.equal(d_emissivity, bcs.d_emissivity) && theUtil.equal(d_isAdiabatic, bcs.d_isAdiabatic));
    }

    public static ThermalBCs newFixedTempBCs(UnitDouble temp, TimeFunction tempRamp, double emissivity) { return new ThermalBCs(temp, tempRamp, null, null, null, null, emissivity, false); }
    /**
     * Adiabatic conditions carry no values or ramps, only the flag and emissivity 1.0.
     */
    public static ThermalBCs newAdiabaticBCs() { return new ThermalBCs(null, null, null, null, null, null, 1.0, true); }
    public static ThermalBCs newNetHeatFluxBCs(UnitDouble netFlux, TimeFunction netFluxRamp, double emissivity) { return new ThermalBCs(null, null, null, null, netFlux, netFluxRamp, emissivity, false); }
    public static ThermalBCs newTotalHeatFluxBCs(UnitDouble temp, TimeFunction tempRamp, UnitDouble convFlux, TimeFunction convFluxRamp, double emissivity) { return new ThermalBCs(temp, tempRamp, convFlux, convFluxRamp, null, null, emissivity, false); }
    public static ThermalBCs newCalcTempBCs(double emissivity) { return new ThermalBCs(null, null, null, null, null, null, emissivity, false); }
    /**
     * Values stay null while every ramp is set to the default time function, so none of the
     * flux-based queries match.
     */
    public static ThermalBCs newDefaultBCs() { return new ThermalBCs(null, TimeFunction.newDefault(), null, TimeFunction.newDefault(), null, TimeFunction.newDefault(), getDefaultEmissivity(), false); }
  }

  /**
   * A null coefficient after default reading marks a stream saved before the Variant field
   * existed. The field is final, so it is set reflectively from the legacy d_htCoef. If that
   * fails, the stack trace is printed and the field stays null.
   */
  private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
    ois.defaultReadObject();
    if (d_heatTransferCoef==null) {
      try {
        theUtil.assignFinalField(this, "d_heatTransferCoef", Variant.constOrDefault(d_htCoef));
      } catch (Exception e) { e.printStackTrace(); }
    }
  }

}
