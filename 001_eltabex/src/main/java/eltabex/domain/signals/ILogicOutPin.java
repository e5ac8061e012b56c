package eltabex.domain.signals;

/** An output pin carrying a logic (on/off) signal. */
public interface ILogicOutPin extends IOutPin
{
}
