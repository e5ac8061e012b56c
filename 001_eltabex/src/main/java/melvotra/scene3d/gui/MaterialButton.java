/*
 * A button that shows the current material, or that there is none or several, and opens a chooser
 * when clicked. A choice replaces the material, marks the button modified and is passed to the
 * observers; a cancelled choice changes nothing.
 */
package melvotra.scene3d.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JButton;

import melvotra.gui.ColorIcon;
import melvotra.gui.Modifiable;
import melvotra.scene3d.geom.IAdvancedMaterial;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatChannel;
import melvotra.util.CancelledException;
import melvotra.util.IObservable;
import melvotra.util.IObserver;
import melvotra.util.ObservableProxy;

/**
 * A button showing a material (its name and diffuse color) that lets the user choose another; observers hear
 * of a choice.
 */
public class MaterialButton<MatT extends IMaterial> extends JButton implements IObservable, Modifiable
{
	private static final long serialVersionUID = 1L;

	/** Lets the user choose a material. */
	@FunctionalInterface
	public interface IChooser<MatT>
	{
		/** @throws CancelledException if the user chose nothing */
		MatT choose(Component parent, Object current) throws CancelledException;
	}

	private final IChooser<MatT> d_chooser;
	private final ObservableProxy d_observers = new ObservableProxy(this);
	private MatT d_material;
	/**
	 * Set by setMultiple and cleared by setMaterial; while it is set, the material is null and the
	 * chooser is given no current material.
	 */
	private boolean d_multiple;
	private boolean d_modified;

	public MaterialButton(IChooser<MatT> chooser)
	{
		d_chooser = chooser;
		addActionListener(e -> choose());
		// Shows the initial state, with no material.
		showMaterial();
	}

	private void choose()
	{
		try
		{
			MatT chosen = d_chooser.choose(this, d_multiple ? null : d_material);
			setMaterial(chosen);
			setModified(true);
			// Observers hear of the chosen material only after the button shows it and is marked
			// modified.
			d_observers.modified(chosen);
		}
		catch (CancelledException e)
		{
			// nothing chosen
		}
	}

	public MatT getMaterial()
	{
		return d_material;
	}

	public void setMaterial(MatT mat)
	{
		d_material = mat;
		d_multiple = false;
		showMaterial();
	}

	/** Shows that the objects edited have different materials. */
	public void setMultiple()
	{
		d_material = null;
		d_multiple = true;
		showMaterial();
	}

	private void showMaterial()
	{
		if (d_multiple)
		{
			setText(melvotra.Intl.intl("(multiple)"));
			setIcon(null);
		}
		else if (d_material == null)
		{
			setText(melvotra.Intl.intl("(none)"));
			setIcon(null);
		}
		else
		{
			// The icon shows the diffuse color and is left out when the material has none;
			// advanced materials are labelled by their name, others by toString.
			Color c = d_material.getAttributes().getColor(MatChannel.DIFFUSE);
			setText(d_material instanceof IAdvancedMaterial am ? am.getName() : d_material.toString());
			setIcon(c == null ? null : new ColorIcon(c));
		}
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	@Override
	public void setModified(boolean modified)
	{
		// Only choose sets this to true; setMaterial does not, so a material set by code leaves
		// the flag alone.
		d_modified = modified;
	}

	@Override
	public void addObserver(IObserver observer, boolean weakRef)
	{
		d_observers.addObserver(observer, weakRef);
	}

	@Override
	public void deleteObserver(IObserver observer)
	{
		d_observers.deleteObserver(observer);
	}
}
