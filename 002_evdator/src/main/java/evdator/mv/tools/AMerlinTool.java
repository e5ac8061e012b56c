package evdator.mv.tools;

import java.awt.event.KeyEvent;

import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.IToolFunction;

import evdator.mv.ModelView;

/**
 * Base of evdator's cursor tools: a {@link CursorTool} working in the {@link ModelView}, which tells the tool
 * when the modifier key goes down and up.
 */
public abstract class AMerlinTool extends CursorTool
{
	private boolean d_modifierDown = false;

	public AMerlinTool(ModelView mv, IToolFunction<? extends CursorTool> func)
	{
		super(mv, func);
	}

	/** @return the model view this tool works in */
	@Override
	public ModelView getModelView()
	{
		return (ModelView)super.getModelView();
	}

	/**
	 * Called when the modifier key ({@link #MODIFIER_KEY}) goes down and again when it comes up: tools flip a
	 * setting (the side of a width ...) while it is held.
	 */
	protected void toggleModifier()
	{
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		boolean toggle = e.getKeyCode() == MODIFIER_KEY && !d_modifierDown;
		super.keyPressed(e);
		if (toggle)
		{
			d_modifierDown = true;
			toggleModifier();
		}
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
		boolean toggle = e.getKeyCode() == MODIFIER_KEY && d_modifierDown;
		super.keyReleased(e);
		if (toggle)
		{
			d_modifierDown = false;
			toggleModifier();
		}
	}
}
