/*
 * Gives a text-entry view of a handle manipulation that a ManipMgr is running. An X/Y/Z location
 * section mirrors the manipulated point, and Commit/Cancel buttons end the manipulation. Each
 * section gets its own empty MerlinProps, and the real state is read from and written to the
 * manager. Typed coordinates are snapped through the manager's constraint, if it has one, before
 * the point is applied and the render component repainted. A semaphore in the location section
 * stops its read and write paths from re-entering each other.
 */
package evdator.mv.gui;

import java.awt.Component;
import java.util.Collection;
import java.util.concurrent.Semaphore;

import javax.swing.JButton;
import javax.vecmath.Point3d;

import melvotra.geometry.manip.ManipException;
import melvotra.gui.GridBagHelper;
import melvotra.io.TeciLogging;
import melvotra.scene3d.manip.ManipMgr;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.IsectInfo;
import melvotra.units.UnitPoint3D;

import evdator.Intl;
import evdator.geom.Geometry;
import evdator.gui.APropEditPanel;
import evdator.gui.IPropEditCommand;
import evdator.util.MerlinProps;

public class HandleManipPanel extends APropEditPanel<MerlinProps> {
  private static final long serialVersionUID = -8253549904926373509L;

  private final Component d_renderComponent;
  private final ManipMgr d_manipMgr;

  private final LocPanel d_locPanel;
  private final CreateBtPanel d_createPanel;

  public HandleManipPanel(
      ManipMgr manipMgr,
      Component renderComp) {
    super();

    d_manipMgr = manipMgr;
    d_renderComponent = renderComp;

    d_locPanel = new LocPanel();
    d_createPanel = new CreateBtPanel();
    // Neither section reads its props argument, so these empty MerlinProps carry no data.
    d_locPanel.setProps(new MerlinProps());
    d_createPanel.setProps(new MerlinProps());

    addSection(d_locPanel);
    addSeparator();
    addSection(d_createPanel);
  }

  /**
   * Passing null works because no override in either section reads its argument.
   */
  public void update() {
    d_locPanel.updateFromProps(null);
    d_createPanel.updateFromProps(null);
  }

  @Override
  public boolean requestFocusInWindow() {
    // Focus goes to the X field of the location section.
    return d_locPanel.getXFld().requestFocusInWindow();
  }

  private class LocPanel extends LocationPanel<MerlinProps> {
    private static final long serialVersionUID = -6077636088698020673L;

    /**
     * Holds one permit. While either update method holds it, any re-entrant call to either method
     * returns at once. Filling the fields from the manager therefore cannot loop back into
     * modify(), and a write cannot trigger a re-read partway through.
     */
    private final Semaphore d_lock = new Semaphore(1);

    @Override
    protected void updateFromProps(MerlinProps props) {
      if (!d_lock.tryAcquire()) {
        // We are currently updating this...
        return;
      }
      try {
        if (!d_manipMgr.isManipulating()) {
          return;
        }
        // Prefers the last manipulated point and falls back to where the manipulation began. If
        // both are null the fields keep their current values.
        Point3d p = d_manipMgr.getManipLast();
        if (p == null) {
          p = d_manipMgr.getManipBegin();
        }

        if (p != null) {
          setValue(new UnitPoint3D(p, Geometry.LENGTH_UNIT));
          return;
        }
      } finally {
        d_lock.release();
      }
    }

    @Override
    protected void updateToProps(MerlinProps props) {
      if (!d_lock.tryAcquire()) {
        // We are currently updating this...
        return;
      }

      try {
        if (d_manipMgr.isManipulating()) {
          Point3d p = getValue().getPoint3dValue(Geometry.LENGTH_UNIT);
          ISnapConstraint constraint = d_manipMgr.getManipConstraint();
          // With a constraint, the typed point is replaced by the first snap hit, and no hit sets
          // p to null so nothing is modified. Without a constraint the typed point is used as it
          // is.
          if (constraint != null) {
            Collection<IsectInfo> ii = constraint.snapPoint(() -> {} /* do nothing */, p);
            if (!ii.isEmpty()) {
              p = ii.iterator().next().isectPoint;
            } else {
              p = null; // We have a constraint but it didn't match, so reject it.
            }
          }

          if (p != null) {
            d_manipMgr.modify(p);
            d_renderComponent.repaint();
          }
        }
      } catch (ManipException e) {
        TeciLogging.logFlowControlException(e);
      } catch (Throwable e) {
        e.printStackTrace();
      } finally {
        d_lock.release();
      }
    }
  }

  private class CreateBtPanel extends APropEditPanel<MerlinProps> {
    private static final long serialVersionUID = 8098179489673551372L;

    private final JButton d_commitBtn;
    private final JButton d_cancelBtn;

    public CreateBtPanel() {
      super();

      d_commitBtn =
          initButton(
              new JButton(Intl.intl("Commit")),
              new IPropEditCommand() {
                @Override
                public void updateProp(Component c, boolean hardValidate) {
                  // Commit goes ahead only if this panel and the location panel both validate.
                  // hardValidate is passed for both validateData arguments.
                  if (!validateData(hardValidate, hardValidate)
                      || !d_locPanel.validateData(hardValidate, hardValidate)) {
                    return;
                  }
                  d_manipMgr.end(true);
                }
              });

      d_cancelBtn =
          initButton(
              new JButton(Intl.intl("Cancel")),
              new IPropEditCommand() {
                @Override
                public void updateProp(Component c, boolean hardValidate) {
                  if (!validateData(hardValidate, hardValidate)) {
                    return;
                  }
                  // end(false) abandons the manipulation, and the scene is repainted here, which
                  // the Commit path does not do.
                  d_manipMgr.end(false);
                  d_renderComponent.repaint();
                }
              });

      GridBagHelper gb = new GridBagHelper(this);
      gb.addRow(d_commitBtn);
      gb.addRow(d_cancelBtn);
    }

    @Override
    protected void updateFromProps(MerlinProps props) {
      // Commit needs a manipulation in progress that has been modified. Cancel needs only a
      // manipulation in progress.
      d_commitBtn.setEnabled(d_manipMgr.isManipulating() && d_manipMgr.isModified());
      d_cancelBtn.setEnabled(d_manipMgr.isManipulating());
    }

    @Override
    protected void updateToProps(MerlinProps props) {
      /* do nothing */
    }
  }
}
