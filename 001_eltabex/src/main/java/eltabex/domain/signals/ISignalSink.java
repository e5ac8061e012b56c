package eltabex.domain.signals;

/** An object driven by signals: activated by a control or device through its input pin. */
public interface ISignalSink
{
	IInPin getInputPin();
}
