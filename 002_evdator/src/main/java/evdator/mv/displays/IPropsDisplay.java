/*
 * Contract for a display that accepts a props object and exposes its display.
 */
package evdator.mv.displays;

public interface IPropsDisplay<PropType> {
	public void setProps(final PropType p);

	public IMerlinDisplay getDisplay();
}
