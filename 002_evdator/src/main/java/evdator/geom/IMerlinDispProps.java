package evdator.geom;

import java.awt.Color;

import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.util.IPropertySet;

import evdator.data.IMerlinObj;

public interface IMerlinDispProps extends IDisplayProps, IPropertySet
{
    public enum SchematicType
    {BOUNDARY, ROOM, CORRIDOR, THIN_DOOR, THICK_DOOR, EXIT_DOOR; }

    /**
     * Bits for getCorridorDrawOptions. The DDO bits reuse the same values, so each set is only
     * meaningful with its own getter.
     */
    public static final int CDO_EDGES = 1 << 0;
    public static final int CDO_DIR_ARROW = 1 << 1;
    
    /**
     * Bits for getDoorDrawOptions.
     */
    public static final int DDO_ONEWAY = 1 << 0;

    public IPrimProps getFaceProps(IMerlinObj merlinObj, SchematicType type, IMaterial loadedMaterial, Color disabledColor, float minFaceOpacity);

    //TODO: update to handle non-color/alpha line styles
    public IPrimProps getEdgeProps(IMerlinObj merlinObj, SchematicType type, Color disabledColor, float minFaceOpacity);
    
    public double getCurveError();
    
    /**max error of a triangulated line-plane intersection for triangles near line*/
    public double getFaceError();
    
    /** only relavent for corridor type */
    public int getCorridorDrawOptions();
    
    /** only relavent for wall door type */
    public int getDoorDrawOptions();
}
