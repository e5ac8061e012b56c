/*
 * Builds a polygon one vertex at a time from mouse and key input, keeping all geometry state in
 * the PolyBuilder returned by props(). Mouse moves show a preview test point at the planar add
 * location, and left releases commit that location as a vertex. A right release either closes the
 * polygon and finishes the tool, or cancels both the builder and the tool. Enter also closes the
 * polygon. The app's undo and redo hotkeys are sent to the builder while this tool is active, and
 * consumeKeyEvent claims those keystrokes.
 */
package evdator.mv.tools;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.KeyStroke;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.actions.Shortcut;
import evdator.actions.EvdatorShortcuts;
import evdator.builders.PolyBuilder;
import evdator.mv.ModelView;

/**
 * Interaction tool for creating new polys.
 * 
 */
public class NewPolyTool extends NewPlanarGeomTool<PolyBuilder> {
    public NewPolyTool(ModelView mv) {
        super(mv, new Func());

        // A right click is handled in Func.mouseReleased, which chooses between closing and
        // cancelling, so the base class must not cancel on it first.
        setCancelOnRightClick(false);
    }

    private void addTestPoint(Point2d p) {
        // A null location means there was no planar hit, so no preview point is added.
        if (p == null) return;

        props().addTestPoint(p);
    }

    @Override
	public boolean cancel() {
        // The builder's state is cleared before the base tool's cancel runs.
        props().cancel();
    	return super.cancel();
    }
    
    @Override
    public void keyPressed(KeyEvent e) {
        super.keyPressed(e);

        switch (e.getKeyCode()) {
        case KeyEvent.VK_ENTER:
            // Unlike a right click, Enter only closes the builder's polygon here; finish() is not
            // called.
            props().closePoly(e.getComponent());
            break;
        }
        
        // Check for shortcuts...
        if (isToolUndoEvent(e, props())) {
        	props().undo();
        	repaintSurface();
        }
        
        if (isToolRedoEvent(e, props())) {
        	props().redo();
        	repaintSurface();
        }        
    }
    
    @Override
    public boolean consumeKeyEvent(KeyEvent e) {
    	// Returning true for the undo and redo keystrokes keeps them here, so keyPressed applies
    	// them to the builder's history.
    	return super.consumeKeyEvent(e) || isToolUndoEvent(e, props()) || isToolRedoEvent(e, props());
    }
    
    private boolean isToolUndoEvent(KeyEvent evt, PolyBuilder builder) {
    	return isShortcutEvent(EvdatorShortcuts.UNDO, evt);
    }
    
    private boolean isToolRedoEvent(KeyEvent evt, PolyBuilder builder) {
    	return isShortcutEvent(EvdatorShortcuts.REDO, evt);
    }
    
    /**
     * Matches the event's keystroke against the one bound to the shortcut's ID in the app's hotkey
     * table; returns false when there is no app instance or no binding.
     */
    private static boolean isShortcutEvent(Shortcut sc, KeyEvent evt) {
    	if (EvdatorApp.getApp() == null) return false;
    	
    	KeyStroke ks = EvdatorApp.getApp().getHotkeys().getUiHelper().getKeyStrokeForID(sc.getKey());
    	KeyStroke ksEv = KeyStroke.getKeyStrokeForEvent(evt);
    	
    	return ks != null && ks.equals(ksEv);
    }

    @Override
    protected String getShapeName() {
        return Intl.intl("Polygon");
    }

    @Override
    protected String getStatusMessage() {
        List<Point2d> points = props().getPoints();
        int num = points.size();

        // With no points yet, the message shows the pending add location; otherwise it shows the
        // last placed point. For example, after three points num is 3 and the message reads
        // "Polygon - Point 3: " followed by the third point.
        Point3d nextPoint = points.isEmpty() ? 
            getAddLoc() : 
            getLoc(points.get(points.size()-1));

        return (nextPoint == null) ?
            "" :
            String.format(Intl.intl("Polygon - Point %d: %s"), num, toString(nextPoint));    
    }

    protected static class Func extends NewPlanarGeomTool.Func<PolyBuilder, NewPolyTool> {  
        @Override 
		public java.awt.Cursor getCursor(NewPolyTool tool) {
        	return null;
        }
        
        @Override
        public void mouseExited(NewPolyTool tool, MouseEvent e) {
            tool.props().cancelTestPoint();
        }

        @Override
        public void mouseMoved(NewPolyTool tool, MouseEvent e) {
            // Once the polygon is complete, mouse moves no longer change the preview.
            if (tool.props().isComplete()) return;

            // The old test point is removed and the new one added between pause() and resume() on
            // the builder.
            tool.props().pause();
            Point2d addLoc = tool.getPlanarAddLoc();
            if (addLoc != null) {
                tool.props().cancelTestPoint();
                tool.addTestPoint(addLoc);
            }
            tool.props().resume();
        }

        @Override
        public void mouseReleased(NewPolyTool tool, MouseEvent e) {
            switch (e.getButton()) {
            case MouseEvent.BUTTON1:
                Point2d addPoint = tool.getPlanarAddLoc();
                if (addPoint != null)
                    tool.props().addPoint(addPoint);

                break;
            case MouseEvent.BUTTON3:
                // A right release with a closable polygon commits it; otherwise the partial
                // polygon is discarded.
                if (tool.props().canClosePoly()) {
                    tool.props().closePoly(e.getComponent());
                    tool.finish();
                } else {
                    tool.props().cancel();
                    tool.cancel();
                }

                break;
            }
        }
    }
}
