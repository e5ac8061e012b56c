/*
 * Wraps another display and adds a fixed pool of thirty text labels, all created once with the
 * same renderer settings. Visibility reaches the wrapped display and every label, while selection
 * reaches only the wrapped display. On update, the subclass supplies up to thirty strings; each
 * one is placed in a label and positioned, and any remaining labels get an empty string, so the
 * set of scene objects never changes size.
 */
package evdator.mv.displays;

import melvotra.scene3d.geom.IDisplayableGeomSrc;
import melvotra.scene3d.nativebuffered.IDisplayable;
import melvotra.scene3d.nativebuffered.StringRenderer;
import melvotra.scene3d.nativebuffered.TextRenderer;

public abstract class AEdgeLengthDisplay<T extends IDisplayableGeomSrc> implements IMerlinDisplay {
    protected java.util.ArrayList<StringRenderer> d_texts;
    /**
     * Each label has its own TextRenderer, kept in this list in the same order as d_texts, so
     * subclasses can adjust the renderer for a given index.
     */
    protected final java.util.ArrayList<TextRenderer> d_textRenderers;

    private final IMerlinDisplay d_geomDisplay;

    /**
     * TEXTS fixes both the pool size and the number of label strings used per update; no labels
     * are added later.
     */
    private final int TEXTS = 30;

    public AEdgeLengthDisplay(IMerlinDisplay d) {
        d_geomDisplay = d;
        d_texts = new java.util.ArrayList<>();
        d_textRenderers = new java.util.ArrayList<>();
        for (int i = 0; i < TEXTS; i++) {
            final StringRenderer text = new StringRenderer();
            final TextRenderer tr = genTextRenderer();
            d_textRenderers.add(tr);
            text.setRenderer(tr);
            d_texts.add(text);
        }
    }

    private TextRenderer genTextRenderer() {
        final TextRenderer tr = new TextRenderer();
        tr.setFontSize(16.0f);
        tr.setLeaderEnabled(false);
        tr.setMode(0);
        tr.setRenderType(0);
        tr.setPadding(new int[]{4, 4, 4, 4});
        tr.setFontColor(java.awt.Color.GREEN);
        return tr;
    }

    @Override
    public void setVisible(boolean visible) {
        d_geomDisplay.setVisible(visible);

        for (StringRenderer tr : d_texts)
            tr.setVisible(visible);
    }

    @Override
    public void setSelected(boolean selected) {
        d_geomDisplay.setSelected(selected);
    }

    @Override
    public void update() {
        d_geomDisplay.update();
        final java.util.ArrayList<String> s = getLabelTexts(TEXTS);
        // Strings past the thirtieth are ignored. With 12 strings, labels 0 to 11 are filled and
        // positioned, and labels 12 to 29 are blanked by the next loop without being repositioned.
        for (int i = 0; (i < s.size()) && (i < TEXTS); i++) {
            d_texts.get(i).setString(s.get(i));
            updateTextLocation(i);
        }
        for (int i = s.size(); i < TEXTS; i++) {
            d_texts.get(i).setString("");
        }
    }

    @Override
    public IDisplayable[] getDisplayObjs() {
        // The wrapped display's objects come first in the returned array, followed by the thirty
        // labels in pool order.
        int numGeomDisp = d_geomDisplay.getDisplayObjs().length;
        int n = numGeomDisp + d_texts.size();
        IDisplayable[] displays = new IDisplayable[n];

        for (int i = 0; i < numGeomDisp; i++) {
            displays[i] = d_geomDisplay.getDisplayObjs()[i];
        }
        for (int i = 0; i < d_texts.size(); i++) {
            displays[i + numGeomDisp] = d_texts.get(i);
        }
        return displays;
    }

    /**
     * The pool size is passed in so implementations know how many strings will be shown.
     */
    public abstract java.util.ArrayList<String> getLabelTexts(int TEXTS);

    public abstract void updateTextLocation(int index);
}
