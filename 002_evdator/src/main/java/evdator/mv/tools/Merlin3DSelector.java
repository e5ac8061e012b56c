/*
 * Turns single clicks and box drags in the 3D view into selection changes. Each path wraps its
 * work in an AMerlinOp that UIHook.run executes without a wait cursor. Inside the op it finds hits
 * that pass getSelectionFilter and hands them, together with four flags read from the mouse event,
 * to MerlinSelectionLogic. The flags are: Ctrl adds to the selection, Alt selects the parent, a
 * left double click edits, and a popup trigger shows meta data.
 */
package evdator.mv.tools;

import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.function.Predicate;

import javax.vecmath.Point2d;

import melvotra.scene3d.navtools.CursorTool;
import melvotra.scene3d.navtools.ISelectionLogic;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomPicker;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.util.theUtil;

import evdator.EvdatorApp;
import evdator.actions.AMerlinOp;
import evdator.actions.UIHook;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.util.MerlinSelectionLogic;

public class Merlin3DSelector implements ISelectionLogic {

    /**
     * Shared by the single and multiple selection paths of this instance.
     */
    private final MerlinSelectionLogic d_selLogic;

    public Merlin3DSelector(GeomPicker snapper) {
        d_selLogic = new MerlinSelectionLogic();
    }

    /** return an IIsectFilter for IMerlinObj with non-calculated geometry; called from within selectSingle/selectMultiple. For customizing selection behavior */
    protected IIsectFilter getSelectionFilter(final CursorTool tool) {
        return new DefaultFilter(IMerlinObj.class, (Predicate<GeomType>) gt -> !gt.isCalculated );
    }

    @Override
    public void selectSingle(final CursorTool tool, final MouseEvent e, final Point2d viewPoint, final GeomPicker picker) {
        AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(EvdatorApp app, EvdatorData md) {
                // Picking runs inside the op body, when UIHook executes it with the app and data
                // it supplies, not when selectSingle is called.
                Collection<IsectInfo> isects = ISelectionLogic.find(tool, picker, viewPoint, getSelectionFilter(tool));
                d_selLogic.handleSelectionSingle(app, md, e.getComponent(), e.getLocationOnScreen(), shouldAddToSel(e),
                        shouldSelectParent(e), shouldEditObjs(e), shouldShowMeta(e), getSelectedFromIsects(isects));
            }
        };

        UIHook.run(e.getComponent(), "Merlin3DSelector.selectSingle", op, UIHook.NO_WAIT_CURSOR);
    }

    @Override
    public void selectMultiple(final CursorTool tool, final MouseEvent e, final Point2d viewPoint1, final Point2d viewPoint2,
            final GeomPicker picker) {
        AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(EvdatorApp app, EvdatorData md) {
                // The box search already yields the objects, unlike the single path, which maps
                // intersection records to their objects.
                Collection<Object> objects = ISelectionLogic.find(tool, picker, viewPoint1, viewPoint2, getSelectionFilter(tool));
                d_selLogic.handleSelectionMultiple(app, md, e.getComponent(), e.getLocationOnScreen(), shouldAddToSel(e),
                        shouldSelectParent(e), shouldEditObjs(e), shouldShowMeta(e), objects);
            }
        };

        UIHook.run(e.getComponent(), "Merlin3DSelector.selectMultiple", op, UIHook.NO_WAIT_CURSOR);
    }

    @SuppressWarnings("static-method")
    private boolean shouldAddToSel(MouseEvent e) {
        // Uses the extended modifier mask, so Ctrl still counts while other modifiers are held;
        // for example, Ctrl+Shift also adds to the selection.
        return (e.getModifiersEx() & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK;
    }

    @SuppressWarnings("static-method")
    private boolean shouldSelectParent(MouseEvent e) {
        return e.isAltDown();
    }

    @SuppressWarnings("static-method")
    private boolean shouldEditObjs(MouseEvent e) {
        // Only a double click of button 1 means edit; a right double click does not.
        return e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2;
    }

    @SuppressWarnings("static-method")
    private boolean shouldShowMeta(MouseEvent e) {
        // Popup-trigger timing depends on the platform in AWT: some platforms report it on press
        // and others on release.
        return e.isPopupTrigger();
    }

    /**
     * Yields each intersection's picked object rather than the intersection record.
     */
    private static Collection<Object> getSelectedFromIsects(Collection<IsectInfo> isects) {
        // grab the actual objects from under the cursor, not just the selection value
        return theUtil.map(isects, obj -> obj.obj );
    }

}
