package eltabex.gui;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.Composite;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.treeview.IRenameGroup;
import eltabex.treeview.TVEntryPoint;
import eltabex.treeview.TVEntryPoints;

import melvotra.gui.guiAction;

/**
 * Renames the object selected in a manager dialog, as an undoable task; the new name must not be taken by
 * another object of its name group.
 *
 * @param <T> the type of the objects renamed.
 */
public class RenameAction<T extends IPyroObject> extends guiAction
{
	private static final long serialVersionUID = 1L;

	private final ManagerDlg d_dlg;
	/** What the objects are called, e.g. "rule". */
	private final String d_typeDesc;
	private Composite<?> d_mgr;

	public RenameAction(ManagerDlg dlg, String typeDesc)
	{
		super(Intl.intl("Rename..."));
		d_dlg = dlg;
		d_typeDesc = typeDesc;
	}

	/** The group whose objects are renamed. */
	public void init(Composite<?> mgr)
	{
		d_mgr = mgr;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void actionPerformed(ActionEvent e)
	{
		int ix = d_dlg.getList().getSelectedIx();
		if (d_mgr == null || ix < 0 || !d_dlg.preSave())
		{
			return;
		}
		T obj = (T) d_dlg.getList().getItem(ix);
		PyroMod md = d_mgr.getDomain();
		TVEntryPoint<T> ep = (TVEntryPoint<T>) TVEntryPoints.ep(obj);
		if (!(obj instanceof INamed named) || !ep.canRename(md, obj))
		{
			return;
		}
		String oldName = named.getName();
		String name = oldName;
		while (true)
		{
			name = (String) JOptionPane.showInputDialog(d_dlg, String.format(Intl.intl("New name of the %s:"), d_typeDesc),
					Intl.intl("Rename"), JOptionPane.PLAIN_MESSAGE, null, null, name);
			if (name == null || name.trim().isEmpty() || name.trim().equals(oldName))
			{
				return;
			}
			name = name.trim();
			IRenameGroup group = ep.getRenameGroup(md, obj);
			if (group == null || group.findNamed(md, name, obj) == null)
			{
				break;
			}
			JOptionPane.showMessageDialog(d_dlg, String.format(Intl.intl("The name \"%s\" is already used."), name));
		}
		md.getTaskManager().exec(ep.getRenameTask(md, obj, name), Intl.intl("Rename"));
		d_dlg.getList().updateModelView(d_mgr);
		d_dlg.initItem(obj);
	}

	@Override
	public void updateEnabled()
	{
		setEnabled(d_mgr != null && d_dlg.getList().getSelectedIx() > -1);
	}
}
