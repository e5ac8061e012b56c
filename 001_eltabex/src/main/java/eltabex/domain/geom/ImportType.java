/*
 * Lists how an imported object is converted, each choice with a localized label and description,
 * and maps a BIM type to its default conversion.
 */
package eltabex.domain.geom;

import eltabex.Intl;

import melvotra.cad.bim.BIMType;

public enum ImportType{
    IGNORE(Intl.intl("<ignored>"),Intl.intl("The object will not be converted.")),
    SLAB(Intl.intl("Slab"),Intl.intl("The object will be converted into slab geometry.")),
    WALL(Intl.intl("Wall"),Intl.intl("The object will be converted into wall geometry.")),
    DOOR(Intl.intl("Door"),Intl.intl("The object will be converted into an obstruction and a hole. The best geometry will be automatically detected.")),
    WINDOW(Intl.intl("Window"),Intl.intl("The object will be converted into an obstruction and a hole. The best geometry will be automatically detected.")),
    REMOVE(Intl.intl("Remove"),Intl.intl("The object will be deleted."));
    
    /**
     * The name field sits beside Enum.name(); the constant's own name is still available through
     * name().
     */
    public final String name,desc;
    private ImportType(final String name,final String desc){
        this.name=name;
        this.desc=desc;
    }
    
    /**
     * Checks run in order and the first matching ancestor wins. Curtain walls map to WALL, spaces
     * map to REMOVE, and proxies and anything unmatched map to IGNORE.
     */
    public static ImportType fromBIMType(final BIMType bimType){
        if(bimType.isDescendentOf(BIMType.Slab)) return SLAB;
        if(bimType.isDescendentOf(BIMType.Wall)) return WALL;
        if(bimType.isDescendentOf(BIMType.CurtainWall)) return WALL;
        if(bimType.isDescendentOf(BIMType.Window)) return WINDOW;
        if(bimType.isDescendentOf(BIMType.Door)) return DOOR;
        
        if(bimType.isDescendentOf(BIMType.BuildingElementProxy)) return IGNORE;
        if(bimType.isDescendentOf(BIMType.Space)) return REMOVE;
        
        return IGNORE;
    }
}
