/*
 * Creates walls with the two-point tool. The status bar shows the first point, then the second
 * point with the straight-line length between them. Holding Shift makes the builder's wall width
 * negative, and releasing Shift makes it positive again. The tool reports itself enabled only when
 * the data's floors contain at least one SchematicRoom.
 */
package evdator.mv.tools;

import java.awt.event.KeyEvent;

import javax.vecmath.Point3d;

import evdator.Intl;
import evdator.builders.WallSubBuilder;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.mv.ModelView;

/**
 * Interaction tool for creating new walls.
 * 
 */
public class NewWallSubTool extends ANewTwoPointTool<WallSubBuilder> implements IConditionallyEnabledTool {
    public NewWallSubTool(ModelView mv) {
        super(mv);
    }

    @Override
    protected int getTolMode() {
        // Returns tolerance mode 0, whereas the rectangle tool returns 1.
        return 0;
    }

    @Override
    protected String getShapeName() {
        return Intl.intl("Wall");
    }

    @Override
    protected String getOnePointMessage(Point3d p1) {
        return (p1 == null) ? 
            "" :
            String.format(Intl.intl("Wall - First point: %s"), toString(p1));
    }

    @Override
    protected String getTwoPointMessage(Point3d p1, Point3d p2) {
        if ((p1 == null) || (p2 == null)) return "";

        // Uses the full 3D distance, reported as the wall length. For example, points (0,0,0) and
        // (3,4,0) give 5.
        double width = p2.distance(p1);
        
        return String.format(
            Intl.intl("Wall - Second point: %s - length=%s"),
            toString(p2),
            toString(width));
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // Using -abs on press and abs on release sets the sign without flipping it, so repeated
        // press events from key auto-repeat leave the width negative.
        pauseRepaint();

        super.keyPressed(e);

        // While shift is held, the wall width is negative.
        if (e.getKeyCode() == KeyEvent.VK_SHIFT)
            props().setWidth(-Math.abs(props().getWidth()));

        resumeRepaint(true);
    }

    @Override
    public void keyReleased(KeyEvent e) {
        pauseRepaint();

        super.keyReleased(e);

        // Releasing shift makes the wall width positive again.
        if (e.getKeyCode() == KeyEvent.VK_SHIFT)
            props().setWidth(Math.abs(props().getWidth()));

        resumeRepaint(true);
    }

    @Override
    public boolean isEnabled(EvdatorData vd) {
        // Any SchematicRoom on any floor enables the tool.
        return !vd.floors.flatten(SchematicRoom.class).isEmpty();
    }
}
