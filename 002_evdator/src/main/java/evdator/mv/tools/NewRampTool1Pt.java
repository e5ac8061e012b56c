/*
 * Creates ramps with the one-point corridor tool. Holding Control turns the builder's slope shift
 * on, and releasing Control turns it off. The base key handling and the slope change happen
 * between pauseRepaint and resumeRepaint.
 */
package evdator.mv.tools;

import java.awt.event.KeyEvent;

import evdator.builders.RampBuilder;
import evdator.mv.ModelView;

public class NewRampTool1Pt extends NewCorrTool1Pt<RampBuilder> {
    public NewRampTool1Pt(ModelView mv) {
        super(mv);
    }

    @Override
    public void keyPressed(KeyEvent e) {
        pauseRepaint();
        
        super.keyPressed(e);

        switch (e.getKeyCode()) {
        case KeyEvent.VK_CONTROL:
            props().shiftSlope(true);
            break;
        }
        
        resumeRepaint();
    }

    @Override
    public void keyReleased(KeyEvent e) {
        pauseRepaint();
        
        super.keyReleased(e);

        switch (e.getKeyCode()) {
        case KeyEvent.VK_CONTROL:
            props().shiftSlope(false);
            break;
        }
        
        resumeRepaint();
    }
}
