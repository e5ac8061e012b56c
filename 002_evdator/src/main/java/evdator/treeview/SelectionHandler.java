/*
 * Keeps the Swing tree selection and the data selection in step in both directions. update()
 * copies data selection events into the tree selection model. valueChanged() copies tree selection
 * changes back into the data as one undoable step. A one-permit semaphore, taken without blocking,
 * stops each direction from reacting to a change the other direction is making.
 */
package evdator.treeview;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import melvotra.util.EventChannel;
import melvotra.util.Events;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.actions.Undo;
import evdator.data.EvdatorData;

public class SelectionHandler implements TreeSelectionListener
{
	private final EvdatorData				d_data;
	private final TreeSelectionModel		d_tsm;
	private final Model					d_ptm;
	/**
	 * lock() never blocks; it only reports whether the single permit was free.
	 */
	private final Semaphore					d_sema;
	
	public SelectionHandler(EvdatorData md, TreeSelectionModel tsm, Model ptm)
	{
		d_data = md;
		d_tsm = tsm;
		d_ptm = ptm;
		d_sema = new Semaphore(1);
		
		tsm.addTreeSelectionListener(this);
	}

	public boolean	lock()
		{ return(d_sema.tryAcquire()); }
	
	public void		unlock()
		{ d_sema.release(); }

	/**
	 * Applies to added and reparented objects the same rule update() uses for selection-change
	 * events.
	 */
	private boolean	isSelectable(Object obj)
		{ return(d_data.selection.isSelected(obj) && !Util.objectsParentIsSelected(d_data, obj)); }
	
	public void		update(Events events)
	{
		// If the permit is taken, valueChanged is currently pushing tree changes into the data, so
		// this call returns without touching the tree.
		if(!lock()) return;
		
		List<Object>			addedSel = new ArrayList<>();
		List<Object>			removedSel = new ArrayList<>();
		
		for(EventChannel<?> channel : events.getAffectedChannels(Object.class))
		{
			for(Object o : channel.getChangedObjs(EvdatorData.SELECTION_CHANGED))
			{
				// objects whose parent is selected are shown through the parent and are not selected in the tree
				if(d_data.selection.isSelected(o) && !Util.objectsParentIsSelected(d_data, o)) addedSel.add(o);
					else removedSel.add(o);
			}
			for(Object o : channel.getRemovedObjs())
			{
				// A removed object is deselected in the tree only if the data no longer selects
				// it.
				if(!d_data.selection.isSelected(o)) removedSel.add(o);
			}
			for(Object o : channel.getAddedObjs())
			{
				if(isSelectable(o)) addedSel.add(o);
			}
			for(Object o : channel.getChangedObjs(EvdatorData.PARENT_CHANGED))
			{
				if(isSelectable(o)) addedSel.add(o);
			}
		}
	
		// The permit is released on this early return as well.
		if(addedSel.isEmpty() && removedSel.isEmpty()) { unlock(); return; }
	
		TreePath[] removedPaths = d_ptm.getPaths(removedSel);
		TreePath[] addedPaths = d_ptm.getPaths(addedSel);

		// Removals go first, so an object that lands in both lists ends up selected.
		d_tsm.removeSelectionPaths(removedPaths);
		d_tsm.addSelectionPaths(addedPaths);
		
		unlock();
	}
	
	@Override public void	valueChanged(final TreeSelectionEvent evt)
	{
		if(d_ptm.isDragging()) return; // don't change the selection while dragging
		if(!lock()) return;
		
		AMerlinOp op = new AMerlinOp()
		{
			@Override public void	run(EvdatorApp app, EvdatorData md)
			{
				TreePath[] changedNodes = evt.getPaths();
				if(changedNodes.length == 0) return;
					
				try (EvdatorData.WriteLock lock = md.lockWrite())
				{
					Undo.begin(Intl.intl("Select Objects"));			
					// Records the selection before any change, so undo restores it.
					Undo.insertUndoEntry_restoreSelection(md);
			
					for(int i = 0 ; i < changedNodes.length ; ++i)
					{
						assert changedNodes[i] != null;
						Object treeObj = changedNodes[i].getLastPathComponent();
						// Deselections are applied before selections. A node whose parent is
						// selected is not deselected, because it is left out of the tree selection
						// while the data still selects it.
						if(!evt.isAddedPath(i) && !Util.objectsParentIsSelected(d_data, treeObj))
						{
							d_data.selection.deselect(treeObj);
						}
					}				
					for(int i = 0 ; i < changedNodes.length ; ++i)
					{
						assert changedNodes[i] != null;
						Object treeObj = changedNodes[i].getLastPathComponent();
						if(evt.isAddedPath(i)) d_data.selection.select(treeObj);
					}				
					Undo.end(md);
			    	}
			}
		};
		// The permit is released only after UIHook.run returns; any update() that arrives while it
		// is held returns without touching the tree.
		UIHook.run(UIHook.getComponent(evt), "evdator.treeview.SelectionHandler.valueChanged", op, 0);
		unlock();
	}	
	
}
