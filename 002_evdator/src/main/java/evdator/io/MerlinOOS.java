package evdator.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import melvotra.util.IPropertySet;
import melvotra.util.PropertySet;

import evdator.data.EvdatorData;

/**
 * Writes the version and revision into the stream. This should be the first data written into a stream. TECI data will
 * follow after.
 */
public class MerlinOOS extends ObjectOutputStream implements IPropertySet
{
    /**
     * These properties live only in this stream object; this class does not write them to the
     * file.
     */
    private final PropertySet d_props = new PropertySet();
    
    public MerlinOOS(OutputStream out) throws IOException
    {
        super(out);
        // The header is written on construction, so every stream starts with it. Its order must
        // match what the EvdatorOIS constructor reads.
        writeInt(EvdatorIO.Version.curr().num);
        writeInt(EvdatorIO.TECI_VERSION);
        // The reader casts this object to String, so the revision must stay a String.
        writeObject("2024.1.0702");
    }
    
    /**
     * Writes the model data into the stream.
     * 
     * @param md
     *            The data of the Evdator model.
     * @return if the data was written successfully.
     * @throws IOException
     *             if the data was not written successfully.
     */
    public boolean writeModel(EvdatorData md) throws IOException
    {
        writeObject(md);
        // This always returns true. Failures surface only as IOException.
        return true;
    }
    
    @Override
    public <T> void set(Prop<T> prop, T val)
    {
        d_props.set(prop, val);
    }
    
    @Override
    public <T> void remove(Prop<T> prop)
    {
        d_props.remove(prop);
    }
    
    @Override
    public <T> T get(Prop<T> prop)
    {
        return d_props.get(prop);
    }
    
    @Override
    public <T> boolean isDefined(Prop<T> prop)
    {
        return d_props.isDefined(prop);
    }
}
