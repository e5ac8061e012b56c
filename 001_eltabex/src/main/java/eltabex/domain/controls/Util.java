package eltabex.domain.controls;

import eltabex.domain.signals.IInPin;

/** Helpers of the controls. */
final class Util
{
	private Util()
	{
	}

	/** True if the logic signal at the input stays on once it turned on (see the signals' Util). */
	static boolean inputLatches(IInPin inPin)
	{
		return eltabex.domain.signals.Util.inputLatches(inPin);
	}
}
