/*
 * Models a named material made of thermal properties, a pyrolysis model, a free-text note, one set
 * of custom FDS properties and a set of tags. Each setter replaces its field and then calls
 * changedEvt. Residue queries walk the pyrolysis reactions into their ReacByproducts and follow
 * material residues depth-first using an explicit stack. Dependency handling covers only the tags
 * and is delegated to the ITaggable helpers. readObject fills null fields after deserialization so
 * the getters never return null for them.
 */
package eltabex.domain.boundcond.mat;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.Stack;

import eltabex.domain.CustomFDSProps;
import eltabex.domain.ExSpec;
import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.util.Util;

import melvotra.util.EmptyTask;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Task;

/**
 * A named material with thermal properties, a pyrolysis model, custom FDS properties and tags.
 */
public class Material extends NamedPyroObject implements ICustomFDSPropsContainer, ITaggable {
  static final long serialVersionUID = 1L;
  
  /** Event key for FYI changes. */
  public static final Object EVT_FYI = new Object();
  
  /** What makes up this material? */
  private ThermalProps d_thermalProps;
  /**
   * Whether the material is solid or liquid depends only on the runtime class of this object; see
   * isSolid and isLiquid.
   */
  private IPyrolysis d_pyrolysis;
  /** User comments. */
  private String d_fyi;
  /**
   * Holds a single property set, returned and replaced whatever record type is named.
   */
  private CustomFDSProps d_customFDSProps;
  /** The tags on this instance. */
  private Set<Tag> d_tags;
  
  /** Creates a solid Material with the given name and all other values set to default. */
  public Material(String name) {
    this(name, new SolidPyrolysis(), new ThermalProps());
  }
  
  public Material(String name, IPyrolysis pyrolysis, ThermalProps thermalProps) {
    super(name);
    d_pyrolysis = pyrolysis;
    d_thermalProps = thermalProps;
    d_fyi = "";
    // Starts from the shared EMPTY constant, so no per-instance property object exists until
    // setCustomFDSProps is called.
    d_customFDSProps = CustomFDSProps.EMPTY;
    // Collections.emptySet is immutable, so tags must be changed by passing a whole new set to
    // setTags.
    d_tags = Collections.emptySet();
  }
  
  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Material == false)
      return false;
    
    Material mat = (Material)obj;
    // The FYI text takes no part in the comparison, and tags match by element identity rather than
    // by equals.
    return super.equals(obj) && 
           d_thermalProps.equals(mat.d_thermalProps) && 
           d_pyrolysis.equals(mat.d_pyrolysis) && 
           d_customFDSProps.equals(mat.d_customFDSProps) &&
           Util.identitySetsEqual(getTags(),mat.getTags());
  }
  
  @Override
  public boolean isEquiv(Object obj) {
    if (obj instanceof Material == false)
      return false;
    
    Material mat = (Material)obj;
    // Uses the same test as equals, including super.equals for the inherited part.
    return super.equals(obj) && 
           d_thermalProps.equals(mat.d_thermalProps) && 
           d_pyrolysis.equals(mat.d_pyrolysis) && 
           d_customFDSProps.equals(mat.d_customFDSProps) &&
           Util.identitySetsEqual(getTags(),mat.getTags());
  }

  @Override
  public void getCustomFDSTypes(Collection<String> recTypes) {
    // MATL is the only record type offered, which is why the recType arguments below can be
    // ignored.
    recTypes.add("MATL");
  }

  @Override
  public CustomFDSProps getCustomFDSProps(String recType) {
    return d_customFDSProps;
  }

  @Override
  public void setCustomFDSProps(String recType, CustomFDSProps props) {
    d_customFDSProps = props;
    changedEvt();
  }
  
  public boolean isValidResidue(Material mat) {
    Set<Material> mats = mat.getResidueMaterials();
    // mat is accepted only if its own residue chain is well formed and never reaches this
    // material, so adding it as a residue of this one cannot lead back here.
    return mats != null && !mats.contains(this);
  }
  
  /** Tests that no material is reached twice in this material's residue chain. */
  public boolean hasValidResidues() {
    // A null result from the walk signals that some material was reached twice.
    return getResidueMaterials() != null;
  }
  
  /** 
   * Returns this material and all residue materials reachable from it, or null if a material is reached twice.
   */
  public Set<Material> getResidueMaterials() {
    return getResidueMaterials(this);
  }
  
  /**
   * Depth-first walk that fails on any repeat, not only a true loop: if A's reactions yield B and
   * C and both of those yield D, then D is pushed twice and the second pop returns null.
   */
  private static Set<Material> getResidueMaterials(Material root) {
    Set<Material> closed = new LinkedIdentityHashSet<>();
    Stack<Material> open = new Stack<>();
    open.push(root);
    while (!open.isEmpty()) {
      Material mat = open.pop();
      // add returns false when mat was already collected, which is how a repeat is detected.
      if (!closed.add(mat)) //loops back on self, invalid
        return null;
      Collection<Reaction> reacs = mat.d_pyrolysis.getReactions();
      for (Reaction reac : reacs) {
        Collection<Material> materials = reac.d_byproducts.getMaterials();
        // Null residue entries are skipped so the walk never dereferences them.
        for (Material residue : materials)
          if(residue != null)
            open.push(residue);
      }
    }
    return closed;
  }
  
  /** 
   * Returns the species produced directly by this material's reactions; does not follow residue materials.
   */
  public Set<ExSpec> getResidueSpecies() {
    return getResidueSpecies(this);
  }
  
  /**
   * Looks only at the root's own reactions and does not descend into residue materials; a null
   * species list is skipped.
   */
  private static Set<ExSpec> getResidueSpecies(Material root) {
    Set<ExSpec> specs = new LinkedIdentityHashSet<>();
    Collection<Reaction> reacs = root.d_pyrolysis.getReactions();
    for (Reaction reac : reacs) {
      Collection<ExSpec> residue = reac.d_byproducts.getSpecies();
      if (residue !=  null)
        specs.addAll(residue);
    }
    return specs;
  }
  
  
  public boolean isSolid() {
    return d_pyrolysis instanceof SolidPyrolysis;
  }
  
  public boolean isLiquid() {
    return d_pyrolysis instanceof LiquidPyrolysis;
  }
  
  public String getFYI() {
    return d_fyi;
  }
  
  public void setFYI(String fyi) {
    d_fyi = fyi;
    changedEvt();
  }
  
  public IPyrolysis getPyrolysis() {
    return d_pyrolysis;
  }
  
  public void setPyrolysis(IPyrolysis pyrolysis) {
    d_pyrolysis = pyrolysis;
    changedEvt();
  }
  
  public ThermalProps getThermalProps() {
    return d_thermalProps;
  }
  
  public void setThermalProps(ThermalProps props) {
    d_thermalProps = props;
    changedEvt();
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {//self consistency
    in.defaultReadObject();
    // Restores the defaults set by the constructor, so getCustomFDSProps and getTags never return
    // null.
    if (d_customFDSProps == null)
      d_customFDSProps = CustomFDSProps.EMPTY;
    if (d_tags == null)
      d_tags = Collections.emptySet();
  }
  
  @Override
  public void takeDepSnapshot(DepList deps) {
    ITaggable.addTagsToDepSnapshot(this,deps);
  }
  
  @Override
  public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
    ITaggable.removeInvalidTagReplacements(old, objs);
  }
  
  @Override
  public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
    return (ITaggable.taskReplaceTagDep(old, replacement, this));
  }
  
  @Override
  public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
    return EmptyTask.INSTANCE;
  }
  
  @Override
  public Set<Tag> getTags() {
    return d_tags;
  }
  
  @Override
  public void setTags(Set<Tag> tags) {
    d_tags = tags;
    changedEvt();
  }
}
