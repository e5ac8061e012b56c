package eltabex.domain.devices.detectors;

import java.util.Objects;

import org.jscience.physics.units.SI;

import melvotra.units.UnitDouble;

/**
 * The smoke detector model of FDS (<tt>QUANTITY='CHAMBER OBSCURATION'</tt>): the smoke entering the chamber lags
 * the outside by the dwell times <tt>ALPHA_E*u^BETA_E</tt> and <tt>ALPHA_C*u^BETA_C</tt> (u: the gas speed); the
 * detector activates at the <tt>ACTIVATION_OBSCURATION</tt>. Heskestad's model of characteristic length L is
 * ALPHA_C=L, BETA_C=-1, ALPHA_E=BETA_E=0. The default is FDS's (Heskestad, L = 1.8 m, 3.24 %/m).
 */
public class SmokeLinkModel extends ALinkModel
{
	private static final long serialVersionUID = 1L;

	private double d_alphaE;
	private double d_betaE;
	private double d_alphaC = 1.8;
	private double d_betaC = -1;
	/** In % per meter. */
	private UnitDouble d_activationObscuration = new UnitDouble(3.24, SI.METER.pow(-1).multiply(0.01));

	public SmokeLinkModel(String name)
	{
		super(name);
	}

	/** Sets the four dwell-time parameters (Cleary's model; Heskestad's is ALPHA_C=L, BETA_C=-1). */
	public void setCleary(double alphaE, double betaE, double alphaC, double betaC)
	{
		d_alphaE = alphaE;
		d_betaE = betaE;
		d_alphaC = alphaC;
		d_betaC = betaC;
		changedEvt();
	}

	public double getAlphaE()
	{
		return d_alphaE;
	}

	public double getBetaE()
	{
		return d_betaE;
	}

	public double getAlphaC()
	{
		return d_alphaC;
	}

	public double getBetaC()
	{
		return d_betaC;
	}

	public UnitDouble getActivationObscuration()
	{
		return d_activationObscuration;
	}

	public void setActivationObscuration(UnitDouble activationObscuration)
	{
		d_activationObscuration = activationObscuration;
		changedEvt();
	}

	@Override
	public boolean equals(Object obj)
	{
		return obj == this || super.equals(obj) && obj instanceof SmokeLinkModel m && d_alphaE == m.d_alphaE
				&& d_betaE == m.d_betaE && d_alphaC == m.d_alphaC && d_betaC == m.d_betaC
				&& Objects.equals(d_activationObscuration, m.d_activationObscuration);
	}

	@Override
	public int hashCode()
	{
		return super.hashCode();
	}
}
