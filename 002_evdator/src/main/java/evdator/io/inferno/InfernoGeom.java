/*
 * Bundles one geometry with its source schematic object, its InfernoType and display properties in
 * final fields. toString gives the type name plus the source's name when the source is INamed, for
 * example "STAIR: " for an unnamed source.
 */
package evdator.io.inferno;

import melvotra.geometry.objs.IGeom;
import melvotra.scene3d.geom.IPrimProps;

import evdator.data.INamed;
import evdator.data.schematics.ISchematicObj;

public class InfernoGeom {
    public final ISchematicObj source;
    public final IGeom geom;
    public final InfernoType type;
    public final IPrimProps displayProps;
    
    public InfernoGeom(final ISchematicObj source, final InfernoType type, IGeom geom, IPrimProps displayProps) {
        this.source = source;
        this.geom = geom;
        this.type = type;
        this.displayProps = displayProps;
    }
    
    @Override
    public String toString() {
        return type.toString() + ": " + ((source instanceof INamed) ? ((INamed)source).getName() : "");
    }
}
