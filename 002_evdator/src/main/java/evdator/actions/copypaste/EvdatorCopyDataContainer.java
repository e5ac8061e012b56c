/*
 * Packs a map of copied domain objects, each paired with its root class name, into a clipboard
 * object that holds a version number and a serialized byte snapshot. The map is written once
 * through MerlinOOS when the container is built. It is read back through EvdatorOIS, using the
 * caller's feature handlers, each time getObjs is called. Callers compare getVersion against their
 * own version before reading. Failures on either side print a trace and yield empty data instead
 * of throwing.
 */
package evdator.actions.copypaste;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import melvotra.gui.IDomainObject;

import evdator.io.IInputStreamFeatureHandler;
import evdator.io.MerlinOOS;
import evdator.io.EvdatorOIS;

public class EvdatorCopyDataContainer implements Serializable {
    private static final long        serialVersionUID  = 1;
    
    /**
     * The representation class is this container; Paste uses this flavor to test for copied data
     * and to fetch it.
     */
    public static final DataFlavor   DATAFLAVOR_BINARY = new DataFlavor(EvdatorCopyDataContainer.class, "Copied Evdator Data");
    public static final DataFlavor   DATAFLAVOR_STRING = DataFlavor.stringFlavor;
    
    private final int    d_version;
    private final byte[] d_data;
    
    public EvdatorCopyDataContainer(int version, Map<IDomainObject,String> pasteObjMap) {
        d_version = version;
        // The map must be a Serializable implementation, or this cast throws ClassCastException.
        d_data = serialize((Serializable) pasteObjMap);
    }
    
    public int getVersion() {
        return d_version;
    }
    
    @SuppressWarnings("unchecked") // transient objects will be of type Map<IDomainObject,String>.
    public Map<IDomainObject,String> getObjs(Collection<IInputStreamFeatureHandler> featureUpdaters) {
        // Deserializes on every call rather than caching the result.
        return (Map<IDomainObject,String>) deserialize(d_data, featureUpdaters);
    }
    
    private byte[] serialize(Serializable ser) {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             ObjectOutputStream serializer = new MerlinOOS(baos)) 
        {
            serializer.writeObject(ser);
            byte[] data = baos.toByteArray();
            return data;
        } 
        catch (IOException e) {
            e.printStackTrace();
            // An empty array is stored when writing fails, so construction still succeeds.
            return new byte[0];
        }
    }
    
    private static Serializable deserialize(byte[] bytes, Collection<IInputStreamFeatureHandler> featureUpdaters) {
        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
             ObjectInputStream reader = new EvdatorOIS(bais, true, featureUpdaters)) 
        {
            Object obj = reader.readObject();
            return (Serializable) obj;
        } 
        catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            // Read failures yield an empty map, which Paste treats as nothing to paste.
            return (Serializable) Collections.EMPTY_MAP;
        }
    }
    
    @Override
    public String toString() {
        return String.format("EvdatorCopyDataContainer[d_version=%d,d_data=%s]", d_version, d_data);
    }
}
