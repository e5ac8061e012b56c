/*
 * Holds a named model object that pairs a geometry node with per-primitive display properties, a
 * visibility flag, a description, tags and a fixed BIM type. Most setters report changes through
 * changedEvt. Geometry and properties share the same primitive index, so the color property and
 * material replacement walk both in step. Deserialization upgrades older streams: it wraps bare
 * geometry into a node, folds the legacy texture source into a UV set and fills fields that older
 * versions lack. As a dependent, the object records its referenced materials as weak links,
 * rebuilds props and UV sets when a material is swapped, and marks itself changed when a material
 * changes.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import javax.vecmath.Point2d;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.GeomUtil;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.appearance.Material;
import eltabex.domain.dependencies.DLink;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.dependencies.IDirectDependent;
import eltabex.domain.dependencies.SkipDep;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.geom.TexCoordGenerator;
import eltabex.io.EltaBexObjectInputStream;
import eltabex.treeview.TVEntryPoint;
import eltabex.util.Util;

import melvotra.cad.bim.BIMType;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.PropsBuilder;
import melvotra.scene3d.geom.PropsUtil;
import melvotra.scene3d.picking.IPickable;
import melvotra.util.AUndoableTask;
import melvotra.util.EmptyTask;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.Task;
import melvotra.util.theUtil;

public class GenericGeomSrc extends NamedPyroObject implements IModelObj,IDirectDependent,ITaggable {
    static final long serialVersionUID=1L;
    
    /**
     * Typed as Object because streams before version 87 may hold a bare IGeom. readObject converts
     * that to a node, and from then on getGeom casts it to IGeomNode.
     */
    private Object d_geom;
    
    /**
     * Only filled when reading old streams: readObject uses it as the UV source and then sets it
     * to null.
     */
    @Deprecated// replaced in serialization version 87
    private Object d_texMapper;
    
    /**
     * Marked SkipDep. The materials it references are reported by takeDepSnapshot, which reads
     * them through PropsUtil.
     */
    @SkipDep private IPropsSrc d_props;
    
    private boolean d_visible;
    
    private String d_description;
    
    private Set<Tag> d_tags;
    
    /**
     * Final, so it is set by the constructor or, for streams before version 130, by reflection in
     * readObject.
     */
    private final BIMType d_bimType;
    
    /**
     * Composite property that exposes the per-primitive colors as a Color array, one entry per
     * primitive.
     */
    public static final Composite.IObjectProp colorProp;

    static{
        TVEntryPoint.registerReferencedUpdateTypes(Material.class);
        
        // per-primitive colors; a single color applies to all primitives
        colorProp=new Composite.AObjectProp<GenericGeomSrc,Color[]>(GenericGeomSrc.class){
            @Override
            public void set(final GenericGeomSrc obj,final Color[] colors){
                // Rebuilds the full property list: each primitive keeps its existing props and
                // takes a new color only where the chosen entry is non-null. With {red} and 3
                // primitives, all three become red; with {null, blue, null}, only primitive 1
                // changes.
                final PropsBuilder props=new PropsBuilder();
                final int count=obj.getGeom().getNumPrims(7);
                // The array must hold either one color for every primitive or exactly one color
                // per primitive.
                assert colors.length==1||colors.length==count;
                for(int m=0;m<count;m++){
                    IPrimProps primProp=obj.getDisplayProps().get(m);
                    final Color newColor=colors.length==1?colors[0]:colors[m];
                    if(newColor!=null) primProp=primProp.setColor(newColor);
                    props.add(primProp);
                }
                // The props are replaced in a single call, so only one change event fires.
                obj.setDisplayProps(props.finalizeProps());
            }
            @Override
            public Object get(final GenericGeomSrc obj){
                // Returns one color per primitive, even when every primitive shares the same
                // props.
                final int count=obj.getGeom().getNumPrims(7);
                final Color[] colors=new Color[count];
                for(int m=0;m<count;m++){
                    colors[m]=obj.getDisplayProps().get(m).getColor();
                }
                return colors;
            }
            @Override
            public boolean equal(final Color[] arg0,final Color[] arg1){
                // Compares element by element, so two distinct arrays holding the same colors
                // count as equal.
                return Arrays.equals(arg0,arg1);
            }
        };
    }

    public GenericGeomSrc(final String name,final IGeomNode model,final IPropsSrc props){
        // Defaults the BIM type to UNKNOWN.
        this(name,model,props,BIMType.UNKNOWN);
    }
    public GenericGeomSrc(final String name,final IGeomNode geom,final IPropsSrc props,final BIMType bimType){
        super(name);
        d_geom=geom;
        d_props=props;
        d_bimType=bimType;
        d_visible=true;
        d_description="";
        // Starts with the immutable empty set; setTags replaces the whole set instead of adding to
        // it.
        d_tags=Collections.emptySet();
    }
    private void readObject(final ObjectInputStream in) throws IOException,ClassNotFoundException{
        in.defaultReadObject();
        // The stored fields are read first, and then upgraded according to the stream's format
        // version.
        int version=EltaBexObjectInputStream.getVersion(in);
        if(version<87){
            // Takes the legacy texture source and clears the field, so the upgraded object does
            // not keep it.
            @SuppressWarnings("unchecked") final IElemSource<Point2d> uvSrc=(IElemSource<Point2d>)d_texMapper;
            d_texMapper=null;
            
            if(d_geom instanceof IGeom){
                // Wraps a bare IGeom in a node with no elements, so the rest of the class can
                // treat d_geom as IGeomNode.
                d_geom=GeomNodeUtil.newNode((IGeom)d_geom,Elements.NONE);
            } else{
                assert d_geom instanceof IGeomNode;
            }
            
            // Unless the old source is Elements.NO_UV, each primitive's old UVs become the "uvset"
            // set, and any UVs already in the node are ignored.
            if(uvSrc!=Elements.NO_UV){
                final IElemSource<Point2d> uv=uvSrc;
                d_geom=((IGeomNode)d_geom).applyUVElements("uvset",(pix,oldUV)->uv.getPrimSource(pix));
            }
            d_geom=((IGeomNode)d_geom).prune();
        }
        if(version<130){
            try{
                // d_bimType is final and missing from these streams, so it is forced to UNKNOWN by
                // reflection. Any failure is rethrown as an IOException, which aborts the read.
                theUtil.assignFinalField(this,GenericGeomSrc.class,"d_bimType",BIMType.UNKNOWN);
            } catch(final Exception e){
                throw new IOException(e);
            }
        }
        // ensure all fields are instantiated
        if(d_description==null) d_description="";
        if(d_tags==null) d_tags=Collections.emptySet();
    }
    @Override
    public DisplayGeom getPickGeom(final IDisplayProps dprops,final Runnable validateProgress){
        // Builds pick geometry from the node, in wireframe form when the display props mark this
        // object as wireframe. It pairs that geometry with the default pick props, not d_props.
        final IGeomNode pickable=getGeom().getPickable(validateProgress,dprops.isWireframe(this));
        return new DisplayGeom(pickable,IPickable.DEF_PROPS);
    }
    @Override
    public IGeomNode getGeom(){
        return (IGeomNode)d_geom;
    }
    @Override
    public void setGeom(final IGeomNode geom){
        // Identity check: setting the same node again fires no event.
        if(d_geom==geom) return;
        d_geom=geom;
        changedEvt();
    }
    @Override
    public String getDesc(){
        return d_description;
    }
    @Override
    public void setDesc(final String desc){
        // Unlike setGeom and setVisible, this fires an event even when the description is
        // unchanged.
        d_description=desc;
        changedEvt();
    }
    public IPropsSrc getDisplayProps(){
        return d_props;
    }
    public void setDisplayProps(final IPropsSrc src){
        d_props=src;
        changedEvt();
    }
    @Override
    public BIMType getBIMType(){
        return d_bimType;
    }
    
    @Override
    public DisplayGeom getDisplayGeom(final IDisplayProps props){
        return new DisplayGeom(getGeom(),d_props);
    }
    @Override
    public boolean isVisible(){
        return d_visible;
    }
    @Override
    public void setVisible(final boolean visible){
        if(d_visible==visible) return;
        d_visible=visible;
        // Fires the visibility event instead of the general change event.
        changedEvt(PyroMod.EVT_VISIBILITY_CHANGED);
    }
    //--- IDirectDependent methods
    @Override
    public void takeDepSnapshot(final DepList deps){
        ITaggable.addTagsToDepSnapshot(this,deps);
        
        // Gathers every IMaterial reachable from the geometry and props; only the Material
        // instances among them are added, as weak links.
        final Set<IMaterial> refedMats=new LinkedIdentityHashSet<>();
        PropsUtil.getReferencedMaterials(getGeom(),d_props,refedMats);
        deps.add(DLink.WEAK,theUtil.filter(refedMats,Material.class));
    }
    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(final T old,final Set<T> objs){
        ITaggable.removeInvalidTagReplacements(old,objs);
        
        // When the old object is a Material, the candidates are narrowed with Util.keepIfNullOr to
        // Material. A null replacement is handled in run, which then skips the UV reset.
        if(old instanceof Material) Util.keepIfNullOr(objs,Material.class);
    }
    @Override
    public Task taskReplaceDep(final IPyroObject old,final IPyroObject replacement){
        final Task tagReplace=ITaggable.taskReplaceTagDep(old,replacement,this);
        // If the tag helper returns a real task, that task is used alone and the material path is
        // skipped.
        if(tagReplace!=EmptyTask.INSTANCE) return tagReplace;
        if(old instanceof Material){
            return new AUndoableTask(){
                // Saved by run so that undo can restore the props and node from before the swap.
                private IPropsSrc d_props;
                private IGeomNode d_node;
                @Override
                public void run(){
                    final IGeomNode geom=getGeom();
                    d_props=getDisplayProps();
                    d_node=geom;
                    
                    final int numPrims=geom.getNumPrims(7);
                    final BitSet replacedMats=new BitSet(numPrims);
                    final PropsBuilder props=new PropsBuilder();
                    // Walks runs of primitives that share the same props; ucount is the run length
                    // starting at m, so each run is checked and copied once. With 10 primitives
                    // whose props are uniform over 0-3 and 4-9, the loop takes two steps, m=0 and
                    // then m=4.
                    for(int m=0;m<numPrims;){
                        final int ucount=d_props.getUniformCount(m,numPrims-m);
                        IPrimProps pprops=d_props.get(m);
                        // Identity comparison: only the exact old material object is swapped.
                        if(pprops.getMaterial()==old){
                            pprops=pprops.setMaterial((Material)replacement);
                            // Marks primitives m to m+ucount-1 so their UVs can be reset below.
                            replacedMats.set(m,m+ucount);
                        }
                        props.add(pprops,ucount);
                        m+=ucount;
                    }
                    final Material newMat=(Material)replacement;
                    final IPropsSrc newProps=props.finalizeProps();
                    IGeomNode newNode=d_node;
                    // A null replacement clears the material from the props but leaves the UVs
                    // untouched.
                    if(newMat!=null){
                        for(final String uvSet: newMat.getAttributes().getUVSets()){
                            // For each UV set the new material uses, swapped primitives get the
                            // default object texture coordinates and all others keep their own.
                            newNode=newNode.applyUVElements(uvSet,(m,oldEl)->
                                replacedMats.get(m)?TexCoordGenerator.DEFAULT_OBJ:oldEl);
                        }
                    }
                    setData(newProps,newNode);
                }
                @Override
                public void undo(){
                    setData(d_props,d_node);
                }
                private void setData(final IPropsSrc props,final IGeomNode node){
                    // Pauses updates so the props and geometry change together. setGeom's identity
                    // check skips its event when the node is the same one.
                    pauseUpdates();
                    setDisplayProps(props);
                    setGeom(node);
                    resumeUpdates();
                }
            };
        }
        return EmptyTask.INSTANCE;
    }
    @Override
    public Task taskUpdateDep(final IPyroObject dep,final Collection<Object> changes){
        // Any change to a referenced material marks this object changed through GeomUtil; other
        // dependencies need no work.
        if(dep instanceof Material) return GeomUtil.taskChanged(this);
        return EmptyTask.INSTANCE;
    }
    //--- tags
    @Override
    public Set<Tag> getTags(){
        return d_tags;
    }
    @Override
    public void setTags(final Set<Tag> tags){
        // Stores a reference to the given set.
        d_tags=tags;
        changedEvt();
    }
}
