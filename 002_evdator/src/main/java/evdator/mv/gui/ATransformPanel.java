/*
 * Builds the shared editing panel for transform manipulators, made of an optional mode section and
 * a completion section. The mode section switches between normal and copy mode and sets a copy
 * count. The completion section holds the transform and cancel buttons. Subclasses supply the
 * transform name through getXformName and choose where the completion section goes by calling
 * addCompletionPanel. The mode section reads and writes copy mode and count on the manipulator.
 * The completion section only reads the manipulator to enable and label its transform button, and
 * calls transform or cancel on it.
 */
package evdator.mv.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.JButton;

import melvotra.gui.GridBagHelper;
import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiRadioButton;
import melvotra.util.IntVR;

import evdator.Intl;
import evdator.data.EvdatorData;
import evdator.gui.APropEditPanel;
import evdator.gui.IPropEditCommand;
import evdator.manip.ATransformManip;

public abstract class ATransformPanel<T extends ATransformManip> extends APropEditPanel<T> {
  private static final long serialVersionUID = -7914506295464486913L;

  private final EvdatorData d_data;
  private final ModePanel d_modePnl;
  private final CompletionPanel d_completionPanel;

  /**
   * Called from the ATransformPanel constructor, before any subclass field initializers have run.
   */
  protected abstract String getXformName();

  /**
   * A maxAllowableCopies of zero or less leaves out the mode section and leaves d_modePnl null.
   * The completion section is always built but is added only when addCompletionPanel runs.
   */
  public ATransformPanel(EvdatorData data, int maxAllowableCopies) {
    super();
    d_data = data;
    d_completionPanel = new CompletionPanel(getXformName());
    if (maxAllowableCopies > 0) {
      d_modePnl = new ModePanel(d_data, maxAllowableCopies);
      addSection(d_modePnl);
    } else {
      d_modePnl = null;
    }
  }

  /**
   * Subclasses call this to put the transform/cancel buttons, after a separator, below their own
   * sections.
   */
  protected void addCompletionPanel() {
    addSeparator();
    addSection(d_completionPanel);
  }

  private static class ModePanel extends APropEditPanel<ATransformManip> {
    private static final long serialVersionUID = 1942335034331146388L;

    private final guiRadioButton d_normalBtn =
        initButton(new guiRadioButton(Intl.intl("Normal Mode")));
    private final guiRadioButton d_copyBtn = initButton(new guiRadioButton(Intl.intl("Copy Mode")));
    private final guiIntField d_copiesFld;

    public ModePanel(EvdatorData data, int maxCopies) {
      super(
          ATransformManip.COPY_MODE_CHANGED,
          ATransformManip.RANDOMIZE_AGENT_COPIES,
          ATransformManip.CANCELLED,
          ATransformManip.OBJS_TRANSFORMED);
      // The copies field accepts integers from 1 to maxCopies. LinkStatus ties it and its label to
      // the copy-mode button.
      d_copiesFld = initValueField(new guiIntField(IntVR.between(1, maxCopies, true, true)));

      guiLabel copiesLbl = new guiLabel(Intl.intl("Copies") + ":");
      LinkStatus.link(d_copyBtn, d_copiesFld, copiesLbl);
      new guiButtonGroup(d_normalBtn, d_copyBtn);

      GridBagHelper gb = new GridBagHelper(this);
      gb.rowSpace = 1;
      gb.addRow(d_normalBtn, 0);
      // With maxCopies of 1 the count can only be 1, so the label and field are left out of the
      // layout and the copy button sits alone.
      if (maxCopies > 1) {
        gb.addRow(d_copyBtn, copiesLbl, d_copiesFld);
      } else {
        gb.addRow(d_copyBtn, 0);
      }
    }

    @Override
    protected void updateToProps(ATransformManip props) {
      props.pause();
      // The count is written before the mode, and both are written between pause() and resume().
      // The field value is cast to Integer.
      props.setNumCopies((Integer) d_copiesFld.getValue());
      props.setCopyMode(d_copyBtn.isSelected());
      props.resume();
    }

    @Override
    protected void updateFromProps(ATransformManip props) {
      // Selecting one of the two grouped radio buttons shows the mode. The copy count is shown
      // whichever mode is active.
      if (props.getCopyMode()) {
        d_copyBtn.setSelected(true);
      } else {
        d_normalBtn.setSelected(true);
      }
      d_copiesFld.setValue(props.getNumCopies());
    }
  }

  /**
   * The transform button is first labelled with the copy-mode name. Each updateFromProps relabels
   * it with the plain name or with "Copy/" plus the name.
   */
  private static class CompletionPanel extends APropEditPanel<ATransformManip> {
    private static final long serialVersionUID = 4870160017984996739L;

    private final JButton d_xformBtn;
    private final JButton d_cancelBtn;
    private final String d_baseXformName;

    public CompletionPanel(String xformName) {
      super(
          ATransformManip.CANCELLED,
          ATransformManip.OBJS_TRANSFORMED,
          ATransformManip.TRANSFORM_CHANGED,
          ATransformManip.COPY_MODE_CHANGED);
      d_baseXformName = xformName;

      d_xformBtn =
          initButton(
              new JButton(getCopyModeName()),
              new IPropEditCommand() {
                @Override
                public void updateProp(Component c, boolean hardValidate) {
                  // transform gets the clicked component and a callback that does nothing.
                  props().transform(c, () -> {});
                }
              });
      d_cancelBtn =
          initButton(
              new JButton(Intl.intl("Cancel")),
              new IPropEditCommand() {
                @Override
                public void updateProp(Component c, boolean hardValidate) {
                  props().cancel();
                }
              });
      GridBagUtil.add(
          this, d_xformBtn, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);
      GridBagUtil.add(
          this, d_cancelBtn, 0, 1, 1, 1, 6, 0, 0, 0, 0, 0.0, 0.0, GridBagConstraints.WEST);

      // Both buttons get one preferred size: the transform button's height and the wider of the
      // two widths. The width is measured while the transform button still shows the longer
      // "Copy/..." label, so switching to the plain name never needs more room.
      int btnHt = d_xformBtn.getPreferredSize().height;
      int maxWidth =
          Math.max(
              d_xformBtn.getPreferredSize().width,
              d_cancelBtn.getPreferredSize().width);
      Dimension size = new Dimension(maxWidth, btnHt);
      d_xformBtn.setPreferredSize(size);
      d_cancelBtn.setPreferredSize(size);
    }

    private String getCopyModeName() {
      return Intl.intl("Copy") + "/" + d_baseXformName;
    }

    @Override
    protected void updateFromProps(ATransformManip props) {
      // Cancel is always enabled. Transform is enabled only while the manipulator reports a valid
      // transform.
      d_xformBtn.setEnabled(props.isTransformValid());
      d_cancelBtn.setEnabled(true);
      String xformName = (!props.getCopyMode()) ? d_baseXformName : getCopyModeName();
      d_xformBtn.setText(xformName);
    }
  }
}
