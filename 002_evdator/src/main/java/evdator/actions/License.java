/*
 * Menu action that opens the license activation dialog modally, for the active frame and the
 * license manager singleton.
 */
package evdator.actions;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.EvdatorLM;
import evdator.data.EvdatorData;
import evdator.gui.ActivationDlg;

public class License extends AMerlinOp{
	public static final UIHook UI_HOOK=new UIHook(new License(),Intl.intl("&License...,-,Evdator License,Edit license settings"));

	@Override
	public void run(EvdatorApp app,EvdatorData md){
		ActivationDlg dlg=new ActivationDlg(app.getActiveFrame(),EvdatorLM.getInstance());
		if(dlg.doModal()==1){
		}
	}
}
