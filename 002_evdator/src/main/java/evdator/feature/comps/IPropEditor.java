package evdator.feature.comps;

import evdator.util.MerlinProps;

/**
 * specialization of {@link evdator.gui.IPropEditor} that can display props and react
 * accordingly through the command worker. The props class that defines the
 * properties is specified by the <code>PropType</code> generic.
 * 
 */
public interface IPropEditor<PropType extends MerlinProps> extends evdator.gui.IPropEditor
{
    /**
     * Sets the props object this editor shows; props() returns the one currently set.
     */
    public void setProps (PropType props);

    public PropType props ();
}
