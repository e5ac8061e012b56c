package evdator.actions;

import melvotra.gui.ActionGroup;
import melvotra.gui.MutuallyExclusiveAction;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

import evdator.EvdatorApp;
import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.data.EvdatorData;
import evdator.unitsystem.EnglishUS;
import evdator.unitsystem.SIUS;
import evdator.unitsystem.UnitSystem;

/**
 * Choice of the unit system values are shown in, SI or English (menu radio items and toolbar toggles).
 * Selecting one switches the model's unit system, so every unit field converts its displayed value, and
 * the unit system preference that new models start with. The choice follows the model's unit system when
 * a model is opened or created.
 */
public class UnitsAction extends MutuallyExclusiveAction implements IEventObserver
{
	private static final long serialVersionUID = 1L;

	public static final UnitsAction SI_ACTION = new UnitsAction(SIUS.getInstance(), Intl.intl("SI"), Intl.intl("Show values in SI units"));
	public static final UnitsAction ENGLISH_ACTION = new UnitsAction(EnglishUS.getInstance(), Intl.intl("English"), Intl.intl("Show values in English units"));

	static
	{
		ActionGroup group = new ActionGroup();
		group.add(SI_ACTION);
		group.add(ENGLISH_ACTION);
		EvdatorData md = EvdatorApp.getAppData();
		if (md != null)
			md.getEvents().addObserver(SI_ACTION);
	}

	private final UnitSystem d_unitSystem;

	private UnitsAction(UnitSystem us, String name, String toolTip)
	{
		super(name, EvdatorApp.getAppData() != null ? EvdatorApp.getAppData().getUnitSystem() == us : us == SIUS.getInstance());
		putValue(SHORT_DESCRIPTION, toolTip);
		d_unitSystem = us;
	}

	/** Switches the model and the preference to this unit system when the action is chosen. */
	@Override
	protected void stateChanged()
	{
		EvdatorData md = EvdatorApp.getAppData();
		if (!isSelected() || md == null || md.getUnitSystem() == d_unitSystem)
			return;
		try (EvdatorData.WriteLock lock = md.lockWrite())
		{
			md.setUnitSystem(d_unitSystem);
		}
		MerlinPrefs.set(MerlinPrefs.KEY_UNITSYSTEM_PROP, d_unitSystem.getSystemName());
	}

	/** Selects the action of the model's unit system after it changed (a model opened or created). */
	@Override
	public void update(Events events)
	{
		EvdatorData md = EvdatorApp.getAppData();
		if (md != null && events.getEvents(EvdatorData.class).hasChangedObjs(EvdatorData.UNITSYSTEM_CHANGED))
			(md.getUnitSystem() == ENGLISH_ACTION.d_unitSystem ? ENGLISH_ACTION : SI_ACTION).setSelected(true);
	}
}
