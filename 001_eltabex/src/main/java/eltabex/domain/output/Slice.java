/*
 * Holds the shared state of an output slice: the measured quantity, the flow-vector and
 * cell-centered flags, visibility, a name and tags, with a change event raised from each setter.
 * Subclasses supply the shape through getSliceGeom and setGeom(IGeom), which are empty here;
 * getGeom and getDisplayGeom wrap whatever getSliceGeom returns into a node drawn as a translucent
 * pink face. Dependency handling sends tags to the ITaggable helpers and everything else to the
 * quantity replacer.
 */
package eltabex.domain.output;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.APyroObject;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.quantity.IQuantity;
import eltabex.domain.quantity.QuantityReplacer;
import eltabex.domain.quantity.QuantityUtil;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.util.Util;

import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.EmptyTask;
import melvotra.util.Task;

public class Slice extends APyroObject implements IPyroGeomSrc, IDirectDependent, ITaggable {
  static final long serialVersionUID = 1L;
  private IQuantity d_measurement;
  private boolean d_includeFlowVector;
  private boolean d_visible;
  private boolean d_cellCentered;
  private String d_customName;

  /**
   * Never null: the constructor starts it empty, and readObject fills it in when the stream holds
   * none.
   */
  private Set<Tag> d_tags;

  public Slice(IQuantity measurement, boolean includeFlowVector,
    boolean cellCentered, String name)
  {
    d_measurement = measurement;
    d_includeFlowVector = includeFlowVector;
    d_visible = true;
    d_cellCentered = cellCentered;
    d_tags = Collections.emptySet();
    // d_customName is still null here, so setName's equality check fails and it always stores
    // name; name must be non-null because it is dereferenced.
    setName(name);
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // Defaults set before defaultReadObject; values present in the stream replace them.
    d_customName = "";
    d_visible = true;
    in.defaultReadObject();
    if (d_tags == null) {
      d_tags = Collections.emptySet();
    }
  }

  public IQuantity getQuantity() {
    return d_measurement;
  }

  public void setQuantity(IQuantity m) {
    d_measurement = m;
    changedEvt();
  }

  public String getName() {
    return d_customName;
  }

  public void setName(String name) {
    if (name.equals(d_customName)) { return; }
    if (getDomain() != null) {
      // The domain's name registry is updated from the old name to the new one before the field is
      // overwritten.
      getDomain().getNames(this).updateRegisteredName(d_customName, name);
    }
    d_customName = name;
    changedEvt();
  }

  public boolean includeFlowVector() {
    return d_includeFlowVector;
  }

  public void setIncludeFlowVector(boolean include) {
    if (d_includeFlowVector == include) { return; }
    d_includeFlowVector = include;
    changedEvt();
  }

  public boolean isCellCentered() {
    return d_cellCentered;
  }

  public void setCellCentered(boolean cellCentered) {
    if (d_cellCentered == cellCentered) { return; }
    d_cellCentered = cellCentered;
    changedEvt();
  }

  /**
   * Same as equals but without the name, so slices that differ only in name count as equivalent.
   */
  public boolean isEquiv(Object obj) {
    if (obj == this) { return true; }
    if (obj instanceof Slice) {
      Slice rec = (Slice)obj;

      return rec.d_includeFlowVector == d_includeFlowVector
          && rec.d_cellCentered == d_cellCentered
          && rec.d_measurement.equals(d_measurement)
          && Util.identitySetsEqual(getTags(), rec.getTags());
    }
    return false;
  }

  /**
   * Hashes the measurement, both flags and the name; equals checks all of these plus tags, so
   * equal slices always get equal hashes.
   */
  @Override
  public int hashCode() {
    int hash = 7;
    hash = 31 * hash + d_measurement.hashCode();
    hash = 31 * hash + (d_cellCentered ? 1 : 0);
    hash = 31 * hash + (d_includeFlowVector ? 1 : 0);
    hash = 31 * hash + d_customName.hashCode();
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) { return true; }
    if (obj instanceof Slice) {
      Slice rec = (Slice)obj;
      return Objects.equals(rec.d_customName, d_customName)
          && rec.d_includeFlowVector == d_includeFlowVector
          && rec.d_cellCentered == d_cellCentered
          && rec.d_measurement.equals(d_measurement)
          && Util.identitySetsEqual(getTags(), rec.getTags());
    }
    return false;
  }

  public boolean isVisible() {
    return d_visible;
  }

  public void setVisible(boolean visible) {
    if (d_visible == visible) { return; }
    d_visible = visible;
    // Visibility changes send their own event kind instead of the plain change event.
    changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
  }

  /**
   * Pink at alpha 150 of 255, so slices are drawn partly see-through.
   */
  private static final Color s_color = new Color(Color.PINK.getRed(), Color.PINK.getGreen(),
    Color.pink.getBlue(), 150);

  public IGeomNode getGeom() {
    return GeomNodeUtil.newNode(getSliceGeom());
  }

  public IGeom getSliceGeom() {
    return EmptyGeom.INSTANCE;
  }

  public void setGeom(IGeomNode geom) {
    // Flattens the node and passes its local geometry to the IGeom overload, which does nothing
    // here unless a subclass overrides it.
    setGeom(geom.flatten().getLocalGeom());
  }

  public void setGeom(IGeom geom) {}

  public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
    // drawProps is not used; the geometry is always drawn as a face in s_color.
    return new DisplayGeom(getGeom(), new IPrimProps.Face(s_color, null, 0));
  }

  public void takeDepSnapshot(DepList deps) {
    QuantityUtil.takeDepSnapshot(deps, DLink.STRONG, getQuantity());
    // Registers the quantity as a strong link and adds the tags, so both kinds of dependency can
    // later be filtered and replaced.
    ITaggable.addTagsToDepSnapshot(this, deps);
  }

  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
    // Tags and quantities are handled by separate helpers, and taskReplaceDep uses the same split.
    if (old instanceof Tag) {
      ITaggable.removeInvalidTagReplacements(old, objs);
    } else {
      QuantReplacer replacer = new QuantReplacer();
      replacer.removeInvalidReplacements(old, objs, getQuantity());
    }
  }

  @Override
  public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
    if (old instanceof Tag) {
      return ITaggable.taskReplaceTagDep(old, replacement, this);
    } else {
      QuantReplacer replacer = new QuantReplacer();
      return replacer.taskReplaceDep(old, replacement, getQuantity());
    }
  }

  @Override
  public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
    return EmptyTask.INSTANCE;
  }

  private class QuantReplacer extends QuantityReplacer {
    public QuantReplacer() {
      super(Slice.this.getDomain());
    }

    protected Task taskReplaceQuant(final IQuantity oldMsr, final IQuantity newMsr) {
      assert newMsr != null;
      return new AReplaceRefTask<IQuantity>(oldMsr, newMsr) {
        protected void set(IQuantity obj) {
          Slice.this.setQuantity(obj);
        }
      };
    }
  }

  public Set<Tag> getTags() {
    return d_tags;
  }

  public void setTags(Set<Tag> tags) {
    // Stores the given set itself and fires a change even when the tags are unchanged.
    d_tags = tags;
    changedEvt();
  }
}
