package evdator.feature.comps;

import java.util.Map;

import melvotra.util.TypedProp;

import evdator.EvdatorApp;
import evdator.data.EvdatorData;
import evdator.io.contamx.PrjData;

/**
 * implement to add additional data to the evdator project file for which no
 * default property is to be defined, such as for reports.
 * 
 */
public interface IPrjDataWriter
{
    /**
     * Phase in which addPrjData is called relative to the normal writers. The constants are
     * declared in the order BEFORE_NORMAL, NORMAL, AFTER_NORMAL.
     */
    public enum Order
    {
        BEFORE_NORMAL,
        NORMAL,
        AFTER_NORMAL,
    }
    
    /**
     * 
     * @return when the method {@link #addPrjData(EvdatorApp, EvdatorData, Map, PrjData)} of
     * this instance is called.
     */
    public Order getOrder();
    
    /**
     * add a data item to the Evdator project file.
     * 
     * @param app app state for additional information in some schemes.
     * @param vd data to evaluate the contents to export
     * @param props flattened properties as they are exported by default.
     * @param save the data to schedule for writing.
     */
    public void addPrjData(EvdatorApp app, EvdatorData vd, Map<TypedProp, Object> props, PrjData save);
}
