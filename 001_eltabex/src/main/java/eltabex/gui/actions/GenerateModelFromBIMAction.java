/*
 * Converts imported BIM obstructions into simplified model objects chosen by each object's import
 * type: slabs become an extruded polygon, walls a wall segment, and doors and windows a box
 * obstruction plus a thickened box hole. actionPerformed shows the options dialog and then runs
 * two progress phases in order. The first phase converts each object and records its results in
 * shared collections. The second phase reads those collections and builds one composite task that
 * either replaces and deletes the originals or adds a mirrored copy of their branches, and runs it
 * on the event thread. Conversion failures and ignored objects are collected in a warning report,
 * which is shown after the phases finish.
 */
package eltabex.gui.actions;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.NonSI;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.geom.Hole;
import eltabex.domain.geom.ImportType;
import eltabex.domain.geom.ModelComposite;
import eltabex.domain.geom.Obstruction;
import eltabex.domain.tasks.AddTask;
import eltabex.domain.tasks.DeletePreserveTask;
import eltabex.domain.tasks.ReplacePreserveTask;
import eltabex.domain.tasks.SelectTask;
import eltabex.gui.GenerateModelFromBIMDlg;

import melvotra.cad.bim.BIMType;
import melvotra.geometry.AABox;
import melvotra.geometry.Inter2D;
import melvotra.geometry.Util2D;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.ExtrudedPoly;
import melvotra.geometry.objs.GeneralPoly;
import melvotra.geometry.objs.ICurve;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.IProxyGeom;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.WallGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.gui.Application;
import melvotra.gui.WarningDlg;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiProgressMonitor;
import melvotra.gui.guiUtil;
import melvotra.units.UnitDouble;
import melvotra.util.CompositeTask;
import melvotra.util.Events;
import melvotra.util.ITaskProgress;
import melvotra.util.LinkedIdentityHashMap;
import melvotra.util.Pair;
import melvotra.util.Predicates;
import melvotra.util.SplitProgress;
import melvotra.util.TaskProgress;
import melvotra.util.TriFunction;
import melvotra.util.UnorderedPair;
import melvotra.util.Warning;
import melvotra.util.WarningReport;
import melvotra.util.theUtil;

public class GenerateModelFromBIMAction extends guiAction {

   private static final long serialVersionUID = 1L;
   
   /**
    * True makes the action work on the current selection; false makes it work on every obstruction
    * under the obstruction root.
    */
   private final boolean d_context;
   
   /**
    * Static, so both the selection and global variants share one option set, and the dialog opens
    * with whatever values were last applied in this JVM.
    */
   private static final GenFromBIMOpts d_opts = new GenFromBIMOpts();
   
   public GenerateModelFromBIMAction(boolean context) {
      super(context ? Intl.intl("Generate Model from BIM selection") + "..." : Intl.intl("Generate Model from BIM") + "...");
      d_context = context;
      
      final String tt = context ? Intl.intl("Generates model elements from selected BIM objects.")
              : Intl.intl("Generates model elements from all imported BIM objects.");
      putValue(SHORT_DESCRIPTION, tt);
   }
   
   /**
    * In context mode the enabled state is recomputed only when the selection changed; the global
    * variant rescans all obstructions on every call.
    */
   public void updateEnabled(PyroMod mediator, Events events, boolean selChanged) {
      if(d_context) {
         if(selChanged) {
            setEnabled(!getAffectedObjs(mediator).isEmpty());
         }
      } else {
         setEnabled(!getAffectedObjs(mediator).isEmpty());
      }
   }
   
   /**
    * An object is affected when its import type is set and is not IGNORE, so REMOVE objects are
    * included; they yield no geometry and, in replace mode, are deleted. Obstructions with a null
    * import type count as neither affected nor skipped.
    */
   private Collection<Obstruction> getAffectedObjs(PyroMod mediator) {
      final java.util.function.Predicate<Obstruction> conversionAllowed =
              obst -> obst.getImportType() != null && obst.getImportType() != ImportType.IGNORE;
      
      if(d_context) {
         return mediator.getSelectionModel().flatten(Obstruction.class, conversionAllowed);
      } else {
         return theUtil.filter(mediator.getObstructions().getDeepMembers(), Obstruction.class, conversionAllowed);
      }
   }
   
   /**
    * Same scope as getAffectedObjs, but it keeps only IGNORE objects. This also picks up
    * obstructions made by earlier runs, because createConvertedObstructions gives every result the
    * IGNORE type.
    */
   private Collection<Obstruction> getSkippedObjs(PyroMod mediator) {
      final java.util.function.Predicate<Obstruction> skipped =
              obst -> obst.getImportType() == ImportType.IGNORE;
      
      if(d_context) {
         return mediator.getSelectionModel().flatten(Obstruction.class, skipped);
      } else {
         return theUtil.filter(mediator.getObstructions().getDeepMembers(), Obstruction.class, skipped);
      }
   }
   
   @Override
   public void actionPerformed(ActionEvent e) {
      final PyroMod mediator = EltaBex.getApp().getMediator();
      // The object set is fixed before the dialog opens; the options chosen there decide only
      // which of these objects get converted, through isComponentEnabled.
      final Collection<Obstruction> bimObjects = getAffectedObjs(mediator);
      
      final GenerateModelFromBIMDlg dlg = new GenerateModelFromBIMDlg(Application.getApp().getMainFrame(), d_opts);
      if(dlg.doModal() == guiDialog.OK) {
         dlg.applyOpts(d_opts);
         
         // Column ids map to getWarningInfo: the two GenFromBIMWarning constants give the object
         // and the import type, while id 0 is not handled there and falls through to the Warning
         // base class.
         final WarningReport<GenFromBIMWarning> report = new WarningReport<>(GenFromBIMWarning.class,
                 new int[]{ GenFromBIMWarning.WARNINGINFO_OBJECT, GenFromBIMWarning.WARNINGINFO_IMPORT_TYPE, 0 },
                 new String[]{ Intl.intl("Object"), Intl.intl("BIM Conversion Type"), Intl.intl("Reason") },
                 0);
         
         // Ignored objects produce at most one row. It names the object when there is exactly one;
         // otherwise it gives a count, so a large ignored set does not flood the report.
         final Collection<Obstruction> skippedObjs = getSkippedObjs(mediator);
         if(skippedObjs.size() == 1) {
            report.addWarning(new GenFromBIMWarning(skippedObjs.iterator().next().getName(), ImportType.IGNORE,
                    guiUtil.escapeHTML(Intl.intl("BIM Conversion Type set to <ignored>."))));
         } else if (!skippedObjs.isEmpty()) {
            report.addWarning(new GenFromBIMWarning(String.format(Intl.intl("%d Objects"), skippedObjs.size()),
                    ImportType.IGNORE, guiUtil.escapeHTML(Intl.intl("BIM Conversion Type set to <ignored>."))));
         }
         
         // Keys are compared by identity and kept in insertion order, so the tree phase visits
         // sources in conversion order. An entry exists only for a source whose conversion
         // returned a list; failed sources are absent and stay untouched.
         final LinkedIdentityHashMap<Obstruction,List<IPyroObject>> createdFromSource = new LinkedIdentityHashMap<>();
         // A flat list of every created object, which the selection task uses.
         final List<IPyroObject> allCreated = new ArrayList<>();
         
         // Phase one runs inside the progress monitor. It fills createdFromSource and allCreated,
         // which addToTree reads, so it must complete before phase two; progress.split is given
         // the two phases in that order.
         final Consumer<ITaskProgress> generateGeom = prog -> {
            try(SplitProgress splitProg = prog.split(bimObjects.size())) {
               for(Obstruction obst : bimObjects) {
                  // The parent counter advances for every object, including disabled or failed
                  // ones, so progress still reaches its end.
                  splitProg.incrementParent();
                  
                  // Objects whose type is disabled in the options are passed over without a
                  // warning and get no map entry.
                  if(d_opts.isComponentEnabled(obst.getImportType())) {
                     // Each failure reason is wrapped with this object's name and import type
                     // before it enters the report.
                     final Collection<? extends IPyroObject> created = createConvertedObjs(obst, d_opts,
                             reason -> report.addWarning(new GenFromBIMWarning(obst.getName(), obst.getImportType(), reason)));
                     // Null means the conversion failed and the reason has already been reported.
                     // An empty list, which REMOVE produces, still gets an entry.
                     if(created != null) {
                        createdFromSource.computeIfAbsent(obst, k -> new ArrayList<>())
                                .addAll(created);
                        allCreated.addAll(created);
                     }
                  }
               }
            }
         };
         
         // Phase two turns the recorded results into model changes. The parent counter advances
         // once per map entry, not once per object.
         final Consumer<ITaskProgress> addToTree = prog -> {
            try(SplitProgress splitProg = prog.split(bimObjects.size())) {
               // Every change in this phase is appended to a composite task that starts as a
               // selection of all created objects. The whole composite runs through the task
               // manager as one exec call under one name.
               final CompositeTask<PyroMod> tsk = new SelectTask(mediator, allCreated);
               
               // In replace mode each source is swapped for its results. This is built as parallel
               // lists: originals[i] is replaced by replacements[i].
               if(!d_opts.getKeepOriginal()) {
                  final List<IPyroObject> originals = new ArrayList<>(createdFromSource.size());
                  final List<IPyroObject> replacements = new ArrayList<>(createdFromSource.size());
                  final List<IPyroObject> deletes = new ArrayList<>();
                  
                  for(Map.Entry<Obstruction,List<IPyroObject>> entry : createdFromSource.entrySet()) {
                     splitProg.incrementParent();
                     
                     // An empty result, which comes from a REMOVE source, means the original is
                     // deleted rather than replaced.
                     if(entry.getValue().isEmpty()) {
                        deletes.add(entry.getKey());
                     } else if(entry.getValue().size() == 1) {
                        originals.add(entry.getKey());
                        replacements.add(entry.getValue().getFirst());
                     } else {
                        final ModelComposite group = new ModelComposite(entry.getKey().getName());
                        group.addAll(entry.getValue());
                        originals.add(entry.getKey());
                        replacements.add(group);
                     }
                  }
                  
                  tsk.addTask(new ReplacePreserveTask(originals, replacements));
                  tsk.addTask(new DeletePreserveTask(deletes));
               } else {
                  // In keep-original mode the sources stay where they are. The created objects go
                  // into a new copy of each source's ancestor groups, built by duplicateBranch.
                  final ModelComposite root = mediator.getObstructions();
                  final List<IPyroObject> topLevel = new ArrayList<>();
                  final LinkedIdentityHashMap<IPyroObject, ModelComposite> groupFromParent = new LinkedIdentityHashMap<>();
                  // Seeding root mapped to itself marks the root as already duplicated;
                  // duplicateBranch also returns root directly for top-level sources.
                  groupFromParent.put(root, root);
                  
                  for(Map.Entry<Obstruction,List<IPyroObject>> entry : createdFromSource.entrySet()) {
                     splitProg.incrementParent();
                     
                     // Entries with an empty list, such as REMOVE sources, are skipped here, so in
                     // this mode they change nothing.
                     if(entry.getValue().size() == 1) {
                        // When the source sits at the top level, root comes back and the results
                        // go straight into topLevel. Otherwise the returned group is already
                        // linked into the new branch, so adding to it places the results in the
                        // tree.
                        final ModelComposite newParent = duplicateBranch(root, entry.getKey(), topLevel, groupFromParent);
                        if(newParent == root) {
                           topLevel.addAll(entry.getValue());
                        } else {
                           newParent.addAll(entry.getValue());
                        }
                     } else if(entry.getValue().size() > 1) {
                        final ModelComposite newParent = duplicateBranch(root, entry.getKey(), topLevel, groupFromParent);
                        final ModelComposite group = new ModelComposite(entry.getKey().getName());
                        group.addAll(entry.getValue());
                        if(newParent == root) {
                           topLevel.add(group);
                        } else {
                           newParent.add(group);
                        }
                     }
                  }
                  
                  // One AddTask under the root carries only the top-level items; nested duplicated
                  // groups come along as their children.
                  tsk.addTask(new AddTask<>(root, topLevel));
               }
               
               // the model changes on the event thread, where its tree and view take its events
               CompletableFuture.runAsync(() -> mediator.getTaskManager().exec(tsk, Intl.intl("Generate Model from BIM")),
                       EventQueue::invokeLater).join();
            }
         };
         
         // Shared progress object: split divides it between the two phases, and the monitor
         // displays it.
         final TaskProgress progress = new TaskProgress();
         final guiProgressMonitor progressMonitor = new guiProgressMonitor(Application.getApp().getMainFrame(),
                 Intl.intl("Generating Model"), true, progress);
         // A CancellationException from exec ends the action without showing the warning dialog.
         // An ExecutionException is rethrown unchecked.
         try {
            progressMonitor.exec(() -> {
               progress.split(generateGeom, addToTree);
            });
         } catch(CancellationException ce) {
            return;
         } catch(ExecutionException ee) {
            throw new RuntimeException(ee);
         }
         
         // The dialog appears whenever anything was recorded, including the single row for ignored
         // objects.
         if(!report.isEmpty()) {
            final WarningDlg<GenFromBIMWarning> warningDlg = new WarningDlg<>(Application.getApp().getMainFrame(),
                    Intl.intl("Did not Convert Some Imported Objects"),
                    Intl.intl("The following imported objects could not be converted to simplified model types. Their originals have not been modified."),
                    report, guiDialog.OK, WarningDlg.Severity.WARNING);
            warningDlg.doModal();
         }
      }
   }
   
   /**
    * Recursively builds a copy of the groups above original and returns the copy of its direct
    * parent. The map memoizes each copy so siblings share it. Example: for root/A/B/x, B is not in
    * the map, so the method recurses on B, whose parent A is not in the map, so it recurses on A,
    * whose parent is root. A' is then created and put in topLevel, B' is created inside A', and B'
    * is returned. A later object under B gets B' straight from the map.
    */
   private static ModelComposite duplicateBranch(ModelComposite root, IPyroObject original, List<IPyroObject> topLevel,
                                                         Map<IPyroObject,ModelComposite> groupFromParent) {
      final IPyroObject parent = original.getParent();
      // A missing parent is treated like the root, so the object's results go to the top level.
      if(parent == root || parent == null) {
         return root;
      } else {
         // if we've already created a duplicate of this parent, return it.
         if(groupFromParent.containsKey(parent)) {
            return groupFromParent.get(parent);
         } else {
            // otherwise, create the ancestors for this parent...
            final ModelComposite grandparent = duplicateBranch(root, parent, topLevel, groupFromParent);
            
            // ...and then create this ancestor.
            final ModelComposite createdGroup = new ModelComposite();
            // Copies only the name; a parent that is not INamed gives an unnamed group.
            if(parent instanceof INamed) {
               final INamed named = (INamed) parent;
               createdGroup.setName(named.getName());
            }
            // Recorded before it is attached, so any later object under the same parent reuses
            // this group instead of creating a second copy.
            groupFromParent.put(parent, createdGroup);
            
            // finally, add the created group to the tree under its corresponding parent.
            if(grandparent == root) {
               topLevel.add(createdGroup);
            } else {
               grandparent.add(createdGroup);
            }
            
            return createdGroup;
         }
      }
   }
   
   // may return null on failure; the warning consumer will have been told the reason.
   private Collection<? extends IPyroObject> createConvertedObjs(Obstruction source, GenFromBIMOpts opts,
                                                                         Consumer<String> addWarning) {
      // This check runs only with assertions enabled; getAffectedObjs already filters IGNORE out.
      assert source.getImportType() != ImportType.IGNORE;
      
      try {
         // Each arm yields either a list of new objects or null, and null means a warning has
         // already been sent.
         return switch(source.getImportType()) {
            // REMOVE yields an empty list: nothing is created, and actionPerformed turns that into
            // a deletion in replace mode.
            case IGNORE, REMOVE       -> List.of();
            case SLAB                 -> {
               // The main surface and color are chosen before the geometry is built, and every
               // obstruction made from this source gets this single pair.
               final Pair<Surface,Color> surfaceColor = getMainSurfaceAndColor(source);
               
               final Collection<IGeomNode> slabGeoms = createSlabGeoms(source, addWarning);
               yield slabGeoms == null ? null
                       : createConvertedObstructions(source, slabGeoms, surfaceColor, false);
            }
            case WALL                 -> {
               final Pair<Surface,Color> surfaceColor = getMainSurfaceAndColor(source);
               final Collection<IGeomNode> wallGeoms = createWallGeoms(source, addWarning);
               yield wallGeoms == null ? null
                       : createConvertedObstructions(source, wallGeoms, surfaceColor, false);
            }
            case DOOR                 -> {
               final Pair<Surface,Color> surfaceColor = getMainSurfaceAndColor(source);
               // For doors and windows only vertices of faces that use the main surface count
               // toward the bounds, so parts with other surfaces do not enlarge the box.
               final Predicate<Integer> allowIx = getVerticesOnSurface(source, surfaceColor.v1);
               // The same bounds are computed twice: unthickened for the obstruction, and
               // thickened for the hole that is created with it.
               final Collection<IGeomNode> obstGeoms = createAABoxGeoms(source, allowIx,
                       0.0, addWarning);
               if(obstGeoms == null) {
                  yield null;
               } else {
                  final Collection<IGeomNode> holeGeoms = createAABoxGeoms(source, allowIx,
                          opts.getThickenDoors().getValue(NonSI.PERCENT) / 100, addWarning);
                  // The results list the obstruction first, then the hole. The obstruction has
                  // hole cutting switched off so the hole beside it does not remove it.
                  yield holeGeoms == null ? null : Stream.concat(createConvertedObstructions(source, obstGeoms,
                                  surfaceColor, true).stream(),
                          createConvertedHoles(source, holeGeoms, surfaceColor.v2).stream())
                          .collect(Collectors.toList());
               }
            }
            // Same path as DOOR, using the window thickening option.
            case WINDOW                 -> {
               final Pair<Surface,Color> surfaceColor = getMainSurfaceAndColor(source);
               final Predicate<Integer> allowIx = getVerticesOnSurface(source, surfaceColor.v1);
               final Collection<IGeomNode> obstGeoms = createAABoxGeoms(source, allowIx,
                       0.0, addWarning);
               if(obstGeoms == null) {
                  yield null;
               } else {
                  final Collection<IGeomNode> holeGeoms = createAABoxGeoms(source, allowIx,
                          opts.getThickenWindows().getValue(NonSI.PERCENT) / 100, addWarning);
                  yield holeGeoms == null ? null : Stream.concat(createConvertedObstructions(source, obstGeoms,
                                  surfaceColor, true).stream(),
                          createConvertedHoles(source, holeGeoms, surfaceColor.v2).stream())
                          .collect(Collectors.toList());
               }
            }
         };
      } catch(Exception e) {
         // Any exception thrown while converting, including runtime errors inside the geometry
         // helpers, becomes this generic warning and a null result.
         addWarning.accept(Intl.intl("Unknown error converting object."));
         return null;
      }
   }
   
   /**
    * Each geometry node gets its own clone of the source. The clone's surfaces shrink to the main
    * surface alone and its colors to the main color, its BIM classification is cleared, and its
    * import type becomes IGNORE, so later runs report it as skipped instead of converting it
    * again.
    */
   private static Collection<Obstruction> createConvertedObstructions(Obstruction source, Collection<IGeomNode> geoms,
                                                                      Pair<Surface,Color> surfaceColor, boolean disableHoles) {
      return geoms.stream().map(geom -> {
         final Obstruction obst = (Obstruction) source.clone();
         obst.setGeom(geom);
         obst.setSurfaces(new Surface[]{ surfaceColor.v1 });
         obst.setColors(surfaceColor.v2);
         obst.setBIMType(BIMType.UNKNOWN);
         obst.setObjectType(null);
         obst.setImportType(ImportType.IGNORE);
         
         if(disableHoles) {
            // keep the obstruction from being cut by the hole created alongside it
            obst.setOptions(Obstruction.OPTION_PERMIT_HOLE, false);
         }
         
         return obst;
      }).collect(Collectors.toList());
   }
   
   private static Collection<Hole> createConvertedHoles(Obstruction source, Collection<IGeomNode> geoms,
                                                                 Color color) {
      return geoms.stream().map(geom -> {
         // Holes take the source's name and description but only the main color; surfaces are not
         // copied to them.
         final Hole hole = new Hole(source.getName(), geom);
         hole.setDesc(source.getDesc());
         hole.setColors(color);
         return hole;
      }).collect(Collectors.toList());
   }
   
   /**
    * The box is built in the oriented frame with its corner at the origin, and the transform from
    * orientedBounds places it in the model. Exactly one node is returned.
    */
   private static Collection<IGeomNode> createAABoxGeoms(Obstruction obst, Predicate<Integer> allowIx,
                                                                 double thickenPercent, Consumer<String> addWarning) {
      final Mesh mesh = getAsMesh(obst.getGeom());
      if(mesh == null) {
         addWarning.accept(Intl.intl("Geometry is not a mesh."));
         return null;
      }
      
      final Pair<AABox,Matrix4d> bounds = orientedBounds(mesh, allowIx, thickenPercent, addWarning);
      if(bounds == null) {
         return null;
      }
      
      final IGeom geom = new AABoxGeom(bounds.v1.getMin(), bounds.v1.getMax());
      final TransformInfo xform = new TransformInfo(bounds.v2);
      
      return List.of(GeomNodeUtil.newNode(geom).transform(xform));
   }
   
   // builds an extruded polygon from the lower face of the slab mesh, extruded up by the slab thickness
   private static Collection<IGeomNode> createSlabGeoms(Obstruction obst, Consumer<String> addWarning) {
      // get the mesh for the Obstruction's geometry
      final Mesh mesh = getAsMesh(obst.getGeom());
      if(mesh == null) {
         addWarning.accept(Intl.intl("Geometry is not a mesh."));
         return null;
      }
      
      // Indices are read in groups of nvpp: face k uses indices[k*nvpp] through indices[k*nvpp +
      // nvpp - 1].
      final int nvpp = mesh.getNumVertsPerPrim();
      
      // step one: collect the lower vertex of every vertical edge and keep the largest edge height as the extrusion distance.
      final Set<Integer> lowerVertices = new HashSet<>(mesh.vertices.length);
      double extrusionDist = 0.0;
      {
         for(int i = 0; i < mesh.indices.length; i += nvpp) {
            // Starting from the face's last vertex makes the first edge visited the closing edge
            // from last to first, so each of the face's nvpp edges is seen once.
            int previx = mesh.indices[i + (nvpp - 1)];
            for(int m = 0; m < nvpp; ++m) {
               final int currix = mesh.indices[i + m];
               final Point3d currp = mesh.vertices[currix];
               final Point3d prevp = mesh.vertices[previx];
               
               // An edge is vertical when its endpoints match in x and y within 1e-9. For example,
               // (1,2,0)-(1,2,0.3) adds the z=0 vertex and raises extrusionDist to 0.3. An edge
               // shared by two faces is seen twice, but the set and the max absorb the repeat.
               if(Util3D.to2d(currp).epsilonEquals(Util3D.to2d(prevp), 1e-9)) {
                  if(currp.z > prevp.z) {
                     lowerVertices.add(previx);
                     extrusionDist = Math.max(extrusionDist, currp.z - prevp.z);
                  } else {
                     lowerVertices.add(currix);
                     extrusionDist = Math.max(extrusionDist, prevp.z - currp.z);
                  }
               }
               
               previx = currix;
            }
         }
      }
      
      // step two: count how often each edge is used by faces made only of lower vertices.
      final Map<UnorderedPair<Integer,Integer>,Integer> edgeCounts = new HashMap<>();
      {
         for(int i = 0; i < mesh.indices.length; i += nvpp) {
            // A face qualifies only if every vertex is a lower vertex, which leaves the bottom
            // faces; side faces always contain at least one upper vertex.
            boolean allLower = true;
            {
               // we are only interested in the lower vertices.
               for(int m = 0; m < nvpp; ++m) {
                  final int ix = mesh.indices[i + m];
                  if(!lowerVertices.contains(ix)) {
                     allLower = false;
                     break;
                  }
               }
            }
            if(!allLower) {
               continue;
            }
            
            int previx = mesh.indices[i + (nvpp - 1)];
            for(int m = 0; m < nvpp; ++m) {
               final int currix = mesh.indices[i + m];
               // The remapping ignores the stored count and returns the new value plus one, so any
               // repeated edge reads 2 however often it occurs. Only the value 1 is used later.
               // For a square bottom split into two triangles, the diagonal reads 2 and the four
               // sides read 1.
               edgeCounts.merge(new UnorderedPair<>(previx, currix), 1, (existing, count) -> count + 1);
               
               previx = currix;
            }
         }
      }
      
      // step three: edges used only once are on the perimeter. map each perimeter vertex to its two neighbors.
      final Map<Integer,UnorderedPair<Integer,Integer>> outerEdges = new HashMap<>(edgeCounts.size());
      {
         for(Map.Entry<UnorderedPair<Integer,Integer>,Integer> pair : edgeCounts.entrySet()) {
            // An edge used by only one bottom face lies on the bottom outline.
            if(pair.getValue() == 1) {
               final UnorderedPair<Integer,Integer> edge = pair.getKey();
               // The first perimeter edge seen at a vertex stores its neighbour twice. The second
               // merge keeps the first neighbour and adds the new one, for example corner 0 with
               // edges 0-1 and 3-0 becomes the pair (1,3). This relies on each perimeter vertex
               // having exactly two perimeter edges.
               outerEdges.merge(edge.v1, new UnorderedPair<>(edge.v2, edge.v2), (prev, curr) -> new UnorderedPair<>(prev.v1, curr.v1));
               outerEdges.merge(edge.v2, new UnorderedPair<>(edge.v1, edge.v1), (prev, curr) -> new UnorderedPair<>(prev.v1, curr.v1));
            }
         }
      }
      
      // step four: walk the perimeter edges to build loops of vertices, keeping each loop's perimeter length.
      final List<Pair<List<Point3d>,Double>> loops = new ArrayList<>();
      {
         // Each pass traces one loop and removes its vertices, so every lower vertex ends up in at
         // most one loop.
         while(!lowerVertices.isEmpty()) {
            Integer ix = lowerVertices.iterator().next();
            lowerVertices.remove(ix);
            double perimeter = 0;
            
            final List<Point3d> loop = new ArrayList<>();
            loop.add(mesh.vertices[ix]);
            do {
               // A lower vertex with no perimeter neighbours cannot be walked, and the whole slab
               // conversion fails with this warning.
               final UnorderedPair<Integer,Integer> pair = outerEdges.get(ix);
               if(pair == null) {
                  // we can't go any farther.
                  addWarning.accept(Intl.intl("Repeated edge in geometry."));
                  return null;
               }
               
               // The walk prefers v1. At the start both neighbours are unvisited, so either
               // direction is fine. When neither neighbour remains, the loop is closed by adding
               // the edge back to the first point, so a unit square gives a perimeter of 1+1+1+1 =
               // 4.
               if(lowerVertices.contains(pair.v1)) {
                  perimeter += mesh.vertices[ix].distance(mesh.vertices[pair.v1]);
                  ix = pair.v1;
                  loop.add(mesh.vertices[ix]);
                  lowerVertices.remove(ix);
               } else if(lowerVertices.contains(pair.v2)) {
                  perimeter += mesh.vertices[ix].distance(mesh.vertices[pair.v2]);
                  ix = pair.v2;
                  loop.add(mesh.vertices[ix]);
                  lowerVertices.remove(ix);
               } else {
                  perimeter += mesh.vertices[ix].distance(loop.getFirst());
                  ix = null;
               }
            } while(ix != null);
            
            loops.add(new Pair<>(loop, perimeter));
         }
      }
      
      // step five: put the longest loop at the front as the outer loop and create the polygon.
      {
         // Finds the loop with the largest perimeter, which becomes the outer loop; on a tie the
         // earlier loop is kept. If index 0 already wins, the swap below changes nothing.
         int maxLoopIx = 0;
         int totalPoints = 0;
         
         for(int i = 0; i < loops.size(); ++i) {
            final Pair<List<Point3d>,Double> loop = loops.get(i);
            totalPoints += loop.v1.size();
            if(loop.v2 > loops.get(maxLoopIx).v2) {
               // if this loop is longer than the longest, it is the longest.
               maxLoopIx = i;
            }
         }
         
         // swizzle the longest to the front
         {
            final Pair<List<Point3d>,Double> tempLoop = loops.getFirst();
            loops.set(0, loops.get(maxLoopIx));
            loops.set(maxLoopIx, tempLoop);
         }
         
         // Each offset is the start index of a loop in the flat point list; loops of 4 and 3
         // points give offsets [0,4] over 7 points.
         final int[] loopOffsets = new int[loops.size()];
         
         final List<Point3d> polyPoints = new ArrayList<>(totalPoints);
         for(int i = 0; i < loops.size(); ++i) {
            loopOffsets[i] = polyPoints.size();
            polyPoints.addAll(loops.get(i).v1);
         }
         
         final IPolygon polygon = new GeneralPoly(polyPoints, loopOffsets);
         // Polygon points keep the z values of the lower vertices, and the extrusion goes straight
         // up by the longest vertical edge found in step one.
         final ExtrudedPoly extrusion = new ExtrudedPoly(polygon, new Vector3d(0.0, 0.0, extrusionDist));
         
         return List.of(GeomNodeUtil.newNode(extrusion));
      }
   }
   
   /**
    * Fits an oriented box over all vertices with no thickening and turns it into a straight wall
    * segment: the longer horizontal side sets the line and the shorter one sets the thickness.
    */
   private static Collection<IGeomNode> createWallGeoms(Obstruction obst, Consumer<String> addWarning) {
      final Mesh mesh = getAsMesh(obst.getGeom());
      if(mesh == null) {
         addWarning.accept(Intl.intl("Geometry is not a mesh."));
         return null;
      }
      
      // oriented bounds allows for thin walls that are not oriented with world x y axes
      final Pair<AABox,Matrix4d> bounds = orientedBounds(mesh, Predicates.alwaysTrue(), 0, addWarning);
      if(bounds == null) {
         return null;
      }
      
      // the longer horizontal side of the box gives the wall's direction, the shorter one its thickness
      if(bounds.v1.getWidth() > bounds.v1.getDepth()) {
         // wall runs along the box's x axis
         final Point3d p1 = bounds.v1.mmm();
         // The corners are given in box-local coordinates; transforming them in place with the box
         // transform puts the segment's endpoints in model space.
         bounds.v2.transform(p1);
         final Point3d p2 = bounds.v1.Mmm();
         bounds.v2.transform(p2);
         final ICurve curve = new LineSeg(p1, p2);
         
         // Thickness is the shorter horizontal extent and height is the box height; the segment
         // lies along one long edge of the box.
         final WallGeom wallGeom = new WallGeom(curve, WallGeom.Alignment.LEFT, bounds.v1.getDepth(),
                 bounds.v1.getHeight(), 0);
         return List.of(GeomNodeUtil.newNode(wallGeom));
      } else {
         // wall runs along the box's y axis
         final Point3d p1 = bounds.v1.mMm();
         bounds.v2.transform(p1);
         final Point3d p2 = bounds.v1.mmm();
         bounds.v2.transform(p2);
         final ICurve curve = new LineSeg(p1, p2);
         
         final WallGeom wallGeom = new WallGeom(curve, WallGeom.Alignment.LEFT, bounds.v1.getWidth(),
                 bounds.v1.getHeight(), 0);
         return List.of(GeomNodeUtil.newNode(wallGeom));
      }
   }
   
   /**
    * Returns the mesh behind a node after flattening and collapsing a proxy, or null for any other
    * geometry; callers turn null into the "not a mesh" warning.
    */
   private static Mesh getAsMesh(IGeomNode geomNode) {
      // flatten gets us rid of all transforms
      IGeom localGeom = geomNode.flatten().getLocalGeom();
      // proxy geometry is collapsed to its base geometry
      if(localGeom instanceof IProxyGeom) {
         final IProxyGeom proxy = (IProxyGeom) localGeom;
         localGeom = proxy.collapse().getBase();
      }
      
      if(localGeom instanceof Mesh) {
         return (Mesh) localGeom;
      } else {
         return null;
      }
   }
   
   /**
    * Returns a box whose minimum corner sits at the local origin, plus the rotation and
    * translation that place it over the mesh, or null when the shape is judged curved. The box
    * grows along its thinnest axis by thickenPercent times that axis's length on each side.
    */
   private static Pair<AABox, Matrix4d> orientedBounds(Mesh mesh, final Predicate<Integer> allowIx, double thickenPercent,
                                         Consumer<String> addWarning) {
      // get a flattened, oriented bounding box that contains all the allowed points.
      List<Point2d> flattened = new ArrayList<>(mesh.vertices.length);
      double minZ = Double.POSITIVE_INFINITY;
      double maxZ = Double.NEGATIVE_INFINITY;
      final int nvpp = mesh.getNumVertsPerPrim();
      // Walks the index list, not the vertex array, so shared vertices are visited repeatedly. The
      // repeats do not change the bounding box or the z range, and only indices that allowIx
      // accepts are used.
      for(int i = 0; i < mesh.indices.length; ++i) {
         if(allowIx.test(mesh.indices[i])) {
            final Point3d point = mesh.vertices[mesh.indices[i]];
            minZ = Math.min(minZ, point.z);
            maxZ = Math.max(maxZ, point.z);
            flattened.add(new Point2d(point.x, point.y));
         }
      }
      
      final Point2d[] flatOBB = Util2D.getMinimumBoundingBox(flattened);
      
      // can we actually use this OBB as a valid frame for solving?
      {
         // count the top edges that do not lie on a side of the bounding box; curved geometry produces many of them.
         int outOfLineEdges = 0;
         
         // a point is on a side if it is within 0.01 of the side segment (compared as squared distance).
         final TriFunction<Point3d, Point2d, Point2d, Boolean> isOnSide = (point, start, end) -> {
            final double distSq = Inter2D.distSqToNearestPtOnLineSeg(start.x, start.y, end.x, end.y, point.x, point.y);
            return distSq <= 1e-4;
         };
         
         for(int i = 0; i < mesh.indices.length; i += nvpp) {
            int prevIx = mesh.indices[i + (nvpp - 1)];
            for(int m = 0; m < nvpp; ++m) {
               final int currIx = mesh.indices[i + m];
               if(allowIx.test(currIx) && allowIx.test(prevIx)) {
                  final Point3d prevPt = mesh.vertices[prevIx];
                  final Point3d currPt = mesh.vertices[currIx];
                  
                  // is this edge on the top?
                  if(!(currPt.z < maxZ || prevPt.z < maxZ)) {
                     // An edge is counted only when neither endpoint lies on any of the four
                     // sides. A box top has every corner on a side and scores zero, while a
                     // faceted round top has many corners away from the sides.
                     if(!(isOnSide.apply(currPt, flatOBB[0], flatOBB[1]) ||
                             isOnSide.apply(currPt, flatOBB[1], flatOBB[2]) ||
                             isOnSide.apply(currPt, flatOBB[2], flatOBB[3]) ||
                             isOnSide.apply(currPt, flatOBB[3], flatOBB[0]) ||
                             isOnSide.apply(prevPt, flatOBB[0], flatOBB[1]) ||
                             isOnSide.apply(prevPt, flatOBB[1], flatOBB[2]) ||
                             isOnSide.apply(prevPt, flatOBB[2], flatOBB[3]) ||
                             isOnSide.apply(prevPt, flatOBB[3], flatOBB[0]))) {
                        ++outOfLineEdges;
                     }
                  }
               }
               
               prevIx = currIx;
            }
         }
         
         // Up to 10 such edges are tolerated; more than 10 rejects the object as curved.
         if(outOfLineEdges > 10) {
            addWarning.accept(Intl.intl("Object geometry is curved."));
            return null;
         }
      }
      
      // The four returned points are used as consecutive corners, as the side checks assume: width
      // is measured from 0 to 1 and depth from 1 to 2.
      final Vector2d extent1 = new Vector2d();
      extent1.sub(flatOBB[0], flatOBB[1]);
      final Vector2d extent2 = new Vector2d();
      extent2.sub(flatOBB[1], flatOBB[2]);
      
      final double width = extent1.length();
      final double depth = extent2.length();
      final double height = maxZ - minZ;
      
      // thicken the box along its smallest dimension
      final Vector3d thicknessAdded;
      // Ties go to the last branch: when width equals depth and both are below height, neither
      // strict test passes and height is thickened. With width 1.0, depth 0.1, height 2.1 and
      // factor 5, thicknessAdded is (0,0.5,0) and the box spans y from -0.5 to 0.6, eleven times
      // the original 0.1.
      if(width < depth && width < height) {
         thicknessAdded = new Vector3d(width * thickenPercent, 0, 0);
      } else if(depth < width && depth < height) {
         thicknessAdded = new Vector3d(0, depth * thickenPercent, 0);
      } else {
         thicknessAdded = new Vector3d(0, 0, height * thickenPercent);
      }
      
      // The box is padded by the same amount at both ends, so it stays centred on the original
      // geometry.
      final AABox box = new AABox(new Point3d(Util3D.negate(thicknessAdded)),
              Util3D.add(new Point3d(width, depth, height), thicknessAdded));
      
      extent1.normalize();
      extent2.normalize();
      
      // the rotation's columns are the box's axes: the two box extents and the up vector.
      final Vector3d basisX = new Vector3d(extent1.x, extent1.y, 0.0);
      final Vector3d basisY = new Vector3d(extent2.x, extent2.y, 0.0);
      final Vector3d basisZ = new Vector3d(0.0, 0.0, 1.0);
      
      final Matrix3d rotMatrix = new Matrix3d();
      rotMatrix.setColumn(0, basisX);
      rotMatrix.setColumn(1, basisY);
      rotMatrix.setColumn(2, basisZ);
      
      final Matrix4d xform = new Matrix4d();
      xform.setIdentity();
      xform.setRotation(rotMatrix);
      
      // step back along the basis vectors from the first corner to find the box's origin
      final Vector3d offset = new Vector3d(flatOBB[0].x, flatOBB[0].y, 0.0);
      // Since basisX is the unit vector from corner 1 to corner 0, moving width back from corner 0
      // reaches corner 1. Moving depth back along basisY then reaches corner 2, so the local
      // origin is corner 2 at minZ, and local (width,depth) maps onto corner 0.
      offset.add(Util3D.scale(basisX, -width));
      offset.add(Util3D.scale(basisY, -depth));
      offset.add(Util3D.scale(basisZ, minZ));
      
      xform.setTranslation(offset);
      
      return new Pair<>(box, xform);
   }
   
   /**
    * Picks the surface and the color that cover the most polygon area, so a multi-material object
    * converts to one surface and one color.
    */
   private static Pair<Surface, Color> getMainSurfaceAndColor(Obstruction obst) {
      final Surface[] surfaces = obst.getSurfaces();
      final Color[] colors = obst.getColors();
      // With one surface and one color there is nothing to tally.
      if(surfaces.length == 1 && colors.length == 1) {
         return new Pair<>(surfaces[0], colors[0]);
      }
      
      // total the polygon area per surface and per color; the largest totals win.
      final IdentityHashMap<Surface, Double> surfaceAreas = new IdentityHashMap<>();
      final HashMap<Color, Double> colorAreas = new HashMap<>();
      
      final BiConsumer<Integer, Double> addArea;
      // Only the attribute with several entries is tallied; the other keeps its index-0 fallback
      // below. The surfaces and colors arrays are indexed by face number.
      if(surfaces.length > 1 && colors.length > 1) {
         addArea = (fix, area) -> {
            surfaceAreas.merge(surfaces[fix], area, Double::sum);
            colorAreas.merge(colors[fix], area, Double::sum);
         };
      } else if(surfaces.length > 1) {
         addArea = (fix, area) -> {
            surfaceAreas.merge(surfaces[fix], area, Double::sum);
         };
      } else {
         addArea = (fix, area) -> {
            colorAreas.merge(colors[fix], area, Double::sum);
         };
      }
      
      final AtomicInteger faceIx = new AtomicInteger();
      obst.getGeom().getAll((obj, transform) -> {
         // The counter advances for every type-1 primitive, polygon or not, so a primitive that
         // adds no area still keeps later indices aligned with the arrays.
         if(obj.getPrimType() == 1) {
            // faces are counted in the order the geometry lists them
            final int fix = faceIx.getAndIncrement();
            if(obj instanceof IPolygon) {
               final IPolygon polygon = (IPolygon) obj;
               addArea.accept(fix, polygon.getArea());
            }
         }
      });
      
      // Index 0 is the fallback when nothing was tallied or no total is above zero. The strict
      // comparison keeps the first maximum found. Example: surfaces [A,B,A] with face areas 2, 5
      // and 4 give A 6 and B 5, so A wins; surfaces are matched by identity and colors by equals.
      Surface maxSurface = surfaces[0];
      {
         double maxSurfaceArea = 0.0;
         for(Map.Entry<Surface, Double> surfaceArea : surfaceAreas.entrySet()) {
            if(surfaceArea.getValue() > maxSurfaceArea) {
               maxSurfaceArea = surfaceArea.getValue();
               maxSurface = surfaceArea.getKey();
            }
         }
      }
      
      Color maxColor = colors[0];
      {
         double maxColorArea = 0.0;
         for(Map.Entry<Color, Double> colorArea : colorAreas.entrySet()) {
            if(colorArea.getValue() > maxColorArea) {
               maxColorArea = colorArea.getValue();
               maxColor = colorArea.getKey();
            }
         }
      }
      
      return new Pair<>(maxSurface, maxColor);
   }
   
   /**
    * Builds the allowIx filter used by orientedBounds for doors and windows.
    */
   private static Predicate<Integer> getVerticesOnSurface(Obstruction obst, Surface surface) {
      // returns a predicate accepting the vertex indices of the faces that use the given surface
      
      // get the mesh for the Obstruction's geometry
      final Mesh mesh = getAsMesh(obst.getGeom());
      if(mesh == null) {
         // Without a mesh no vertex is allowed; createAABoxGeoms checks for the mesh first and
         // reports the failure itself.
         return Predicates.alwaysFalse();
      }
      
      final Surface[] surfaces = obst.getSurfaces();
      if(surfaces.length == 1) {
         // With a single surface the result is all vertices or none, by identity. In the door and
         // window path the main surface is then surfaces[0], so every vertex is allowed.
         return Predicates.always(surfaces[0] == surface);
      }
      
      final Set<Integer> vertices = new HashSet<>();
      final int nvpp = mesh.getNumVertsPerPrim();
      for(int i = 0; i < mesh.indices.length; i += nvpp) {
         // The face number is i/nvpp; with triangles, i = 6 is face 2. Every vertex of a face
         // whose surface is this same instance is collected.
         if(surfaces[i/nvpp] == surface) {
            for(int m = 0; m < nvpp; ++m) {
               final int ix = mesh.indices[i + m];
               vertices.add(ix);
            }
         }
      }
      
      return vertices::contains;
   }
   
   
   /**
    * Options from the dialog that control which import types are converted, whether originals are
    * replaced or kept, and how much door and window holes are thickened.
    */
   public static class GenFromBIMOpts {
      private boolean d_keepOriginal = false;
   
      private final Set<ImportType> d_enabledComponents;
      
      private UnitDouble d_thickenDoors;
      private UnitDouble d_thickenWindows;
   
      public GenFromBIMOpts() {
         // Every import type starts enabled, IGNORE and REMOVE included; disabling REMOVE leaves
         // such objects in place.
         d_enabledComponents = new HashSet<>(Arrays.asList(ImportType.values()));
         
         // 500 percent becomes the factor 5.0 in createConvertedObjs, which makes a door or window
         // hole much thicker than its frame.
         d_thickenDoors = new UnitDouble(500.0, NonSI.PERCENT);
         d_thickenWindows = new UnitDouble(500.0, NonSI.PERCENT);
      }
   
      public boolean getKeepOriginal() {
         return d_keepOriginal;
      }
      
      public void setKeepOriginal(boolean value) {
         d_keepOriginal = value;
      }
      
      public boolean isComponentEnabled(ImportType type) {
         return d_enabledComponents.contains(type);
      }
      
      public void setComponentEnabled(ImportType type, boolean enabled) {
         if(enabled) {
            d_enabledComponents.add(type);
         } else {
            d_enabledComponents.remove(type);
         }
      }
      
      public UnitDouble getThickenDoors() {
         return d_thickenDoors;
      }
      
      public void setThickenDoors(UnitDouble thickenDoors) {
         d_thickenDoors = thickenDoors;
      }
      
      public UnitDouble getThickenWindows() {
         return d_thickenWindows;
      }
      
      public void setThickenWindows(UnitDouble thickenWindows) {
         d_thickenWindows = thickenWindows;
      }
   }
   
   /**
    * One report row: the object label, its import type, and the reason, which is passed up as the
    * warning message.
    */
   private static class GenFromBIMWarning extends Warning {
      /**
       * Column ids used by the report; any other id goes to the Warning base class.
       */
      public static final int WARNINGINFO_OBJECT = 2;
      public static final int WARNINGINFO_IMPORT_TYPE = 3;
   
      private final String d_object;
      private final ImportType d_importType;
   
      public GenFromBIMWarning(String object, ImportType importType, String reason) {
         super(reason, "");
         d_object = object;
         d_importType = importType;
      }
   
      @Override
      public Comparable getWarningInfo(int type) {
         final Comparable comparable;
         
         switch(type) {
            case GenFromBIMWarning.WARNINGINFO_OBJECT:
               comparable = guiUtil.escapeHTML(d_object);
               break;
            case GenFromBIMWarning.WARNINGINFO_IMPORT_TYPE:
               comparable = guiUtil.escapeHTML(d_importType.name);
               break;
            default:
               comparable = super.getWarningInfo(type);
               break;
         }
         
         return comparable;
      }
   }
}
