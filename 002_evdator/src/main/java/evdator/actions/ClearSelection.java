/*
 * Clears the selection as an undoable step. The action is enabled only while something is
 * selected, and the selection observer keeps that state current.
 */
package evdator.actions;

import melvotra.util.Events;
import melvotra.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.EvdatorData;

public class ClearSelection extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook( new ClearSelection(), Intl.intl( "Clear Selection" ) );

	public ClearSelection()
	{
		SelectionObserver.add( this, Object.class );
		update( null );
	}

	@Override
	public void run( EvdatorApp app, EvdatorData md )
	{
		try ( EvdatorData.WriteLock lock = md.lockWrite() )
		{
			Undo.begin( Intl.intl( "Clear Selection" ) );
			// A selection-restore entry is recorded before clearing, so undo brings the selection
			// back.
			Undo.insertUndoEntry_restoreSelection( md );

			boolean modified = !md.selection.isEmpty();
			md.selection.clear();
			// The modified flag tells Undo.end whether clearing changed anything.
			Undo.end( md, modified );
		}
	}

	@Override
	public void update( Events events )
	{
		EvdatorData md = EvdatorApp.getApp().getData();
		// Without loaded data the enabled state is left unchanged.
		if ( md == null ) return;
		setEnabled( !md.selection.isEmpty() );
	}
}
