/*
 * Moves the selected geometry along Z through a modeless dialog, optionally flattening it. run
 * measures the combined Z bounds of the valid transform objects. It seeds the dialog with the last
 * accepted settings, or with an absolute move to the lowest Z, and starts point picking so a
 * picked point fills in an absolute target. Pressing OK runs an operation under the write lock
 * that saves the settings, calls setZ, cleans up the collected rooms and reports how many objects
 * could not be flattened. Every way of closing the dialog stops picking.
 */
package evdator.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JOptionPane;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.IDOF;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.ScaleXform;
import melvotra.geometry.objs.transform.TransformInfo;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.gui.AbstractDlgListener;
import melvotra.units.UnitDouble;
import melvotra.units.UnitPoint3D;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.PropertySet;
import melvotra.util.theUtil;

import evdator.Intl;
import evdator.EvdatorApp;
import evdator.data.IMerlinObj;
import evdator.data.EvdatorData;
import evdator.data.schematics.geom.SchematicRoom;
import evdator.geom.Geometry;
import evdator.geom.IMerlinGeomSrc;
import evdator.gui.SetZDialog;
import evdator.mv.ModelView;
import evdator.mv.tools.IPointPickListener;
import evdator.mv.tools.ZPickListener;

/**
 * This command moves the selected objects along the Z axis: by an offset,
 * to an absolute Z (which may be picked in the model view), or to the nearest
 * multiple of a spacing. The objects may optionally be flattened.
 */
public class SetZAction extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook( new SetZAction(), Intl.intl("Set Z...") );



    /**
     * Holds the settings from the last OK press and seeds the next dialog. It stays null until OK
     * has been pressed once on this instance.
     */
    private IPropertySet d_lastProps = null;

    public SetZAction() {
        SelectionObserver.add( this, IMerlinGeomSrc.class );
        update( null );
    }

    @Override
    public void update( Events events ) {
        EvdatorData md = (EvdatorApp.getApp()).getData();
        setEnabled( !TransformAction. getValidObjs(md) .isEmpty() );
    }

    @Override
    public void run(EvdatorApp app, EvdatorData md) {
        ModelView mv = app.getModelView();

        // This becomes true once any object's bounding box has differing minimum and maximum Z. It
        // is passed to the dialog.
        boolean anyHasHeight = false;
        // The objects are captured once here. The OK handler transforms this same collection even
        // if the selection changes while the dialog is open.
        final Collection<IMerlinObj> transformObjs = TransformAction. getValidObjs(md);
        AABox bounds = new AABox();
        for( IMerlinGeomSrc obj : TransformAction.getGeom(md,transformObjs) ) {
            AABox geomBounds = obj.getGeom().getBoundingBox( new AABox() );
            anyHasHeight = anyHasHeight || geomBounds.getMinZ() != geomBounds.getMaxZ();
            bounds.add( geomBounds );
        }
        // If no geometry contributed to the box, it is invalid and both limits fall back to 0.
        double minz = bounds.isValid() ? bounds.getMinZ() : 0, maxz = bounds.isValid() ? bounds.getMaxZ() : 0;

        final SetZDialog dlg = new SetZDialog( app.getMainFrame(), new UnitDouble( minz,Geometry.LENGTH_UNIT), new UnitDouble( maxz,Geometry.LENGTH_UNIT), anyHasHeight );

        IPointPickListener pickListener = new ZPickListener() {
            final Set<UnitDouble> pickedHeights = new HashSet();

            @Override
            public void pointPicked( IMerlinGeomSrc source, UnitPoint3D p ) {
                // Each pick round-trips the dialog state: the current values are saved, the mode
                // is forced to absolute, the target is set to the picked point's Z, and the state
                // is reloaded.
                IPropertySet props = dlg.save();
                props.set( SetZDialog.PROP_MOVE_OPTION, SetZDialog.MoveOption.MOVE_ABS  );
                props.set( SetZDialog.PROP_MOVE_TO_LOCATION, p.zu() );
                dlg.load( props );
            }

            @Override
            public void stopPicking() {
            }
        };
        IPropertySet initProps;
        if( d_lastProps != null ) {
            initProps = d_lastProps;
        } else {
            initProps = new PropertySet();
            initProps.set( SetZDialog.PROP_MOVE_OPTION, SetZDialog.MoveOption.MOVE_ABS );
            initProps.set( SetZDialog.PROP_MOVE_TO_LOCATION, new UnitDouble(minz,Geometry.LENGTH_UNIT) );
        }
        dlg.load( initProps );
        dlg.addDlgListener( new AbstractDlgListener() {
            public void okPressed() {
                AMerlinOp op = new AMerlinOp() {
                    @Override
                    public void run( EvdatorApp app, EvdatorData md ) {
                        try( EvdatorData.WriteLock lock = md.lockWrite() ) {
                            Undo.begin( Intl.intl("Set Z") );
                            Undo.insertUndoEntry_restoreSelection(md);
                            // The settings are saved inside the locked operation, so the next run
                            // starts from exactly what was applied.
                            d_lastProps = dlg.save();
                            List<SchematicRoom> toClean = new ArrayList();

                            // setZ returns the count of objects that accepted neither flatten
                            // transform. Rooms handed to toClean are cleaned up in one batch
                            // before the undo step ends.
                            int unflattened = setZ( app, md, transformObjs, d_lastProps, toClean::add );

                            SchematicRoom.cleanup( md, toClean );
                            Undo.end( md );

                            // The warning is queued through uiLater rather than shown from inside
                            // the locked operation.
                            if( unflattened != 0 )
                                md.uiLater( () -> { JOptionPane.showMessageDialog( app.getMainFrame(),
                                        String.format( Intl.intl("%d objects could not be flattened."), unflattened ),
                                        Intl.intl("Unflattened Objects"),
                                        JOptionPane.WARNING_MESSAGE
                                ); });
                        }
                    }
                };
                UIHook.run( null, "SetZAction" , op, 0 );

                // Picking stops right after the operation has been handed to UIHook.run.
                mv.stopChoosingPoints();
            }

            public void cancelPressed() {
                mv.stopChoosingPoints();
            }

            public void closePressed() {
                mv.stopChoosingPoints();
            }
        });
        dlg.doModeless();

        // Picking starts through md.ui only after the modeless dialog is up.
        md.ui( () -> { mv.startChoosingPoints( pickListener ); });
    }
    private static interface TriFunction<T1,T2,T3,R> {
        R accept( T1 t1, T2 t2, T3 t3 );
    }
    /**
     * Applies the move described by dlgProps to selObjs and returns how many objects were moved
     * without flattening. toClean is passed through to every TransformAction.transform call.
     */
    private static int setZ( EvdatorApp app, EvdatorData md, Collection<? extends IMerlinObj> selObjs, IPropertySet dlgProps, Consumer<? super SchematicRoom> toClean ) {
        boolean flattenObjs = (Boolean) dlgProps.get(SetZDialog.PROP_FLATTEN);
        // Flatten transforms are cached per (target Z, invertible) pair, so objects sharing a
        // target Z reuse one TransformInfo.
        Map<Pair<Double,Boolean>,TransformInfo> flattenTransforms = new HashMap();
        Function<Pair<Double,Boolean>,TransformInfo> newFlattenTransform = p -> {
            double z = p.v1;
            boolean invertible = p.v2;
            double sz = invertible ? 1e-9 : 0.0; // Scale Z axis by a very small amount to keep the transform invertible; zero flattens completely.
            final ITransform flattenXform = TransformUtil.translate( 0, 0, z );
            // The translation to z is concatenated with a Z scale of 0, for a full flatten, or
            // 1e-9, when the result must stay invertible.
            return ( flattenXform.concatenate( new ScaleXform( 1, 1, sz ) ) ).getInfo();
        };

        // The count is held in a one-element array so the MOVE_TO_MULTIPLE lambda can increment
        // it.
        int[] unflattened = { 0 };

        switch( (SetZDialog.MoveOption) dlgProps.get( SetZDialog.PROP_MOVE_OPTION ) ) {
            case MOVE_REL: {
                double value = ((UnitDouble) dlgProps.get( SetZDialog.PROP_OFFSET_LOCATION )).get( Geometry.LENGTH_UNIT );
                TransformInfo xform = TransformUtil.translate( 0,0, value ).getInfo();
                if( !flattenObjs ) {
                    // Without flattening, the whole selection is offset by a single transform
                    // call.
                    TransformAction.transform( app, md, toClean, selObjs, 0, xform );
                } else {
                    // Each object is transformed separately, iterating over an ArrayList copy of
                    // getGeom's result.
                    for( IMerlinGeomSrc obj : new ArrayList<>( TransformAction.getGeom(md,selObjs) ) ) {
                        IDOF dof = obj.getGeom().getDOF();
                        double minz = obj.getBounds().getMinZ();
                        // Each object is flattened at its own minimum Z. The full flatten is tried
                        // first, then the invertible one; if the object's DOF accepts neither, it
                        // is counted and gets the identity instead.
                        TransformInfo fxform = flattenTransforms.computeIfAbsent( new Pair(minz,false), newFlattenTransform );
                        if( !fxform.isAccepted(dof) ) {
                            fxform = flattenTransforms.computeIfAbsent( new Pair(minz,true), newFlattenTransform );
                            if( !fxform.isAccepted(dof) ) {
                                fxform = TransformUtil.IDENTITY_INFO;
                                ++unflattened[0];
                            }
                        }
                        // The chosen flatten transform is combined with the relative offset, so a
                        // flattened object is also moved.
                        TransformInfo oxform = xform.concatenate( fxform.xform );
                        TransformAction.transform( app, md, toClean, Collections.singleton((IMerlinObj) obj), 0, oxform );
                    }
                }
                break;
            }
            case MOVE_ABS: {
                double newz = ((UnitDouble) dlgProps.get( SetZDialog.PROP_MOVE_TO_LOCATION )).get( Geometry.LENGTH_UNIT );
                List<IMerlinGeomSrc> geoms = new ArrayList<>( TransformAction.getGeom(md,selObjs) );

                List<IMerlinGeomSrc> moveObjs;

                if( !flattenObjs ) {
                    // Without flattening, every object is translated individually in the loop
                    // below.
                    moveObjs = geoms;
                } else {
                    // Both flatten transforms target newz and are built once. Each object takes
                    // the first one its DOF accepts.
                    TransformInfo uixform = flattenTransforms.computeIfAbsent( new Pair(newz,false), newFlattenTransform );
                    TransformInfo ixform  = flattenTransforms.computeIfAbsent( new Pair(newz,true ), newFlattenTransform );

                    List<IMerlinGeomSrc> uiobjs = new ArrayList(), iobjs = new ArrayList();
                    moveObjs = new ArrayList();
                    for( IMerlinGeomSrc obj : geoms ) {
                        IDOF dof = obj.getGeom().getDOF();
                        if( uixform.isAccepted(dof) )
                            uiobjs.add( obj );
                        else if( ixform.isAccepted(dof) )
                            iobjs.add( obj );
                        else {
                            // Objects that accept neither transform are counted but are still
                            // brought to newz by plain translation in the loop below.
                            ++unflattened[0];
                            moveObjs.add( obj );
                        }
                    }
                    // Accepted objects are transformed in two batches, one per flatten transform,
                    // filtered down to IMerlinObj.
                    TransformAction.transform( app, md, toClean, theUtil.filter( uiobjs, IMerlinObj.class ), 0, uixform );
                    TransformAction.transform( app, md, toClean, theUtil.filter(  iobjs, IMerlinObj.class ), 0,  ixform );
                }
                for( IMerlinGeomSrc obj : moveObjs ) {
                    double minz = obj.getBounds().getMinZ();
                    // The translation aligns the object's bottom with newz. For example, minz 1.5
                    // and newz 4 give dz 2.5.
                    double dz = newz - minz;
                    TransformInfo oxform = TransformUtil.translate( 0,0, dz ).getInfo();
                    TransformAction.transform( app, md, toClean, Collections.singleton((IMerlinObj) obj), 0, oxform );
                }
                break;
            }
            case MOVE_TO_MULTIPLE: {
                double offset = ((UnitDouble) dlgProps.get( SetZDialog.PROP_MULTIPLE_OFFSET )).get( Geometry.LENGTH_UNIT );
                double scale  = ((UnitDouble) dlgProps.get( SetZDialog.PROP_MULTIPLE_SCALE  )).get( Geometry.LENGTH_UNIT );

                Function<IMerlinGeomSrc,TransformInfo> getObjXform = obj -> {
                    double minz = obj.getBounds().getMinZ();
                    // Snaps to the nearest value of the form offset + k*scale. For example, with
                    // offset 0.5, scale 3 and minz 7.2: (7.2-0.5)/3 ≈ 2.23 rounds to 2, so z = 6.5
                    // and the object moves down 0.7.
                    double index = Math.round( ( minz - offset ) / scale );
                    double z = offset + index * scale;
                    if( !flattenObjs ) {
                        return TransformUtil.translate( 0,0, z-minz ).getInfo();
                    } else {
                        IDOF dof = obj.getGeom().getDOF();
                        TransformInfo uixform = flattenTransforms.computeIfAbsent( new Pair(z,false), newFlattenTransform );
                        if( uixform.isAccepted( dof ) )
                            return uixform;
                        TransformInfo ixform  = flattenTransforms.computeIfAbsent( new Pair(z,true ), newFlattenTransform );
                        if( ixform.isAccepted( dof ) )
                            return ixform;
                        // Such an object is counted as unflattened but still snapped to z by
                        // translation.
                        ++unflattened[0];
                        return TransformUtil.translate( 0,0, z-minz ).getInfo();
                    }
                };

                for( IMerlinGeomSrc obj : new ArrayList<>( TransformAction.getGeom(md,selObjs) ) ) {
                    TransformInfo ti = getObjXform.apply(obj);
                    // Transforms that report identity are skipped, so no transform call is made
                    // for them.
                    if( !ti.isIdentity() )
                        TransformAction.transform( app, md, toClean, Collections.singleton((IMerlinObj) obj), 0, ti );
                }
                break;
            }
        }

        return unflattened[0];
    }



}
