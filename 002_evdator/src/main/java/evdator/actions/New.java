/*
 * Discards the current model after offering to save it, then resets the data under a write lock
 * and resets the view, with rendering paused throughout.
 */
package evdator.actions;

import javax.swing.Icon;

import evdator.Intl;
import evdator.MerlinPrefs;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.unitsystem.EnglishUS;
import evdator.unitsystem.SIUS;

/**
 * Trashes the current model.
 *
 */
public class New extends AMerlinOp
{
	public static final Icon ICON = UIHook.loadIcon("melvotra/gui/graphics/New16.gif");
	public static final UIHook UI_HOOK = new UIHook(
		new New(),
		Intl.intl("&New,N,New Model,Create a new model"),
		ICON);

	@Override
	public void run(EvdatorApp app, EvdatorData md)
	{
		// Stops here when the save prompt says not to continue.
		if (!app.promptSaveIfModified())
		{
			return;
		}
		newModel(app, md);
	}

	/**
	 * Creates a new model for the given scene.
	 */
	public static boolean newModel(EvdatorApp app, EvdatorData md)
	{
		// Rendering is paused before the lock is taken and resumed only after the view is reset.
		app.getModelView().getRenderComp().pauseRender();
		try (EvdatorData.WriteLock lock = md.lockWrite())
		{
			Undo.insertEntry_breakChain(md);
			String unitSystemPref = MerlinPrefs.getString(MerlinPrefs.KEY_UNITSYSTEM_PROP);
			// Uses English units only when the preference matches that system's name; a missing or
			// different preference selects SI.
			if (unitSystemPref != null && unitSystemPref.equals(EnglishUS.getInstance().getSystemName()))
			{
				app.getData().setUnitSystem(EnglishUS.getInstance());
			}
			else
			{
				app.getData().setUnitSystem(SIUS.getInstance());
			}
			// Resets the data after the unit system is set, still under the write lock.
			md.reset();
		}
		app.getModelView().reset();
		app.getModelView().getRenderComp().resumeRender(true);
		// Always returns true.
		return true;
	}
}
