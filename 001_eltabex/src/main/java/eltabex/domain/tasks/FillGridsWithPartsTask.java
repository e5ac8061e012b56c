/*
 * Creates one hidden particle cloud per mesh, spanning that mesh's bounding box, and queues adding
 * them under a "Particle Clouds" folder in the given root, reusing the folder if it is found. The
 * constructor only stores its arguments; clouds are built in queueBeginRuntimeTasks. With
 * distribution on, a constant droplet count or a periodic mass rate is split among meshes by
 * volume fraction, and a mesh whose share comes to zero gets no cloud. getAddedObjects lists the
 * clouds plus any folder this task created.
 */
package eltabex.domain.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jscience.physics.units.Unit;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.IPyroObject;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.PartCloud;
import eltabex.domain.particle.Particle;
import eltabex.unitsystem.SIUS;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.units.UnitDouble;
import melvotra.util.CompositeTask;

/**
 * Task which fills grids with particles
 */
public class FillGridsWithPartsTask extends CompositeTask<PyroMod> {
  
  private final ModelComposite d_root;
  private final String d_baseID;
  private final Collection<? extends Grid> d_grids;
  private final Particle d_particle;
  private final PartCloud.IDropletCount d_initDropCount;
  private final PartCloud.IInsertion d_insertion;
  /**
   * queueBeginRuntimeTasks fills this list; it is the same list that getAddedObjects returns.
   */
  private List<IPyroObject> d_addedObjects;
  private final boolean d_distributeQuantities;
  
  public FillGridsWithPartsTask(PyroMod mediator,
      ModelComposite rootComp,
      String baseID,
      Collection<? extends Grid> grids,
      Particle particle,
      PartCloud.IDropletCount initDropCount,
      PartCloud.IInsertion insertion,
      boolean distributeQuantities) 
  {
    super(mediator);
    
    d_root = rootComp;
    d_baseID = baseID;
    d_grids = grids;
    d_particle = particle;
    d_initDropCount = initDropCount;
    d_insertion = insertion;
    d_addedObjects = new ArrayList<>();
    d_distributeQuantities = distributeQuantities;
  }
  
  public FillGridsWithPartsTask(PyroMod mediator,
      String baseID,
      Collection<? extends Grid> grids,
      Particle particle,
      PartCloud.IDropletCount initDropCount,
      PartCloud.IInsertion insertion,
      boolean distributeQuantities) 
  {
    // Uses the mediator's obstructions composite as the root.
    this(
        mediator,
        mediator.getObstructions(),
        baseID,
        grids,
        particle,
        initDropCount,
        insertion,
        distributeQuantities);
  }
  
  @Override
  public boolean isMajor() {
    return true;
  }
  
  @Override
  protected void queueBeginRuntimeTasks() {
    // With no meshes, or no clouds produced, nothing is queued and no folder is created.
    if (d_grids.isEmpty()) {
      return;
    }

    List<PartCloud> clouds = createGridClouds(d_grids, d_particle, d_initDropCount, d_insertion, d_distributeQuantities);
    if (clouds.isEmpty()) {
      return;
    }
    
    d_addedObjects.addAll(clouds);
    
    // root add composite
    String groupName = Intl.intl("Particle Clouds");
    ModelComposite cloudGroup = d_root
        .find(groupName, ModelComposite.class, false);

    if (cloudGroup == null) {
      cloudGroup = new ModelComposite(groupName);
      addTask(new AddTask<>(d_root, cloudGroup));
      // The folder counts as added only when this task creates it.
      d_addedObjects.add(cloudGroup);
    }
    
    // final add
    addTask(new AddTask<>(cloudGroup, clouds));
  }
  
  public List<IPyroObject> getAddedObjects() {
    return d_addedObjects;
  }

  /**
   * Creates one cloud per grid, optionally distributing quantities by grid volume
   */
  private List<PartCloud> createGridClouds(
      Collection<? extends Grid> grids,
      Particle particle,
      PartCloud.IDropletCount initDropCount,
      PartCloud.IInsertion totInsertion,
      boolean distribute) 
  {
    // The first pass sums the volumes in SI volume units and keeps each mesh's volume, so the
    // second pass can compute fractions in the same iteration order.
    Unit volUnit = SIUS.unit(UnitSystem.VOLUME);
    UnitDouble totVolume = new UnitDouble(0.0, volUnit);
    List<UnitDouble> volumes = new ArrayList<>(grids.size());
    
    for (Grid grid : grids) {
      UnitDouble volume = grid.getVolume();
      totVolume = totVolume.add(volume);
      volumes.add(volume);
    }
    
    List<PartCloud> clouds = new ArrayList<>();
    int ix = 0;
    for (Grid grid : grids) {
      UnitDouble volume = volumes.get(ix++);
      // For example, meshes of 2 and 6 cubic metres get fractions 0.25 and 0.75.
      double volFrac = volume.getValue(volUnit) / totVolume.getValue(volUnit); 

      PartCloud.IDropletCount count = initDropCount;
      if (distribute && initDropCount instanceof PartCloud.ConstDropletCount) {
        // The share is rounded per mesh. For example, 10 drops over fractions 0.25 and 0.75 give
        // Math.round(2.5)=3 and Math.round(7.5)=8. A mesh whose count rounds to 0 gets no cloud at
        // all, including no insertion.
        int totNumDrops = initDropCount.getNumDrops(null);
        
        int numDrops = (int) Math.round(totNumDrops * volFrac);
        if (numDrops == 0) {
          continue;
        }
        
        count = new PartCloud.ConstDropletCount(numDrops);
      } 
      
      PartCloud.IInsertion insertion = totInsertion;
      if (distribute && totInsertion instanceof PartCloud.InsertPeriodically) {
        PartCloud.InsertPeriodically perInsert = (PartCloud.InsertPeriodically) totInsertion;
        UnitDouble totMass = perInsert.massPerTime;
        
        // scale the mass rate by the volume fraction
        UnitDouble mass = totMass.scale(volFrac);
        // Only the mass rate is scaled and the insertion interval is kept; a zero mass share skips
        // the mesh.
        if (mass.getValueNoUnit() == 0) {
          continue;
        }
        
        insertion = new PartCloud.InsertPeriodically(perInsert.dt, mass);
      }
      
      // The cloud covers the mesh's whole bounding box.
      AABox gridBounds = new AABox();
      grid.getGeom().getBoundingBox(gridBounds);
      
      String name = getCloudName(grid, particle);
      PartCloud cloud = new PartCloud(name, particle, new AABoxGeom(gridBounds));
      cloud.setInsertion(insertion);
      cloud.setInitDrops(count);
      cloud.setVisible(false);
      
      clouds.add(cloud);
    }
    
    return clouds;
  }
  
  private String getCloudName(Grid g, Particle p) {
    // With a base ID, the name is the mesh name, a space and the ID. Otherwise it is a localized
    // pattern built from the mesh and particle names.
    if (d_baseID != null) {
      return g.getName() + ' ' + d_baseID;
    } else {
      return String.format(Intl.intl("%1$s %2$s cloud"), g.getName(), p.getName());
    }
  }
}
