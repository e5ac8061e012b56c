/*
 * Registers two tag-reference sources for the dependency system: schematic components collected
 * under the floors composite and cameras under the cameras composite. Each ReferencingType pairs a
 * class, a function that flattens the data model to instances of that class, and a callback that
 * passes each instance's tags to the reference adder, with Tag as the referenced type.
 */
package evdator.feature.coreextensions;

import java.util.Collection;
import java.util.List;

import evdator.data.Composite;
import evdator.data.ICompElement;
import evdator.data.EvdatorData;
import evdator.data.camera.Camera;
import evdator.data.camera.ICameraObj;
import evdator.data.schematics.geom.ASchematicComp;
import evdator.feature.comps.TypeDependency;
import evdator.feature.tags.Tag;
import evdator.util.Dependencies;

/**
 * Dependency type definitions for Core schematic types. This definition
 * specifies the permissible directions for reference creation and the methods
 * by which the references are found.
 */
public class CoreFeatureDependencies implements TypeDependency {

  @Override
  public Collection<Dependencies.ReferencingType> getRefTypeInfo() {
    return List.of(
        getSchematicCompTagRefs(),
        getCameraTagRefs());
  }

  private Dependencies.ReferencingType getSchematicCompTagRefs() {
    return new Dependencies.ReferencingType(ASchematicComp.class,
        vd -> getSchematicComps(vd).flatten(ASchematicComp.class),
        (schem, refAdder) -> refAdder.addRefs(schem, schem.getTags()),
        Tag.class);
  }

  /**
   * Floors serve as the root composite for schematic components; the lambda in
   * getSchematicCompTagRefs flattens it by ASchematicComp.
   */
  private Composite<? extends ICompElement> getSchematicComps(EvdatorData vd) {
    return vd.floors;
  }

  private Dependencies.ReferencingType getCameraTagRefs() {
    return new Dependencies.ReferencingType(Camera.class,
        vd -> getCameras(vd).flatten(Camera.class),
        (schem, refAdder) -> refAdder.addRefs(schem, schem.getTags()),
        Tag.class);
  }

  private Composite<ICameraObj> getCameras(EvdatorData vd) {
    return vd.cameras;
  }
}
