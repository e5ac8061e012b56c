package evdator.actions;

import melvotra.gui.Trackable;

/**
 * A Trackable that also gives a message, a note and a cancel flag for progress display.
 */
public interface INamedTrackable extends Trackable {
	String getMessage();
	String getNote();
	
	public void setCancelled(boolean cancelled);
	
	//indeterminate states mean that we don't know how much progress has been made
	//the downside of this is that the progress bar does not look as good
	//calling this too often requires frequent refreshing of the progress bar.
	//this function will be queried to determine if the progress bar needs to be updated
	boolean isIndeterminate();
}
