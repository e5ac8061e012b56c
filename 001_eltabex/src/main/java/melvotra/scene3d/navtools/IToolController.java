package melvotra.scene3d.navtools;

import java.awt.Component;

import org.jscience.physics.units.Unit;

import melvotra.animate.IAnimSession;
import melvotra.gui.colorscheme.ColorMgr;
import melvotra.gui.guiStatusMessage;
import melvotra.gui.tool.IDeviceManager;
import melvotra.gui.tool.Tool;
import melvotra.scene3d.nativebuffered.ModelScene;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.util.TypedProp;

/** What cursor tools need from the view they work in. */
public interface IToolController
{
	/** A slow background task started; running cancel stops it. */
	void backgroundTaskStarted(Runnable cancel);

	void backgroundTaskEnded(Runnable cancel);

	/** Ends the tool; @return true if anything changed */
	boolean endTool(Tool tool, boolean cancelled);

	IAnimSession getAnimSession();

	ColorMgr getColors();

	IDeviceManager getDevices();

	/** @return {native length unit, display length unit} */
	@SuppressWarnings("rawtypes")
	Unit[] getLengthUnits();

	<T> T getPreference(TypedProp<T> pref);

	Component getRenderComp();

	GeomPicker getSnapper();

	/** @return where tools show their status, null if nowhere */
	guiStatusMessage getStatusMessage();

	/** @return the scenes tools show their displays in, first the main one */
	ModelScene[] getToolScenes();
}
