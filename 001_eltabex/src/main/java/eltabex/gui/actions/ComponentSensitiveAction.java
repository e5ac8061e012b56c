package eltabex.gui.actions;

import javax.swing.Action;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import eltabex.EltaBex;
import eltabex.PyroMod;

import melvotra.gui.guiAction;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

/**
 * An action on the objects selected in the model (a context action): it enables itself from the model's
 * selection, re-evaluated whenever the selection or the model's objects change.
 */
public abstract class ComponentSensitiveAction extends guiAction
{
	private static final long serialVersionUID = 1L;

	/** Kept here: the model's events hold their observers weakly. */
	private final transient IEventObserver d_selObserver;

	public ComponentSensitiveAction(String name)
	{
		super(name);
		EltaBex app = EltaBex.getApp();
		if (app != null)
		{
			d_selObserver = this::selectionChanged;
			app.getMediator().getEvents().addObserver(d_selObserver);
		}
		else
		{
			d_selObserver = null;
		}
	}

	private void selectionChanged(Events events)
	{
		IEventRecord<Object> evts = events.getEvents(Object.class);
		if (evts.containsChange(PyroMod.EVT_SEL) || evts.containsChange(PyroMod.EVT_MODEL_CHANGED)
				|| evts.hasAddedObjs() || evts.hasRemovedObjs())
		{
			if (SwingUtilities.isEventDispatchThread())
			{
				updateEnabled();
			}
			else
			{
				SwingUtilities.invokeLater(this::updateEnabled);
			}
		}
	}

	/** Enables the action if the model's selection holds what it acts on. */
	@Override
	public abstract void updateEnabled();

	/** The shortcut of the action (null: none), shown in its menu items. */
	public void setKeyStroke(KeyStroke ks)
	{
		putValue(Action.ACCELERATOR_KEY, ks);
	}
}
