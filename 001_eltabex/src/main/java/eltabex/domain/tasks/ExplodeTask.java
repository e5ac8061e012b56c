/*
 * Splits each given model object's geometry into separate objects, then queues replacing the
 * originals with the pieces and selecting them. explodeGeom breaks a node into its split local
 * parts followed by its children. The per-type helpers clone the object once per part and give
 * each clone its slice of colors, surfaces or display properties, tracked by a running primitive
 * offset. Objects whose geometry cannot be split are skipped, and multiple pieces are wrapped in a
 * composite named after the original.
 */
package eltabex.domain.tasks;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import eltabex.PyroMod;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.FDSObject;
import eltabex.domain.geom.GenericGeomSrc;
import eltabex.domain.geom.IHole;
import eltabex.domain.geom.IModelObj;
import eltabex.domain.geom.IObstruction;
import eltabex.domain.geom.ModelComposite;

import melvotra.geometry.objs.GeomGroup;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.elem.ElementsBuilder;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.util.CompositeTask;
import melvotra.util.IPropertySet;

/**
 * Take an object and split the triangles into separate objects.
 */
public class ExplodeTask extends CompositeTask<PyroMod> {
  
  public ExplodeTask(PyroMod mediator, Collection<? extends IModelObj> objs) {
    super(mediator);
     
    
    
    ObstDecorator obstDec = new ObstDecorator();
    EmptyDecorator<IHole> holeDec = new EmptyDecorator<>();
         
    List<IPyroObject> addObjs = new ArrayList<>();
    List<IPyroObject> delObjs = new ArrayList<>();
    
    for (IModelObj obj : objs) {
      // A null result leaves the object as it is, and it is not replaced.
      List<IGeomNode> explodedGeom = explodeGeom(obj);
      if (explodedGeom == null) {
        continue;
      }
    
      List<? extends IPyroObject> newObjs = Collections.emptyList();
      if (obj instanceof IObstruction) {
        newObjs = explodeFDSObject((IObstruction) obj, explodedGeom, obstDec);
      } else if (obj instanceof IHole) {
        newObjs = explodeFDSObject((IHole) obj, explodedGeom, holeDec);
      } else if (obj instanceof GenericGeomSrc) {
        newObjs = explode((GenericGeomSrc) obj, explodedGeom);
      }
      
      // if we got multiple objects, put them in a ModelComposite
      IPyroObject toAdd;
      // A single piece is added directly rather than inside a group.
      if (newObjs.size() == 1) {
        toAdd = newObjs.get(0);
      } else {
        ModelComposite group = new ModelComposite(obj.getName());
        group.addAll(newObjs);
        toAdd = group;
      }
      
      delObjs.add(obj);
      addObjs.add(toAdd);
    }
    
    // Replacement and selection are queued only if at least one object exploded. The replace task
    // is nested inside the select task.
    if (!addObjs.isEmpty()) {
      SelectTask task = new SelectTask(mediator, addObjs);
      task.addTask(Tasks.replace(delObjs, addObjs, true));
      addTask(task);
    }
  }
  
  @Override
  public boolean isMajor() {
    return true;
  }
   
  
  private static List<GenericGeomSrc> explode(
        GenericGeomSrc obj, List<IGeomNode> explodedGeoms)
  {
    // Each clone takes its own slice of the original's per-primitive display properties. For
    // example, pieces of 4 and 6 primitives take ranges starting at 0 and 4.
    IPropsSrc masterProps = obj.getDisplayProps();

    List<GenericGeomSrc> result = new ArrayList<>(explodedGeoms.size());
    
    int primOffset = 0;
    for (IGeomNode geom : explodedGeoms) {
      int numPrims = geom.getNumPrims(7);
      
      PropsBuilder props = new PropsBuilder();
      props.add(masterProps.subset(primOffset, numPrims), numPrims);
      IPropsSrc newProps = props.finalizeProps();
      
      // do assignments
      GenericGeomSrc newObj = (GenericGeomSrc) obj.clone();
      newObj.setGeom(geom.bakeIfRecommended());
      newObj.setDisplayProps(newProps);
      
      result.add(newObj);
      
      primOffset += numPrims;
    }
    
    return result;
  }
  
  private static <T extends FDSObject> List<T> explodeFDSObject(
      T obj,
      List<IGeomNode> explodedGeoms,
      Decorator<T> decorator)
  {
    // Colors are sliced per piece in order. A single-color array is passed unchanged to every
    // piece through subArray.
    Color[] colors = obj.getColors();
    int colorIx = 0;
    
    // The decorator sees the source object first, so its per-piece calls can slice the source's
    // per-face data, such as obstruction surfaces.
    decorator.begin(obj);
    
    List<T> newObjs = new ArrayList<>(explodedGeoms.size());
    for (IGeomNode geomObj : explodedGeoms) {
      int numColors = geomObj.getNumPrims(7);
      
      Color[] subColors = subArray(colors, colorIx, numColors);
      subColors = GeomUtil.optimize(subColors);
      colorIx += numColors;
      
      @SuppressWarnings("unchecked")
      T newObj = (T) obj.clone();
      newObj.setGeom(geomObj.bakeIfRecommended());
      newObj.setColors(subColors);
      decorator.decorateNext(newObj);      
            
      newObjs.add(newObj);
    }

    return newObjs;
  }
  
  /**
   * Returns null if the object does not need to explode
   */
  private static List<IGeomNode> explodeGeom(IPyroGeomSrc obj) {
    IGeomNode node = obj.getGeom();
    
    // Local geometry can be split only when it is a GeomGroup that reports canExplode.
    boolean canExplodeGeom = ((node.getLocalGeom() instanceof GeomGroup) &&
        node.getLocalGeom().canExplode());
    
    // Returns null when the local geometry cannot split and there are no children. If there are
    // children but the local geometry cannot split, only the children are returned.
    if (!canExplodeGeom && node.getChildren().isEmpty()) {
      return null;
    } else {
      List<IGeomNode> result = new ArrayList<>();
      
      TransformInfo xform = node.getLocalTransform().getInfo();
      IPropertySet elements = node.getLocalElements();
      
      // explode local
      if (canExplodeGeom) {
        List<IGeom> resultGeom = new ArrayList<>();
        node.getLocalGeom().explode(resultGeom);
      
        // A running primitive offset picks each part's slice of element properties. For example,
        // parts of 2 and 3 primitives take element ranges 0–2 and 2–5.
        int poffset = 0;
        for (IGeom geom : resultGeom) {
          int numPrims = geom.getNumPrims(7);
          
          ElementsBuilder elBuilder = new ElementsBuilder();
          elBuilder.addRange(elements, poffset, numPrims);

          // Each split part keeps the node's local transform.
          IGeomNode rnode = GeomNodeUtil.newNode(xform.xform, geom, elBuilder.finish());
          result.add(rnode);
          
          poffset += numPrims;
        }
      }
      
      // explode children
      for (IGeomNode child : node.getChildren()) {
        // Children get the parent's local transform applied, so they keep their placement once
        // detached from it.
        result.add(child.transform(xform));
      } 
      
      return result;
    }
  }
  
  
  /**
   * Decorates new fds objects
   */
  private static interface Decorator<T extends FDSObject> {
    public void begin(T obj);
    public void decorateNext(T newObj);
  }
  
  
  private static class ObstDecorator implements Decorator<IObstruction> {

    /**
     * Holds the surfaces of the object being exploded and the index of the next unassigned one.
     * begin resets both, so one decorator can serve several objects in sequence.
     */
    private Surface[] d_surfs;
    private int d_surfIx;
    
    @Override
    public void begin(IObstruction obj) {
      d_surfs = obj.getSurfaces();
      d_surfIx = 0;
    }

    @Override
    public void decorateNext(IObstruction newObj) {
      // The surface count comes from each new piece's own geometry, and the index advances through
      // the source array in piece order.
      int numSurfs = newObj.getGeom().getNumPrims(1);
      
      Surface[] subSurfs = subArray(d_surfs, d_surfIx, numSurfs);
      subSurfs = GeomUtil.optimize(subSurfs);
      d_surfIx += numSurfs;
      
      newObj.setSurfaces(subSurfs);
    }
    
  }
  
  private static class EmptyDecorator<T extends FDSObject> implements Decorator<T> {

    @Override
    public void begin(T obj) {
      // NOP
    }

    @Override
    public void decorateNext(T newObj) {
      // NOP
    }
    
  }
  
  
  private static <T> T[] subArray(T[] baseArray, int offset, int count) {
    // A one-element array stands for a single value shared by all primitives, so it is returned as
    // is; otherwise the range offset to offset+count is copied.
    if (baseArray.length == 1) {
      return baseArray;
    } else {
      return Arrays.copyOfRange(baseArray, offset, offset + count);
    }
  }
  
  
  
}
