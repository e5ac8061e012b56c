/*
 * Queues adding each mesh's generated vents into a per-mesh folder inside a shared "Mesh Boundary
 * Vents" folder. Either folder is created only when a lookup by name finds none. The shared folder
 * is inserted at index 0 of the obstructions root, while per-mesh folders are appended.
 */
package eltabex.domain.tasks;

import java.util.List;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Grid;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Vent;

import melvotra.util.CompositeTask;
import melvotra.util.Pair;

public class AddGridBoundaryVentsTask extends CompositeTask<PyroMod> {

  private static final String GRID_BOUNDARY_VENT_PARENT = Intl.intl("Mesh Boundary Vents");
  
  public AddGridBoundaryVentsTask(PyroMod mediator, List<Pair<Grid, List<Vent>>> gridVentMap) {
    super(mediator);
    
    ModelComposite gridCompsParent = findComposite(
        mediator.getObstructions(), 
        GRID_BOUNDARY_VENT_PARENT,
        0);
    
    // add each group
    for (Pair<Grid, List<Vent>> entry : gridVentMap) {
      String gridCompName = String.format(Intl.intl("Vents for %s"), entry.v1.getName());
      ModelComposite gridComp =
          findComposite(
              gridCompsParent, 
              gridCompName,
              null);
      
      addTask(new AddTask<>(gridComp, entry.v2));
    }
  }
  
  @Override
  public boolean isMajor() {
    return true;
  }

  
  /**
   * Looks up an existing composite by name and type. When none is found, the new composite is
   * returned at once while its add or insert is only queued. Later tasks queued in this composite
   * can therefore already target it.
   */
  private ModelComposite findComposite(ModelComposite parent, String name, Integer insertIndex) {
    ModelComposite composite = parent.find(name, ModelComposite.class, false);
    
    if (composite == null) {
      composite = new ModelComposite(name);
      if (insertIndex != null) {
        addTask(new InsertTask<>(parent, insertIndex.intValue(), composite));
      } else {
        addTask(new AddTask<>(parent, composite));
      }
    }
    
    return composite;
  }
  

}
