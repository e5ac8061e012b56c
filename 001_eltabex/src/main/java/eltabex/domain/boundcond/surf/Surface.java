/*
 * A named surface type that supplies rendering material attributes, either from an attached
 * Material appearance or from its own default attributes that hold its color. Setters store the
 * new value and fire a change event. changedEvt clears the cached icon pair when it gets no
 * arguments, the color key or the appearance key, so the next getIcons call rebuilds the icons.
 * The dependency hooks record the appearance as a weak link plus the tags, and return tasks that
 * swap or refresh the appearance when that Material is replaced or changed. readObject fills in
 * empty custom properties and tags when deserialization leaves them null.
 */
package eltabex.domain.boundcond.surf;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.Icon;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.GeomUtil;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.domain.tasks.AReplaceRefTask;
import eltabex.gui.PyroGuiUtil;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

import melvotra.gui.ColorIcon;
import melvotra.gui.guiUtil;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatAttrs;
import melvotra.scene3d.geom.MatUtil;
import melvotra.util.EmptyTask;
import melvotra.util.Task;
import melvotra.util.theUtil;

/**
 * Represents a type of surface, with user-specified name, and a color.
 */
public class Surface extends NamedPyroObject
  implements IMaterial, IDirectDependent, ICustomFDSPropsContainer, ITaggable {
  static final long serialVersionUID=1L;

  /**
   * Keys passed to changedEvt to say what changed; of these, only EVT_COLOR and EVT_APPEARANCE
   * make the icon cache be dropped.
   */
  public static final Object EVT_APPEARANCE=new Object();
  public static final Object EVT_COLOR=new Object();
  public static final Object EVT_FYI=new Object();

  private MatAttrs d_defAttrs;
  private Material d_appearance;
  /**
   * Icon cache is transient, so it is null after deserialization and is rebuilt on the first
   * getIcons call; reads and writes go through synchronized methods.
   */
  @SkipDep private transient Icon[] d_icons=null;
  private ISurfDesc d_surfDesc=null;
  private String d_fyi;

  private CustomFDSProps d_customFDSProps;
  private Set<Tag> d_tags;

  static {
    TVEntryPoint.registerReferencedUpdateTypes(Material.class);
  }

  public static ISurfDesc newBasicDesc() { return new SurfDescStatic.Inert(); }
  public static boolean isBasicDesc(ISurfDesc desc) { return (desc instanceof SurfDescStatic.Inert); }
  /**
   * True for every non-predefined surface; among predefined ones, only a surface equal to the
   * manager's INERT or ADIABATIC entry qualifies.
   */
  public boolean isValidDefault() {
    return (!isPredefined() || equals(getDomain().getSurfaceMgr().get(PredefSurf.INERT.name())) || equals(getDomain().getSurfaceMgr().get(PredefSurf.ADIABATIC.name())));
  }

  public Surface(String name) { this(name, new Color(255, 204, 102), null); }
  public Surface(String name, Color col, Material texInfo) {
    this(name, col, texInfo, newBasicDesc());
  }

  /**
   * d_defAttrs must exist before setColor, because setColor derives new attributes from the
   * current ones; the constructor therefore also fires a color change event.
   */
  public Surface(String name, Color col, Material texInfo, ISurfDesc desc) {
    super(name);
    d_defAttrs=new MatAttrs();
    d_appearance=texInfo;
    d_surfDesc=desc;
    d_fyi="";
    d_customFDSProps=CustomFDSProps.EMPTY;
    d_tags=Collections.emptySet();
    setColor(col);
  }

  /**
   * Fields absent from an older stream come back null, and the rest of the class calls methods on
   * them without null checks, so they are replaced with empty values.
   */
  private void readObject(ObjectInputStream str) throws IOException, ClassNotFoundException {
    str.defaultReadObject();
    if (d_customFDSProps==null) d_customFDSProps=CustomFDSProps.EMPTY;
    if (d_tags==null) d_tags=Collections.emptySet();
  }

  /** Does a shallow clone */
  public Surface clone() {
    Surface clone=(Surface)super.clone();
    return clone;
  }

  /** Restores the data fields, besides the name, from the specified Surface. */
  public void restoreFrom(Surface surf) {
    d_defAttrs=new MatAttrs();
    d_appearance=surf.getAppearance();
    d_surfDesc=surf.getSurfDesc();
    d_fyi=surf.getFYI();
    d_customFDSProps=surf.getCustomFDSProps("");
    d_tags=surf.getTags();
    setColor(surf.getColor());
  }

  // --------------------- interface IMaterial ---------------------

  @Override
  public IMatAttrs getAttributes() {
    // When an appearance is attached, its attributes win and the color held in d_defAttrs is not
    // returned.
    if (d_appearance!=null) return d_appearance.getAttributes();
    return d_defAttrs;
  }

  // --------------------- interface Object ---------------------

  @Override
  public boolean equals(Object obj) {
    if (obj==this) return true;
    if (!(obj instanceof Surface)) return false;
    Surface s=(Surface)obj;
    // Both sides need non-null default attributes; only this side's attributes pass through
    // makeImagesHashable before comparison. Tags are compared with Util.identitySetsEqual, and the
    // FYI text is not part of equality.
    return (super.equals(obj) && d_defAttrs!=null && s.d_defAttrs!=null && MatUtil.makeImagesHashable(d_defAttrs).equals(s.d_defAttrs) && equal(d_appearance, s.d_appearance) && d_surfDesc.equals(s.d_surfDesc) && d_customFDSProps.equals(s.d_customFDSProps) && Util.identitySetsEqual(d_tags, s.d_tags));
  }

  private static boolean equal(Material app1, Material app2) {
    // Two null appearances count as equal; otherwise pseudoEquals decides.
    return ((app1==null) ? (app2==null) : app1.pseudoEquals(app2));
  }

  // --------------------- interface ICustomFDSPropsContainer ---------------------

  @Override
  public void getCustomFDSTypes(Collection<String> recTypes) {
    recTypes.add("SURF");
  }

  @Override
  public CustomFDSProps getCustomFDSProps(String recType) {
    // recType is ignored; a single property set serves the one SURF record type.
    return d_customFDSProps;
  }

  @Override
  public void setCustomFDSProps(String recType, CustomFDSProps props) {
    d_customFDSProps=props;
    changedEvt();
  }

  // --------------------- other methods ---------------------

  public void setSurfDesc(ISurfDesc desc) {
    d_surfDesc=desc;
    changedEvt();
  }

  public ISurfDesc getSurfDesc() { return d_surfDesc; }

  public Color getColor() { return d_defAttrs.getDiffuseColorWithOpacity(); }
  public void setColor(Color col) {
    // The color sets both diffuse color and opacity, which getColor reads back together.
    d_defAttrs=d_defAttrs.applyColorToDiffuseAndOpacity(col);
    changedEvt(EVT_COLOR);
  }

  public Material getAppearance() {
    return d_appearance;
  }

  public void setAppearance(Material mat) {
    // Setting the same Material instance again fires no event.
    if (d_appearance==mat) return;
    d_appearance=mat;
    changedEvt(EVT_APPEARANCE);
  }

  public String getFYI() { return d_fyi; }
  public void setFYI(String fyi) { d_fyi=fyi; changedEvt(EVT_FYI); }

  @Override
  public boolean changedEvt(Object... changes) {
    // An empty argument list means an unspecified change, so it also clears the icons.
    if (changes.length==0 || theUtil.contains(EVT_COLOR, changes) || theUtil.contains(EVT_APPEARANCE, changes))
      invalidateIcon();
    return super.changedEvt(changes);
  }

  private synchronized void invalidateIcon() { d_icons=null; }

  /**
   * Returns normal and disabled icons. With an appearance, the cache holds what getIconsAsync
   * returns at once; when the async work completes, the cache is cleared and whenDone gets the
   * finished icons, so the next call asks again. Without an appearance, one ColorIcon fills both
   * slots.
   */
  public synchronized Icon[] getIcons(int width, int height, final Consumer<Icon[]> whenDone) {
    if (d_icons==null) {
      final Material ti=getAppearance();
      final int colorOptions=3;
      if (ti!=null) {
        d_icons=PyroGuiUtil.getIconsAsync((asyncIcons) -> {
          invalidateIcon();
          whenDone.accept(asyncIcons);
        }, ti, width, height, colorOptions, new guiUtil.ImageFilter[] { guiUtil.ImageFilter.NORMAL, guiUtil.ImageFilter.DISABLED });
      } else {
        final Icon icon=new ColorIcon(getColor(), width, height, colorOptions);
        d_icons=new Icon[] { icon, icon };
      }
    }
    return d_icons;
  }

  /** Returns whether this surface is one of the predefined types */
  public boolean isPredefined() {
    for (PredefSurf psurf : PredefSurf.values()) {
      if (isPredefined(psurf)) return true;
    }
    return false;
  }

  /** Returns whether this surface corresponds to the specified predefined surf */
  public boolean isPredefined(PredefSurf psurf) {
    // Only the name is compared, so any surface that carries a predefined name counts as
    // predefined.
    return theUtil.equal(getName(), psurf.name);
  }

  // --------------------- interface IPyroObject ---------------------
  @Override
  public String toString() {
    return toString(getName());
  }

  public String toString(String name) {
    // For example, name "Wall" with an empty FYI gives "Surface: Wall ()".
    return "Surface: "+name+" ("+d_fyi+")";
  }

  @Override
  public void takeDepSnapshot(DepList deps) {
    deps.add(DLink.WEAK, d_appearance);
    ITaggable.addTagsToDepSnapshot(this, deps);
  }

  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
    // Only the replacement of a Material narrows the candidates here; tag candidates are handled
    // by ITaggable.
    if (old instanceof Material) Util.<T>keepIfNullOr(objs, Material.class);
    ITaggable.removeInvalidTagReplacements(old, objs);
  }

  @Override
  public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
    // A tag replacement returns early, so the same call never also swaps the appearance. Replacing
    // the current appearance goes through setAppearance, which fires EVT_APPEARANCE.
    Task tagReplace=ITaggable.taskReplaceTagDep(old, replacement, this);
    if (tagReplace!=EmptyTask.INSTANCE) return tagReplace;
    if (old==d_appearance)
      return new AReplaceRefTask<Material>(old, replacement) {
        protected void set(Material obj) {
          Surface.this.setAppearance(obj);
        }
      };
    return EmptyTask.INSTANCE;
  }

  @Override
  public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
    // A change inside the appearance Material becomes a change task for this surface; other
    // dependencies are ignored.
    if (dep==d_appearance) return GeomUtil.taskChanged(this);
    return EmptyTask.INSTANCE;
  }

  // --------------------- interface ITaggable ---------------------

  @Override
  public Set<Tag> getTags() {
    return d_tags;
  }

  @Override
  public void setTags(Set<Tag> tags) {
    d_tags=tags;
    changedEvt();
  }

}
