package eltabex.domain.signals;

/** An input pin taking logic signals. */
public interface ILogicInPin extends IInPin
{
}
