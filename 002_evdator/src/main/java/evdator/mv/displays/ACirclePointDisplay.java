/*
 * Base for a display that draws one geometry source together with a single text label. Both
 * renderable objects are handed to the scene, visibility applies to both, and selection applies
 * only to the geometry. On update, the geometry is refreshed first, then the subclass is asked for
 * the label text and after that for the label position.
 */
package evdator.mv.displays;

import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.StringRenderer;
import melvotra.scene3d.nativebuffered.TextRenderer;

/**
 * Subclasses supply only the label string and its placement; the geometry display and the string
 * renderer are built here from the given properties and text renderer.
 */
public abstract class ACirclePointDisplay<T extends IDisplayableGeomSrc> implements IMerlinDisplay {
    protected final GeomDispMgr.Display d_geom;
    protected final StringRenderer d_text;

    public ACirclePointDisplay(MerlinDispProps dispProps, TextRenderer textRenderer, T geomSrc) {
        d_geom = new GeomDispMgr.Display(dispProps, geomSrc);
        d_text = new StringRenderer();
        d_text.setRenderer(textRenderer);
    }

    @Override
    public IDisplayable[] getDisplayObjs() {
        return new IDisplayable[] {d_geom, d_text};
    }

    @Override
    public void setSelected(boolean selected) {
        d_geom.setSelected(selected);
    }

    @Override
    public void setVisible(boolean visible) {
        d_geom.setVisible(visible);
        d_text.setVisible(visible);
    }

    @Override
    public void update() {
        d_geom.update();
        d_text.setString(getLabelText());
        updateTextLocation();
    }

    public abstract String getLabelText();

    public abstract void updateTextLocation();
}
