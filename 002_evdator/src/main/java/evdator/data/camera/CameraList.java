package evdator.data.camera;

import java.util.function.Predicate;

import melvotra.util.TypeFilter;

import evdator.Intl;
import evdator.data.Composite;
import evdator.data.ICompElement;

/**
 * A evdator Composite of CameraLists, Cameras and CameraTour objects.
 */
public class CameraList extends Composite<ICameraObj> {
    
    static final long serialVersionUID = 1L;

    /**
     * Create a named CameraList.
     * @param name Name for the list
     */
    public CameraList(String name) {
        super(name);
    }

    /**
     * Only CameraList, Camera and CameraTour elements pass.
     */
    private static final Predicate<ICompElement> s_filter = new TypeFilter(new Class[]{CameraList.class, Camera.class, CameraTour.class});
    
    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }

    /**
     * @return Returns CameraList.
     */
    @Override
    public Composite<?> newGroup(String name) {
        // Subgroups are CameraLists, so they apply the same filter.
        return new CameraList(name);
    }

    @Override
    public void add(ICompElement obj) {
        // Elements that fail the filter are dropped without an error.
        if (!getFilter().test(obj)) return;
        super.add(obj);
    }

    @Override
    public String getNewGroupName() {
        return Intl.intl("View Group");
    }
}
