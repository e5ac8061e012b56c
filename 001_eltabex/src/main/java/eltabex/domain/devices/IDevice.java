package eltabex.domain.devices;

import java.util.Collection;

import javax.swing.Icon;

import eltabex.domain.ICustomFDSPropsContainer;
import eltabex.domain.INamed;
import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.tags.ITaggable;

/** Interface implemented by all device primitives */
public interface IDevice extends INamed, IPyroGeomSrc, ICustomFDSPropsContainer, ITaggable {
	static final long serialVersionUID = 7440296582001614898L;
	
	/**
	 * Gets the icons of this device.
	 * 
	 * @return <code>Icon</code>s to use when referencing the device
	 */
	Icon[] getIcons();
	
	/**
	 * Adds the specific FDS <code>recType</code>s that this class will use
	 * (<i>'DEVC'</i> by default).
	 * 
	 * @param recTypes Set of potential rec types to add to
	 */
	@Override
	default void getCustomFDSTypes(Collection<String> recTypes)
	{
		// Appends 'DEVC' without clearing the collection. Implementers needing other record types
		// override this.
		recTypes.add("DEVC");
	}
}
