/*
 * Holds a profile record made of an orientation code, a quantity and a point, with setters that
 * fire a change event only when the value actually changes. The quantity is registered as a strong
 * dependency, and a replacement of it is written back through setQuantity by the inner
 * QuantReplacer.
 */
package eltabex.domain.output;

import java.io.Serializable;
import java.util.Collection;
import java.util.Set;

import org.jscience.physics.units.Unit;

import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tasks.AReplaceRefTask;

import melvotra.units.UnitPoint3D;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

public class ProfRec extends NamedPyroObject implements Serializable, Cloneable, IDirectDependent {

  static final long serialVersionUID = 1L;
  /**
   * The codes pair an axis with a sign: 1, 2 and 3 for X, Y and Z, and their negatives for the
   * opposite directions.
   */
  public static final int IOR_X = 1;
  public static final int IOR_X_NEG = -1;
  public static final int IOR_Y = 2;
  public static final int IOR_Y_NEG = -2;
  public static final int IOR_Z = 3;
  public static final int IOR_Z_NEG = -3;
  private int d_ior; 
  private IQuantity d_q;
  private UnitPoint3D d_pt;

  public ProfRec(String id, int ior, IQuantity q, UnitPoint3D pt) {
    super(id);
    d_ior = ior;
    d_q = q;
    d_pt = pt;
  }

  /**
   * Copies by reference, so the new record shares the quantity and point objects with rec.
   */
  public ProfRec(ProfRec rec) {
    super(rec.getName());
    d_ior = rec.d_ior;
    d_q = rec.d_q;
    d_pt = rec.d_pt;
  }

  /**
   * Builds the copy through the copy constructor, not Object.clone.
   */
  public Object clone() {
    return new ProfRec(this);
  }

  public boolean equals(Object obj) {
    if (obj == this) { return true; }
    if (!(obj instanceof ProfRec)) { return false; }
    ProfRec pr = (ProfRec)obj;
    return super.equals(obj) && d_ior == pr.d_ior
      && d_q.equals(pr.d_q) && d_pt.equals(pr.d_pt);
  }

  public int getIOR() {
    return d_ior;
  }

  public IQuantity getQuantity() {
    return d_q;
  }

  public UnitPoint3D getPoint() {
    return d_pt;
  }

  public void setIOR(int ior) {
    if (d_ior == ior) { return; }
    d_ior = ior;
    changedEvt();
  }

  public void setQuantity(IQuantity q) {
    // Compared with equals, so d_q must be non-null; an equal quantity keeps the old object and
    // fires nothing.
    if (d_q.equals(q)) { return; }
    d_q = q;
    changedEvt();
  }

  public void setPoint(UnitPoint3D pt) {
    Unit u = d_pt.getUnit();
    // Both points are read in the current point's unit before comparing; when they are equal in
    // that unit, d_pt is not replaced and no event fires.
    if (d_pt.getValue(u).equals(pt.getValue(u))) { return; }
    d_pt = pt;
    changedEvt();
  }

  public void takeDepSnapshot(DepList deps) {
    QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, getQuantity());
  }

  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
    QuantReplacer replacer = new QuantReplacer();
    replacer.removeInvalidReplacements(old, objs, getQuantity());
  }

  @Override
  public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
    QuantReplacer replacer = new QuantReplacer();
    return replacer.taskReplaceDep(old, replacement, getQuantity());
  }

  @Override
  public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
    // Changes inside the quantity need no work here; only replacement is handled.
    return EmptyTask.INSTANCE;
  }

  /**
   * Binds quantity replacement to this record and its domain; the task it creates stores the new
   * quantity through setQuantity.
   */
  private class QuantReplacer extends QuantityReplacer {
    public QuantReplacer() {
      super(ProfRec.this.getDomain());
    }

    @Override
    protected Task taskReplaceQuant(final IQuantity oldMsr, final IQuantity newMsr) {
      assert newMsr != null;
      return new AReplaceRefTask<IQuantity>(oldMsr, newMsr) {
        @Override
        protected void set(IQuantity obj) {
          ProfRec.this.setQuantity(obj);
        }
      };
    }
  }
}
