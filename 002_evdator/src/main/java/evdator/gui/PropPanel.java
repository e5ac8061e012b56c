package evdator.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.Map;

import javax.swing.SwingUtilities;

import melvotra.gui.PanPane;
import melvotra.gui.Validateable;
import melvotra.gui.guiPanel;
import melvotra.util.LinkedIdentityHashMap;

/**
 * Scroll pane that shows one property editor at a time inside d_holder.
 */
public class PropPanel extends PanPane implements Validateable {
  private static final long serialVersionUID = 1L;
  public static final int BORDER_SIZE = 3;
  
  private final guiPanel d_holder;
  private final Map<IPropEditor, String> d_panelNames;
  private IPropEditor d_editor;
  private Dimension d_maxPreferredSize;
  private final IPropEditor d_nullEditor;
  
  public PropPanel() {
    setBorder(null);
    
    d_holder = new guiPanel(new BorderLayout());
    // Keyed by identity, so two editors that are equal() still get separate names. Insertion order
    // is kept.
    d_panelNames = new LinkedIdentityHashMap<IPropEditor, String>();
    
    // stands in when no editor is set
    d_nullEditor = new NullEditor();

    setViewportView(d_holder);
  }
  
  /**
   * Null stands for the placeholder editor, and registering the same editor again does nothing.
   * Otherwise the editor gets the lowest unused decimal name; with "0" and "1" taken, it gets "2".
   */
  public void addEditor(IPropEditor editor) {
    if (editor == null) {
      editor = d_nullEditor;
    }
    if (d_panelNames.containsKey(editor)) {
      return;
    }
    int i=0;
    String name = Integer.toString(i);
    while(findEditor(name) != null) {
      i++;
      name = Integer.toString(i);
    }
    d_panelNames.put(editor, name);
  }
  
  private IPropEditor findEditor(String name) {
    for (Map.Entry<IPropEditor, String> entry: d_panelNames.entrySet()) {
      if (entry.getValue().equals(name)) {
        return entry.getKey();
      }
    }
    return null;
  }

  /**
   * The width stays at the first value reported; the height can only grow. A first size of 300x200
   * followed by 250x400 yields 300x400.
   */
  public Dimension getPreferredSize() {
    Dimension prefSize = super.getPreferredSize();
    if (d_maxPreferredSize == null) {
      d_maxPreferredSize = prefSize;
    } else if (prefSize.height > d_maxPreferredSize.height) {
      // only allow height to increase, though this can fail when a new (smaller) editor replaces an old
      // and it calls getPreferredSize() for update before the new size is applied (thus the final
      // size never retracts) - though this case seems rare
      d_maxPreferredSize = new Dimension(d_maxPreferredSize.width, prefSize.height);
    }
    return d_maxPreferredSize;
  }

  private final ComponentListener d_scrollListener = new ComponentAdapter() {
    @Override
    public void componentResized(ComponentEvent e) {
    }
  };

  public void setEditor(IPropEditor editor) {
    // From the first call on, d_editor always holds an editor, never null.
    if (editor == null) {
      editor = d_nullEditor;
    }
    if (d_editor != editor) {
      String name = d_panelNames.get(editor);
      if (name == null) {
        // register editors not added yet
        addEditor(editor);
        name = d_panelNames.get(editor);
      }
      
      // remove old
      if (d_editor != null) {
        // The holder uses BorderLayout, which keeps one component in its center, so the old editor
        // is taken out before the new one is added.
        d_holder.remove(d_editor.getComponent());
        d_editor.getComponent().removeComponentListener(d_scrollListener);
      }
      
      // add new in               
      if (editor != null) {
        d_holder.add(editor.getComponent());
        editor.getComponent().addComponentListener(d_scrollListener);
        scroll(ScrollDir.LEFT);
      }
      
      // redraw
      d_holder.revalidate();
      d_holder.repaint();

      d_editor = editor;
      
      if (d_editor != null) {
        // Refreshes the look and feel of the editor, since an editor shown again may have been
        // detached when the look and feel changed.
        SwingUtilities.updateComponentTreeUI(d_editor.getComponent());
      }
    }
  }
  
  public IPropEditor getEditor() {
    return d_editor;
  }
    
  /**
   * Commits data to the backing data object
   * It is assumed that the data is already validated
   */
  public void commit() {
    IPropEditor editor = getEditor();
    if (editor == null) {
      return;
    }
    editor.commit();
  }

  @Override
  public boolean validateData(boolean showWarn, boolean allowModify) {
    IPropEditor editor = getEditor();
    if (editor == null) {
      // Having no editor counts as valid data.
      return true;
    }
    return editor.validateData(showWarn, allowModify);
  }
  
  // used for null editor - this should never be visible
  private static class NullEditor extends guiPanel implements IPropEditor {
    private static final long serialVersionUID = 1L;

    public void activate() {
    }

    public void commit() {
    }

    public Component getComponent() {
      return this;
    }

  }

}
