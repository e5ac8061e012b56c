/*
 * Exposes the app's quit operation as an Exit hook that has no key code.
 */
package evdator.actions;

import java.awt.event.KeyEvent;

import evdator.Intl;
import evdator.EvdatorApp;

/**
 * Exit from Merlin.
 */
public class Exit {
    public static final UIHook UI_HOOK =
            new UIHook(EvdatorApp.getApp().getQuitOp(true), Intl.intl("E&xit"), KeyEvent.VK_UNDEFINED);

}
