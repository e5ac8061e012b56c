package evdator.data.schematics;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

import melvotra.util.theUtil;

import evdator.data.ICompElement;
import evdator.data.IRestorable;
import evdator.geom.IMerlinGeomSrc;

/**
 * Described some sort of BIM-like (Building Information Model) data element.  This
 * usually collects a set of parameterized geometry and performance properties.
 * (Load performance, thermal properties, etc. ...]
 * 
 */
public interface ISchematicObj extends IRestorable, ICompElement, IMerlinGeomSrc {

    /**
     * Connections that lie within the SAME floor as this object. "Sibling" objects in a floor plan
     * of the same type are outside the realm of structural connection.
     * 
     */
    Collection<? extends ISchematicObj> getConnections();

    /**
     * Return connections of this type
     * 
     */
    default <T> Collection<? extends T> getConnections(Class<T> type) {
        // Keeps only the connections that are instances of type.
        return theUtil.filter(getConnections(), type);
    }
    
    /**
     * Are there any points on this object where an addition of the given type would be
     * valid.
     * 
     */
    boolean hasOpenSpots(Class<? extends ISchematicObj> type);

    void disconnectFrom(ISchematicObj other);

    void connectTo(ISchematicObj other);

    /**
     * Floor writes every member's topology one after another into a single stream, so this must
     * write exactly what readTopology consumes.
     */
    void writeTopology(ObjectOutputStream out) throws IOException;

    /**
     * Called in the same member order as writeTopology, and only when the stream is an EvdatorOIS.
     */
    void readTopology(ObjectInputStream in) throws IOException,
            ClassNotFoundException;
    
    /**
     * If this topology is broken, the object should perform some sort of self
     * repair and return true.  If not possible, the object should destroy or hide itself and
     * return true, indicating a remove() should be done by the caller on this object from
     * the collection containing it.
     * 
     * @return  true if this object was corrupted and had to be deleted, decativated, etc.
     */
    boolean updateTopo();

}// ISchematicObj
