/*
 * Shows a scrolling log for a simulation run and reports the user's actions to registered
 * listeners. The main button reads Cancel while the simulation is pending, running or paused, and
 * OK once it is complete. Closing the dialog acts like pressing that button, with a confirmation
 * before a cancel. Button presses and closing become command objects that fireEvent hands to each
 * listener in turn. Log text arrives through printToLog, printToWarn or a java.util.logging
 * handler from createLogHandler, and writeLogText copies it to a stream.
 */
package evdator.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.PrintStream;
import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.text.AttributeSet;

import melvotra.gui.guiDialog;

import evdator.Intl;

public class RunSimDlg extends guiDialog {
  private static final long serialVersionUID = 8942847620837494893L;

  public final static int SIM_PRE = 0,
                   SIM_RUNNING = 1,
                   SIM_PAUSED = 2,
                   SIM_COMPLETE = 3;
  
  private final static String STR_OK = Intl.intl("OK");
  private final static String STR_CANCEL = Intl.intl("Cancel");
  private final static String STR_LOG = Intl.intl("Save Log...");
  
  private final JButton d_btOK, d_btSaveLog;
  private final ScrollingConsole d_log;
  private final List<DlgListener> d_listeners;
  private int d_state = -1; // forces the first setState to apply
  
  public RunSimDlg(JFrame parent) {
    super(parent, Intl.intl("Run Simulation"), guiDialog.OK);
    setResizable(true);
    
    // the stock OK button is reused, and its text records whether it currently means OK or Cancel
    d_btOK = getButton(guiDialog.OK);
    d_btOK.setText(STR_OK);
    d_btSaveLog = new JButton(STR_LOG);
    // Save Log is placed before the OK button
    JButton[] buttons = {d_btSaveLog, d_btOK};
    setButtons(buttons);
    
    d_log = new ScrollingConsole();
    d_log.setPreferredSize(new Dimension(550, 450));

    getDialogPane().setLayout(new BorderLayout());
    getDialogPane().add(d_log, BorderLayout.CENTER);
    
    // listeners are kept and notified in registration order
    d_listeners = new Vector<DlgListener>();

    
    connectToEvent(d_btOK, new EventOK());
    connectToEvent(d_btSaveLog , new EventLog());
  }
  
  /**
   * shows only the file name, e.g. a path ending in runs/a.vnt gives the title "Run Simulation -
   * a.vnt"
   */
  public void setTitleFromPath(String vntFilePath) {
    setTitle(String.format(Intl.intl("Run Simulation - %s"), getName(vntFilePath)));
  }

private static String getName(String filename) {
  return new File(filename).getName();
}

  @Override
  public void setVisible(boolean visible) {
    // hiding a visible dialog goes through okCancel first and stays open if it returns false;
    // showing the dialog, or hiding one already hidden, passes straight through
    if (!visible && isVisible()) {
      if (okCancel() == false) return;
    }
    super.setVisible(visible);
  }

private boolean okCancel() {
  // the button label decides: OK notifies actionOK; Cancel asks first and notifies actionCancel
  // only on Yes. No keeps the dialog open; any other answer, such as closing the prompt, lets it
  // hide without notifying
  if (d_btOK.getText().equals(STR_OK)) {
    fireEvent(new EventOK());
  } else if (d_btOK.getText().equals(STR_CANCEL)) {
    String msg = Intl.intl(
        "Are you sure you would like to cancel?\n" +
        "Simulation progress will be lost.");
    int choice = JOptionPane.showConfirmDialog(this, msg,
        Intl.intl("Cancel"), JOptionPane.YES_NO_OPTION);
    if (choice != JOptionPane.YES_OPTION) {
      return (choice != JOptionPane.NO_OPTION);
    }
    fireEvent(new EventCancel());  
  } else assert false;
  return true;
}

  private void connectToEvent(JButton button, final EventOp op) {
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        fireEvent(op);
      }});   
  }
  
  public void setState(int state) {
    // repeated states are ignored; values other than the four constants are recorded but leave the
    // label unchanged
    if (state == d_state) return;
    d_state = state;
    switch (state) {
    case SIM_PRE:
    case SIM_RUNNING:
    case SIM_PAUSED:
      d_btOK.setText(STR_CANCEL);
      break;
    case SIM_COMPLETE:
      d_btOK.setText(STR_OK);
      break;
    
    }
  }
  
  public void printToLog(String message) {
    d_log.addLine(message);
  }
  
  public void printToWarn(String message) {
    d_log.addWarning(message);
  }
  
  public Handler createLogHandler() {
    return new Handler() {
      @Override
      public void publish(LogRecord record) {
        // records below the handler's level are dropped and WARNING or above get the warning
        // style; the raw message is shown, without parameter substitution or a formatter
        if (record.getLevel().intValue() < getLevel().intValue()) return;
        AttributeSet style = (record.getLevel().intValue() >= Level.WARNING.intValue()) ?
              ScrollingConsole.STYLE_WARN  : ScrollingConsole.STYLE_DEFAULT;
        d_log.addLine(style, record.getMessage());
      }
      // lines go straight into the console, so flush and close have nothing to do
      @Override
      public void flush() {
      }

      @Override
      public void close() throws SecurityException {
      }
    };
  }

  public void writeLogText(PrintStream stream) {
    d_log.writeText(stream);
  }

  //----------------------------------------------------------------
  // event firing

  private interface EventOp {
    void fire(DlgListener dl);
  }
  private class EventOK implements EventOp {
    public void fire(DlgListener dl) {
      dl.actionOK(RunSimDlg.this);
    }
  }
  private class EventStop implements EventOp {
    public void fire(DlgListener listener) {
      listener.actionStop(RunSimDlg.this);
    }    
  }
  private class EventCancel implements EventOp {
    public void fire(DlgListener dl) {
      dl.actionCancel(RunSimDlg.this);
    }
  }
  private class EventLog implements EventOp {
    public void fire(DlgListener dl) {
      dl.actionLog(RunSimDlg.this);
    }
  }

  /**
   * runs on the calling thread, once per listener, in the order they were added
   */
  private void fireEvent(EventOp op) {
    for (DlgListener dl: d_listeners) {
      op.fire(dl);
    }
  }
  public void deleteListener(DlgListener listener) {
    d_listeners.remove(listener);
  }
  public void addListener(DlgListener listener) {
    d_listeners.add(listener);
  }

  public interface DlgListener {
    void actionOK(RunSimDlg dlg);
    void actionCancel(RunSimDlg dlg);
    void actionStop(RunSimDlg dlg);
    void actionLog(RunSimDlg dlg);
  }

}
