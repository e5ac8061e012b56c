/*
 * A Swing animation session whose viewport starts as DefAnimViewport and can be replaced.
 */
package evdator.mv.animate.session;

import melvotra.animate.SwingAnimSession;

public class MVAnimSession extends SwingAnimSession {
    public IAnimViewport viewport = new DefAnimViewport();
}
