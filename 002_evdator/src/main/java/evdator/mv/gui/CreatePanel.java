/*
 * Shows a single create button. Clicking it hands the button and the current props to the supplied
 * create action, and the button is enabled only while the isValid predicate accepts the props.
 * Nothing is written back to the props.
 */
package evdator.mv.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.swing.JButton;

import evdator.gui.APropEditPanel;
import evdator.util.MerlinProps;

public class CreatePanel<T extends MerlinProps> extends APropEditPanel<T> {
  private static final long serialVersionUID = -2778841604605314061L;

  private final JButton d_createButton;
  private final Predicate<T> d_isValid;

  public CreatePanel(
      String label,
      Predicate<T> isValid,
      BiConsumer<JButton /* create button */, T> create,
      Object... interestingChanges) {
    // The change keys are forwarded unchanged to the superclass.
    super(interestingChanges);

    d_isValid = isValid;
    d_createButton = new JButton(label);
    d_createButton.addActionListener(
        new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            // props() is read at click time, not when the listener is built, so the action gets
            // whatever props the panel holds then.
            create.accept(d_createButton, props());
          }
        });
    add(d_createButton);
  }

  @Override
  public void updateFromProps(T props) {
    d_createButton.setEnabled(d_isValid.test(props));
  }

  @Override
  public void updateToProps(T props) {
    /* do nothing */
  }
}
