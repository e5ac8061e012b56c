/*
 * Creates stairs with the one-point corridor tool. Holding Shift turns on the builder's run shift
 * and holding Control turns on its rise shift. Each shift is set on press and cleared on release,
 * with repaint paused around the change.
 */
package evdator.mv.tools;

import java.awt.event.KeyEvent;

import evdator.builders.StairBuilder;
import evdator.mv.ModelView;

/**
 * Interaction tool for creating new stairs.
 * 
 */
public class NewStairTool1Pt extends NewCorrTool1Pt<StairBuilder> {
    public NewStairTool1Pt(ModelView mv) {
        super(mv);
    }

    @Override
    public void keyPressed(KeyEvent e) {
        pauseRepaint();
        
        super.keyPressed(e);

        // Each key sets its own flag, so Shift and Control can be held together and both shifts
        // are active at once.
        switch (e.getKeyCode()) {
        case KeyEvent.VK_SHIFT:
            props().shiftRun(true);
            break;
        case KeyEvent.VK_CONTROL:
            props().shiftRise(true);
                break;
        }

        resumeRepaint();
    }

    @Override
    public void keyReleased(KeyEvent e) {
        pauseRepaint();
        
        super.keyReleased(e);

        switch (e.getKeyCode()) {
        case KeyEvent.VK_SHIFT:
            props().shiftRun(false);
            break;
        case KeyEvent.VK_CONTROL:
            props().shiftRise(false);
            break;
        }
        
        resumeRepaint();
    }
}
