/*
 * Provides the Properties action, which handles background images only. It is enabled when exactly
 * one item is selected and that item is a BGImage. Running it shows the image dialog on the UI
 * side and, unless cancelled, applies the result under a write lock as one undo step.
 */
package evdator.actions;

import java.util.Set;

import melvotra.scene3d.IntermediateGraphicsXfer;
import melvotra.scene3d.gui.BGImageDlg;
import melvotra.util.Events;
import melvotra.util.IEventObserver;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.MerlinSelectionModel;
import evdator.data.EvdatorData;
import evdator.data.image.BGImage;

/**
 * Action to edit properties of the selected item.
 */
public class EditProps extends AMerlinOp implements IEventObserver
{
	public static final UIHook UI_HOOK = new UIHook(new EditProps(), Intl.intl("Properties..."));
	
	private EditProps()
	{
		SelectionObserver.add(this, Object.class);
		update(null);
	}
	
	@Override
	public void update(Events events)
	{
		EvdatorApp app = EvdatorApp.getApp();
		EvdatorData md = app.getData();
		MerlinSelectionModel sel = md.selection;
		// Requires the selection to be all background images and exactly one item in total.
		boolean enabled = sel.isExclusive(BGImage.class) && sel.getSelectionCount() == 1;
		setEnabled(enabled);
	}
	
	@Override
	public void run(EvdatorApp app, EvdatorData md)
	{
		MerlinSelectionModel sel = md.selection;
		if (sel.isExclusive(BGImage.class))
		{
			editBGImage(app, md);
		}
	}
	
	private static void editBGImage(EvdatorApp app, EvdatorData md)
	{
		Set<BGImage> images = md.selection.getSelected(BGImage.class);
		if (images.isEmpty())
			return;
		// Only the first selected image is edited.
		BGImage i = images.iterator().next();
		
		// The transfer object is released in the finally block, whether the dialog is cancelled,
		// fails or succeeds.
		IntermediateGraphicsXfer<String> igx = new IntermediateGraphicsXfer<String>();
		try
		{
			// md.ui runs the dialog on the UI side and returns its result; null means cancelled.
			BGImageDlg.ImageInfo result = md.ui(() -> AddBGImage.editBGImage(app.getActiveFrame(), i, igx));
			if (result == null)
				return;
			
			try (EvdatorData.WriteLock lock = md.lockWrite())
			{
				Undo.begin(Intl.intl("Edit Image"));
				// The old image state is recorded before the new info is applied, so undo restores
				// it.
				Undo.insertUndoEntry_restore(md, i);
				
				AddBGImage.applyBGInfo(i, result);
				
				Undo.end(md);
			}
		}
		finally { igx.release(); }
	}
}
