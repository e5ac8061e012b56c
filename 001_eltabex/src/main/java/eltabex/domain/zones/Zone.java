package eltabex.domain.zones;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point3d;

import eltabex.domain.IPyroGeomSrc;
import eltabex.domain.IPyroObject;
import eltabex.domain.NamedPyroObject;
import eltabex.domain.dependencies.DepList;
import eltabex.domain.tags.ITaggable;
import eltabex.domain.tags.Tag;
import eltabex.geom.Geometry;
import eltabex.util.Util;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.geom.DisplayGeom;
import melvotra.scene3d.geom.IDisplayProps;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.units.UnitAABox;
import melvotra.util.Task;

public class Zone extends NamedPyroObject implements IPyroGeomSrc, ITaggable {
    static final long serialVersionUID = 1;

    public static final Color DEF_COLOR = new Color(.8f, .1f, .1f);

    /**
     * Only read when loading files that have no location; readObject clears it after converting.
     */
    @Deprecated private UnitAABox d_box;  // keep for nice converting of old files
    // Defines the center point of the zone
    private Point d_geom;
    // if true, then zone is visible in all renders
    private boolean d_visible;

    // defines the color of the zone
    private Color d_color;

    // the zone's tags
    private Set<Tag> d_tags;


    public Zone(String name, Point geom) {
        super(name);
        d_geom = geom;
        d_visible = true;
        d_color = DEF_COLOR;
        // An immutable empty set, so tags change only by setTags replacing the whole set.
        d_tags = Collections.emptySet();
    }

    // true if this is the outer zone
    public boolean isOuter() {
        return false;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        // not equal if not a zone
        if (!(obj instanceof Zone)) {
            return false;
        }

        Zone zone = (Zone) obj;
        // Tags are compared as identity sets, so equal but distinct Tag objects do not match.
        return
                getName().equals(zone.getName()) &&
                        d_geom.equals(zone.d_geom) &&
                        d_color.equals(zone.d_color) &&
                        Util.identitySetsEqual(getTags(), zone.getTags()) &&
                        isOuter() == zone.isOuter();

    }

    @Override
    public Object clone() {
        Zone clone = (Zone) super.clone();

        return clone;
    }

    @Override
    public String toString() {
        return String.format("Zone[name=\"%s\", location=%s", getName(), d_geom.toString());
    }

    @Deprecated
    public UnitAABox getBox() {
        return d_box;
    }

    @Deprecated
    public void setBox(UnitAABox box) {
        // Objects.equals allows either box to be null. The event fires only on an actual change.
        if (!Objects.equals(d_box, box)) {
            d_box = box;
            changedEvt();
        }
    }

    public Point getLocation() {
        return d_geom;
    }

    public void setLocation(Point loc) {
        // Unlike setGeom, this fires no changedEvt, so listeners are not notified.
        d_geom = loc;
    }

    // get the color defined for this zone
    public Color getColor() {
        return d_color;
    }

    // set the color for this zone
    public void setColor(Color color) {
        if (!d_color.equals(color)) {
            d_color = color;
            changedEvt();
        }
    }

    @Override
    public IGeomNode getGeom() {
        return GeomNodeUtil.newNode(getZoneGeom()); // root node, wrap in node
    }

    public IGeom getZoneGeom() {
        return d_geom;
    }

    @Override
    public void setGeom(IGeomNode geom) {
        // Only the flattened root geometry is used; any node structure is dropped.
        setGeom(geom.flatten().getLocalGeom()); // we really only support root node stuff.
    }

    /**
     * Geometry that is neither an AABoxGeom nor a Point is ignored, and no event fires.
     */
    public void setGeom(IGeom geom) {
        if (geom instanceof AABoxGeom) {
            // With assertions enabled a box fails here. Otherwise it becomes its center, e.g. x
            // from 0 to 4 gives x = 2.
            assert (false);

            AABoxGeom bg = (AABoxGeom) geom;

            // convert aabox to point at its center
            d_geom = new Point(new Point3d(
                    (bg.max.x + bg.min.x) / 2.0,
                    (bg.max.y + bg.min.y) / 2.0,
                    (bg.max.z + bg.min.z) / 2.0));

            changedEvt();

        } else if (geom instanceof Point) {
            d_geom = (Point) geom;
            changedEvt();
        }
    }

    //
    //  Interface IPyroGeomSrc
    //

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps drawProps) {
        return new DisplayGeom( getGeom(), new IPrimProps.Vertex(d_color, 10.0)  );
    }

    @Override
    public boolean isVisible() {
        return d_visible;
    }

    @Override
    public void setVisible(boolean visible) {
        if (d_visible != visible) {
            d_visible = visible;
            changedEvt();
        }
    }

    // import old format and/or fix up zone location to follow new geometry representation
    private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // Files saved with a box have no location, so the box center is used, converted with
        // Geometry.LU. The box is then cleared so it is not kept.
        if ( d_geom == null )  // import from file stored with a box
        {
            d_geom = new Point(d_box.getCenter().getPoint3dValue(Geometry.LU) );  // convert from box
            d_box = null; // delete
        }

        // old files didn't have tags
        if ( d_tags == null ) {
            // Keeps getTags non-null for files saved before tags existed.
            d_tags = Collections.emptySet();
        }
    }

    //
    //   ITaggable
    //

    @Override
    public void takeDepSnapshot(DepList deps) {
        ITaggable.addTagsToDepSnapshot(this, deps);
    }

    @Override
    public <T extends IPyroObject> void removeInvalidReplacements(T old, Set<T> objs) {
        ITaggable.removeInvalidTagReplacements(old, objs);
    }

    @Override
    public Task taskReplaceDep(IPyroObject old, IPyroObject replacement) {
        return ITaggable.taskReplaceTagDep(old, replacement, this);
    }

    @Override
    public Task taskUpdateDep(IPyroObject dep, Collection<Object> changes) {
        return ITaggable.getTagUpdateDep();
    }

    @Override
    public Set<Tag> getTags() {
        return d_tags;
    }

    @Override
    public void setTags(Set<Tag> tags) {
        // Fires changedEvt even when the new set equals the current one.
        d_tags = tags;

        changedEvt();
    }
}
