/*
 * Lets a component element appear in the model through a separate object that passes name,
 * children, property types and most properties through to the wrapped element, while keeping its
 * own enabled flag. The ENABLED property is intercepted and routed to that flag, and changing it
 * fires a change event on both the proxy and the wrapped element. Assigning a domain registers the
 * proxy in that domain's proxies registry and removes it from the previous domain's, which lets
 * getProxyParents find, from a wrapped element, the hierarchy parents of its proxies.
 */
package evdator.data;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import melvotra.dependencies.DLink;
import melvotra.dependencies.DepList;
import melvotra.dependencies.IDirectDependent;
import melvotra.util.EventChannel;
import melvotra.util.LinkedIdentityHashSet;

/**
 *
 * Represents a proxy member of the data model.<br>
 * Forwards most calls to the proxied object but keeps its own enabled state.
 *
 */
public class Proxy<T extends ICompElement> extends AMerlinObj implements ICompElement, IDirectDependent<EvdatorData>
{
    static final long serialVersionUID = -3893471045648835311L;

    /**
     * Fixed at construction; every delegated call goes to this element.
     */
    private final T d_obj;
    /**
     * New proxies start enabled.
     */
    private boolean d_enabled = true;

    public Proxy(final T obj)
    {
        d_obj = obj;
    }

    @Override
    public String getName()
    {
        return d_obj.getName();
    }

    @Override
    public void setName(String name)
    {
        d_obj.setName(name);
    }

    @Override
    public Collection<? extends IMerlinObj> getChildren()
    {
        return d_obj.getChildren();
    }

    @Override
    public Set<Object> getPropTypes(int options)
    {
        return d_obj.getPropTypes(options);
    }

    @Override
    public <U> void setProperty(Object property, U value)
    {
        // Only the ENABLED constant itself, compared by identity, is intercepted; its value must
        // be a Boolean, and null would fail on unboxing.
        if(property == EvdatorData.ENABLED)
        {
            setEnabled((Boolean)value);
        }
        else
            d_obj.setProperty(property, value);
    }

    @Override
    public Object getProperty(Object property)
    {
        if(property == EvdatorData.ENABLED)
        {
            return isEnabled();
        }
        else
            return d_obj.getProperty(property);
    }

    public boolean isEnabled()
    {
        return d_enabled;
    }

    public void setEnabled(boolean enabled)
    {
        // Events fire only on an actual change, so setting the current value again is silent.
        if(enabled != this.d_enabled)
        {
            this.d_enabled = enabled;
            this.changedEvt(EvdatorData.VISIBILITY, EvdatorData.ENABLED, EventChannel.EVT_GENERAL);
            // The wrapped element is notified too, so its own listeners learn that one of its
            // proxies changed visibility.
            d_obj.changedEvt(EvdatorData.VISIBILITY, EvdatorData.ENABLED, EventChannel.EVT_GENERAL);
        }
    }

    public T getObj()
    {
        return d_obj;
    }

    @Override
    public void setDomain(final EvdatorData domain, final IMerlinObj parent)
    {
        // Registration runs before super.setDomain because updateDomainProxy reads the old domain
        // from super.getDomain().
        updateDomainProxy(domain);
        super.setDomain(domain, parent);
    }

    @Override
    public void setDomain(final EvdatorData owner)
    {
        updateDomainProxy(owner);
        super.setDomain(owner);
    }

    private void updateDomainProxy(final EvdatorData domain)
    {
        if(domain != null)
            domain.proxies.add(this);

        // Moving from domain A to B adds the proxy to B, then sees A still current and removes it
        // from A; passing the same domain again only re-adds it.
        EvdatorData curDomain = (EvdatorData)super.getDomain();
        if(curDomain != null && curDomain != domain)
            curDomain.proxies.remove(this);
    }

    /**
     *
     * Returns the parent objects of the proxies of an object<br>
     *
     * @param obj - A proxied or unproxied object
     * @param includeDisabledProxies - If <code>true</code>, will return parents of disabled proxies
     * @return The parents of the object's proxies, or <code>null</code> if the object has no domain or no proxies
     */
    public static Collection<Object> getProxyParents(final ICompElement obj, final boolean includeDisabledProxies)
    {
        EvdatorData md = (EvdatorData)obj.getDomain();
        if(md == null)
            return null;

        // A domain with no registry is treated as having no proxies.
        Set<Proxy<? extends ICompElement>> allProxies = md.proxies != null ? md.proxies.getProxies(obj) : Collections.emptySet();
        if(allProxies.isEmpty())
            return null;

        // Identity-based set, so a parent shared by several proxies is added once.
        Collection<Object> allParents = new LinkedIdentityHashSet<>();
        for(Proxy<? extends ICompElement> p : allProxies)
        {
            if(!includeDisabledProxies && !p.isEnabled())
                continue;

            // Proxies with no parent in the hierarchy are skipped, so the result can be empty
            // rather than null.
            Object parent = ((EvdatorData)obj.getDomain()).hierarchy.getParent(p);
            if(parent != null)
                allParents.add(parent);
        }
        return allParents;
    }

    public void takeDepSnapshot(DepList deps)
    {
        // The proxy depends strongly on the element it wraps.
        deps.add(DLink.STRONG, d_obj);
    }

    @Override
    public void replaceDependency(EvdatorData md, Object old, Object replacement)
    {
        // should never be called
        assert false;
    }

    @Override
    public boolean isSetNameSupported()
    {
        return d_obj.isSetNameSupported();
    }

}
