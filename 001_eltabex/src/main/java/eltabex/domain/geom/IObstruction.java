/*
 * Defines an obstruction surface object with a bulk density, BIM and import types, an object type
 * string and a mask of option flags. It also provides Composite property adapters that route
 * generic get and set calls to those accessors. Options are single-bit flags combined with OR:
 * setOptions and getOptions take a flag, and getSetOptions returns the whole mask. Display
 * properties are built from the object's surfaces and colors, either as face props carrying the
 * surface or as props made by FDSUtil, with one shared prop when there is one surface and one
 * color.
 */
package eltabex.domain.geom;

import java.awt.Color;
import java.util.Collection;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.GeomUtil;
import eltabex.domain.boundcond.surf.Surface;
import eltabex.domain.tags.ITaggable;

import melvotra.cad.bim.BIMType;
import melvotra.scene3d.geom.FlattenedProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.UniformProps;
import melvotra.units.UnitDouble;
import melvotra.util.Pair;

public interface IObstruction extends ISurfObj,ITaggable{
    /**
     * Each flag is a distinct power of two so flags combine with OR; 0x2 is not used by any of
     * them.
     */
    public static final int OPTION_THICKEN=0x1,
            OPTION_PERMIT_HOLE=0x4,
            OPTION_ALLOW_VENT=0x8,
            OPTION_BNDF_OBST=0x10,
            OPTION_OUTLINE=0x20,
            OPTION_REMOVABLE=0x40,
            OPTION_WRITEGEOM=0x80,
            
            ALL_OPTIONS=OPTION_THICKEN|OPTION_PERMIT_HOLE|OPTION_ALLOW_VENT|
                    OPTION_BNDF_OBST|OPTION_OUTLINE|OPTION_REMOVABLE|OPTION_WRITEGEOM,
            
            DEF_OPTIONS=OPTION_PERMIT_HOLE|OPTION_ALLOW_VENT|OPTION_BNDF_OBST|OPTION_REMOVABLE;
    
    public UnitDouble getBulkDensity();
    public void setBulkDensity(final UnitDouble bulkDensity);
    
    public void setBIMType(final BIMType type);
    
    public String getObjectType();
    public void setObjectType(final String objectType);
    
    public ImportType getImportType();
    public void setImportType(final ImportType type);
    
    /**
     * Sets or clears the given option bits depending on set.
     */
    public void setOptions(final int option,final boolean set);
    public boolean getOptions(final int option);
    public int getSetOptions();
    
    public List<Pair<IObstruction,IHole>> intersectHoles(final Supplier<Collection<? extends IHole>> holes,
            final Predicate<IHole> filter,final Surface insideSurf);
    
    public default Surface getDefaultFillSurface(){
        final PyroMod domain=getDomain();
        // When getDomain gives null, there is no default surface, so null is returned.
        if(domain==null) return null;
        return domain.getDefaultSurface();
    }
    
    /**
     * Composite property for one option flag, so each flag can be edited as a Boolean.
     */
    public static class OptionProp extends Composite.AObjectProp<IObstruction,Boolean>{
        private final int d_option;
        public OptionProp(final int option){
            super(IObstruction.class);
            d_option=option;
        }
        @Override
        public void set(final IObstruction obj,final Boolean prop){
            obj.setOptions(d_option,prop);
        }
        @Override
        public Object get(final IObstruction obj){
            return obj.getOptions(d_option);
        }
    }
    /**
     * Fields in an interface are implicitly static and final, so these adapters are shared
     * constants.
     */
    public Composite.IObjectProp bulkDensityProp=new Composite.AObjectProp<IObstruction,UnitDouble>(IObstruction.class){
        @Override
        public void set(final IObstruction obj,final UnitDouble prop){
            obj.setBulkDensity(prop);
        }
        @Override
        public Object get(final IObstruction obj){
            return obj.getBulkDensity();
        }
    };
    
    public Composite.IObjectProp objTypeProp=new Composite.AObjectProp<IObstruction,String>(IObstruction.class){
        @Override
        public void set(final IObstruction obj,final String prop){
            obj.setObjectType(prop);
        }
        @Override
        public Object get(final IObstruction obj){
            return obj.getObjectType();
        }
    };
    public Composite.IObjectProp bimTypeProp=new Composite.AObjectProp<IObstruction,BIMType>(IObstruction.class){
        @Override
        public void set(final IObstruction obj,final BIMType prop){
            obj.setBIMType(prop);
        }
        @Override
        public Object get(final IObstruction obj){
            return obj.getBIMType();
        }
    };
    public Composite.IObjectProp importTypeProp=new Composite.AObjectProp<IObstruction,ImportType>(IObstruction.class){
        @Override
        public void set(final IObstruction obj,final ImportType prop){
            obj.setImportType(prop);
        }
        @Override
        public Object get(final IObstruction obj){
            return obj.getImportType();
        }
    };
    
    public default IPropsSrc getDisplayProps(){
        return getDisplayProps(false);
    }
    public default IPropsSrc getDisplayProps(final boolean surfsAsMats){
        // Whether culling applies is derived from the current geometry through GeomUtil.
        return getDisplayProps(getSurfaces(),getColors(),surfsAsMats,GeomUtil.isCullGeom(getGeom()));
    }
    
    public static IPropsSrc getDisplayProps(final Surface[] surfs,final Color[] colors,
            final boolean surfsAsMats,final boolean isCullGeom){
        // The options value passed to both prop factories depends only on the cull flag.
        final int options=isCullGeom?2:0;
        final BiFunction<Color,Surface,IPrimProps> newProps=surfsAsMats?
                (c,s)->new IPrimProps.Face(c,s,options):
                (c,s)->FDSUtil.newObstFaceProps(c,s,options);
        // With one surface and one color, a single UniformProps serves every primitive.
        if(surfs.length==1&&colors.length==1){
            final IPrimProps prop=newProps.apply(colors[0],surfs[0]);
            return new UniformProps(prop);
        } else{
            // Otherwise a length-one array is broadcast and the other array is read per index. For
            // example, 1 surface and 3 colors give 3 props that share the surface. When both
            // arrays have more than one entry, they are expected to be the same length.
            final int numProps=Math.max(surfs.length,colors.length);
            final IPrimProps[] props=new IPrimProps[numProps];
            for(int m=0;m<numProps;m++){
                final Surface surf=surfs.length==1?surfs[0]:surfs[m];
                final Color color=colors.length==1?colors[0]:colors[m];
                props[m]=newProps.apply(color,surf);
            }
            return new FlattenedProps(props);
        }
    }
}
