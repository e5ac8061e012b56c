package melvotra.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import melvotra.Intl;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.IEventRecord;

/**
 * Modeless dialog listing objects. The list's selection follows the application's selection
 * and selecting in the list selects in the application; the callback connects the two.
 */
public class ShowObjectsDialog<T> extends guiDialog implements IEventObserver {
	private static final long serialVersionUID = 1L;

	/** Connects the dialog to the application. */
	public interface ICallback<T> {
		Events getEvents();

		/** Whether the events change the application's selection. */
		boolean isSelectionEvent(IEventRecord<?> events);

		/** Whether the events change how objects are drawn (e.g. names). */
		boolean isDecorationEvent(IEventRecord<?> events);

		boolean isSelected(T obj);

		/** Makes the objects the application's selection. */
		void setSelection(ShowObjectsDialog<T> dlg, Collection<? extends T> objs);

		/** Sets up how a listed object is drawn. */
		void decorateCells(DefaultListCellRenderer r, JList list, Object value, int index, boolean isSelected, boolean cellHasFocus);

		/** The context menu for a right click in the list; null for none. */
		JPopupMenu getContextMenu(MouseEvent e);
	}

	private final ICallback<T> d_callback;
	private final List<T> d_objs;
	private final JList<T> d_list;
	/** True while the list follows the application, so the list's change is not sent back. */
	private boolean d_following;

	@SuppressWarnings("unchecked")
	public ShowObjectsDialog(Window owner, String title, ICallback<T> callback, Collection<? extends T> objs) {
		super(owner, title, CLOSE);
		d_callback = callback;
		d_objs = new ArrayList<>(objs);
		d_list = new JList<>((T[])d_objs.toArray());
		d_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		d_list.setCellRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 1L;
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				d_callback.decorateCells(this, list, value, index, isSelected, cellHasFocus);
				return this;
			}
		});
		d_list.addListSelectionListener(e -> {
			if (!d_following && !e.getValueIsAdjusting())
				d_callback.setSelection(this, d_list.getSelectedValuesList());
		});
		d_list.addMouseListener(new MouseAdapter() {
			@Override public void mousePressed(MouseEvent e) { showContextMenu(e); }
			@Override public void mouseReleased(MouseEvent e) { showContextMenu(e); }
		});

		JScrollPane scroll = new JScrollPane(d_list);
		scroll.setPreferredSize(new Dimension(300, 300));
		getDialogPane().add(new guiLabel(String.format(Intl.intl("%d objects"), d_objs.size())), BorderLayout.NORTH);
		getDialogPane().add(scroll, BorderLayout.CENTER);
		setResizable(true);

		followSelection();
		callback.getEvents().addObserver(this);
	}

	private void showContextMenu(MouseEvent e) {
		if (!e.isPopupTrigger())
			return;
		int ix = d_list.locationToIndex(e.getPoint());
		if (ix >= 0 && !d_list.isSelectedIndex(ix))
			d_list.setSelectedIndex(ix);
		JPopupMenu menu = d_callback.getContextMenu(e);
		if (menu != null)
			menu.show(d_list, e.getX(), e.getY());
	}

	@Override
	public void update(Events events) {
		IEventRecord<Object> record = events.getEvents(Object.class);
		boolean selection = d_callback.isSelectionEvent(record);
		boolean decoration = d_callback.isDecorationEvent(record);
		if (!selection && !decoration)
			return;
		SwingUtilities.invokeLater(() -> {
			if (selection)
				followSelection();
			d_list.repaint();
		});
	}

	/** Selects in the list the listed objects the application has selected. */
	private void followSelection() {
		d_following = true;
		try {
			List<Integer> ixs = new ArrayList<>();
			for (int i = 0; i < d_objs.size(); i++)
				if (d_callback.isSelected(d_objs.get(i)))
					ixs.add(i);
			d_list.setSelectedIndices(ixs.stream().mapToInt(Integer::intValue).toArray());
		} finally {
			d_following = false;
		}
	}

	@Override
	public void dispose() {
		d_callback.getEvents().removeObserver(this);
		super.dispose();
	}
}
