/*
 * Shows a resizable dialog that lists cloud FDS jobs in a three-column table: a job name that
 * opens the job's page in the browser, its status, and a download icon. The constructor fills the
 * model from the job list, puts one renderer class on columns 0 and 2, and adds a further instance
 * as a mouse listener that acts on clicks by column. Each edit of the search field replaces the
 * row filter, which matches the field's text against the job label without regard to case. A
 * download runs on the common ForkJoinPool: it fetches result data, then download metadata, then
 * opens the returned URL in the browser.
 */
package eltabex.gui;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;
import java.util.ArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import net.miginfocom.swing.MigLayout;

import org.apache.http.HttpException;
import org.json.simple.JSONObject;

import eltabex.Intl;
import eltabex.EltaBex;
import eltabex.gui.actions.CloudFDSUtil;

import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiPlaceholderTextField;
import melvotra.gui.guiUtil;

public class CloudFDSJobsDlg extends guiDialog{

	private static final long serialVersionUID = 1L;
	private static final Logger LOGGER = Logger.getLogger(CloudFDSJobsDlg.class.getName());
	private static final int TABLE_WIDTH = 400;
	private static final int TABLE_HEIGHT = 500;
	
	private final JTable d_table;
	/**
	 * Created in the constructor and reused by updateRowFilter, so each new filter applies to the
	 * same sorter the table already uses.
	 */
	private TableRowSorter<TableModel> d_sorter;
	private guiPlaceholderTextField d_searchField;
	
	public CloudFDSJobsDlg(JFrame owner, ArrayList<CloudFDSJob> jobsList) {
		super(owner, Intl.intl("Cloud FDS Jobs"), guiDialog.OK);

		d_searchField = new guiPlaceholderTextField(Intl.intl("Search..."));
		
		setResizable(true);
	
		//set layout
		guiPanel panel = getDialogPane();
		panel.setLayout(new MigLayout("wrap 1, insets 0, gap 6, fillx"));

		//make table with headers
		String[] columnHeaders = new String[] { Intl.intl("Cloud Job"), Intl.intl("Status"), "" };
		// Reports the class of the value in row 0, so with jobs present columns 0 and 2 are
		// URLCell, and the sorter orders them with URLCell.compareTo because it is Comparable;
		// with no rows every column reports Object.
		DefaultTableModel mod = new DefaultTableModel(columnHeaders, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public Class<?> getColumnClass(int col) {
		         if (col >= 0 && col < getColumnCount() && getRowCount() > 0) {
		             return getValueAt(0, col).getClass();
		         } else {
		             return Object.class;
		         }
		     }
		};
		
		d_table = new JTable(mod);
		d_sorter = new TableRowSorter<TableModel>(mod);
		d_table.setRowSorter(d_sorter);
		d_table.getTableHeader().setReorderingAllowed(false);
		d_table.setRowSelectionAllowed(false);
		JScrollPane scrollPane = new JScrollPane(d_table);
		
		d_table.setFillsViewportHeight(true);
		
		d_table.getColumnModel().getColumn(1).setMaxWidth(150);
		d_table.getColumnModel().getColumn(2).setMaxWidth(50);
		d_table.setShowGrid(false);
		d_table.setIntercellSpacing(new Dimension(0, 0));
		
		// One array serves every row; addRow copies its values into a new row vector, so
		// overwriting the array on the next pass does not change rows already added.
		Object[] row = new Object[3];
		URLCell download;
		Icon img = PyroGuiUtil.loadEltaBexIcon("cloudDownload.png");
		for(CloudFDSJob job : jobsList) {
			// The icon cell has an empty label and carries the job folder in its URL field, which
			// mouseClicked passes to downloadSimData as the folder.
			download = new URLCell(img, job.folder);
			// mouseClicked checks this flag, so clicks on the icon of a job in any other status do
			// nothing.
			download.setEnabled(job.status == CloudFDSUtil.FDS_FEA_STATUS.COMPLETED || job.status == CloudFDSUtil.FDS_FEA_STATUS.STOPPED);

			row[0] = new URLCell(job.name, job.viewURL);
			row[1] = job.status;
			row[2] = download;
			mod.addRow(row);
		}
		
		// Column reordering is off, so the column indices tested in the renderer and in
		// mouseClicked always match the model columns.
		d_table.getColumnModel().getColumn(0).setCellRenderer(new URLCellRendererListener());
		d_table.getColumnModel().getColumn(2).setCellRenderer(new URLCellRendererListener());
		d_table.addMouseListener(new URLCellRendererListener());

		d_searchField.setToolTipText(Intl.intl("Filter filenames"));
		// Any insert, removal or change in the search text rebuilds the filter.
		d_searchField.getDocument().addDocumentListener(new DocumentListener() {
		    @Override
			public void insertUpdate(DocumentEvent e) {
		      updateRowFilter();
		    }
		    @Override
			public void removeUpdate(DocumentEvent e) {
		      updateRowFilter();
		    }
		    @Override
			public void changedUpdate(DocumentEvent e) {
		      updateRowFilter();
		    }
		  });
		
		panel.add(d_searchField, "span, grow");
		panel.add(scrollPane, "span, grow");
		panel.add(new guiLabel(Intl.intl("Click Cloud Job to open simulation details in browser.")), "span, grow");
		panel.add(new guiLabel(Intl.intl("Click download button to download simulation files.")), "span, grow");
		setSize(TABLE_WIDTH, TABLE_HEIGHT);
		
		// scrollbar to start at top
		EventQueue.invokeLater(() -> {
			scrollPane.getVerticalScrollBar().setValue(0);
		});
	}

	
    /**
     * The filter reads the search field while it runs, so it always uses the current text. Rows
     * whose column 0 is not a URLCell are hidden. Empty text keeps every row, because any string
     * contains the empty string; text "room" keeps a label such as "Room (42)".
     */
    private void updateRowFilter() {
    	
    	RowFilter<TableModel, Integer> rf = new RowFilter<TableModel, Integer>() {
    		@Override
    		public boolean include(Entry<? extends TableModel, ? extends Integer> entry) {
    			if (entry.getValue(0) instanceof URLCell) {
    				URLCell cell = (URLCell)entry.getValue(0);
    				String tableEntry = cell.d_label.toUpperCase();
    				if (tableEntry.contains(d_searchField.getText().toUpperCase())) {
    	                return true;
    	            }
    			}
    			return false;
    		}
    	};
        
        d_sorter.setRowFilter(rf);
    }
    
	/**
	 * Any failure, such as a malformed URI or a platform without desktop browsing, is only logged
	 * at INFO and is not shown to the user.
	 */
	private static void openLink(String link) {
		try {
        	Desktop.getDesktop().browse(new URI(link));
    	}
		catch (Exception e) {
			LOGGER.log(Level.INFO, e.toString(), e);
		}
	}

	public static class CloudFDSJob {
		
		public static final String FDS_EXT = ".fds_";
		
		public final String name;
		public final String folder;
		public final CloudFDSUtil.FDS_FEA_STATUS status;
		public final String viewURL;
		public final long id;
		
		/**
		 * Example: folder "room.fds_x" with id 42 gives lastIndexOf 4, so name becomes "room
		 * (42)". If the marker is absent or starts the string, the whole folder is used as the
		 * model name.
		 */
		public CloudFDSJob(String folder, long id, CloudFDSUtil.FDS_FEA_STATUS status) {

			// strip everything from the extension marker on to get the model name
			int extensionIndex = folder.lastIndexOf(FDS_EXT);
			String modelName = folder;
			if (extensionIndex > 0) {
				modelName = folder.substring(0, extensionIndex);
			}
			this.name = String.format("%s (%d)", modelName, id);
			this.status = status;
			this.id = id;
			this.folder = folder;
			// The page path is added to the provider's base URI, for example base +
			// "/en/simulation/view/42".
			this.viewURL = String.format("%s/en/simulation/view/%d", CloudFDSUtil.CLOUD_PROVIDERS.CFD_FEA.URI, id);
		}
		
		/**
		 * Runs off the event thread so the network calls do not block the dialog. Any exception,
		 * including the NullPointerException for a missing result and the HttpException built from
		 * the result's error object, is shown in an error dialog and logged as a warning.
		 */
		protected static void downloadSimData(String jobName, String folder) {
			
			ForkJoinPool.commonPool().execute(() -> {
				try {
					JSONObject result = CloudFDSUtil.getSimulationResults(folder);
					
					if (result == null)
						throw new NullPointerException();
		
					// there was an error downloading results
					JSONObject error = (JSONObject)result.get("error");
					if (error != null) {
						// The casts rely on json-simple parsing JSON integers as Long.
						long code = (long)error.get("code");
						String message = (String)error.get("message");
						
						throw new HttpException(code + " - " + message);
					}
					
					// The download metadata is looked up by the id found in the result, not by the
					// job's own id.
					long id = (long)result.get("id");
					JSONObject download = CloudFDSUtil.getDownloadMetadata(id);
					String url = (String) download.get("url");
					
					Desktop.getDesktop().browse(URI.create(url));   // open link in browser
				}
				catch (Exception e) {
					guiUtil.showError(EltaBex.getApp(), Intl.intl("Error While Downloading Results"), Intl.intl("An error occured while downloading results for " + jobName + "."), e);		
					
					LOGGER.log(Level.WARNING, Intl.intl("An error occured while downloading results for " + jobName + "."), e);
				}							
			});
		}
	}
	
	//wrapper class that makes a text label that opens a URL when clicked on
	private class URLCell extends guiLabel implements Comparable<URLCell>{
		private static final long serialVersionUID = 1L;
		/**
		 * The filter and compareTo use this label; icon cells hold an empty string here.
		 */
		protected String d_label;
		protected String d_URL;
		private String d_textColor;


		public URLCell(String label, String url) {
			super(label);
			d_label = label;
			d_URL = url;
			d_textColor = guiUtil.getPreferredLinkColor();
		}

		/**
		 * Leaves the text color unset; the renderer only formats labels for cells outside column
		 * 2.
		 */
		public URLCell(Icon img, String url)
		{
			super(img);
			d_label = "";
			d_URL = url;
		}

		/**
		 * Wrapping in HTML with a font color makes the JLabel draw the text in the link color.
		 */
		protected String getFormattedLabel() {
			return "<html><FONT COLOR=" + d_textColor + ">" + d_label + "</FONT></html>";
		}

		/**
		 * Null sorts first and an object that equals this one compares as 0; otherwise labels are
		 * compared without regard to case.
		 */
		@Override
		public int compareTo(URLCell o) {
			if(o == null)
				return 1;
			
			if(this.equals(o)) {
				return 0;
			}
			return d_label.compareToIgnoreCase(o.d_label);
		}
	}

	private class URLCellRendererListener extends DefaultTableCellRenderer implements MouseListener {

		private static final long serialVersionUID = 1L;

		/**
		 * For a URLCell it returns the stored label itself instead of the default renderer
		 * component. In column 2 it clears the text and centres the icon; in other columns it sets
		 * the colored HTML text on each paint. Status values keep the default rendering.
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			// cell can be label with text when column = 0, or an image with column = 2
			Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			if (column == 2 && value instanceof URLCell) {
				URLCell url = (URLCell)value;
				
				url.setIcon(url.getIcon());
				url.setText("");
				url.setHorizontalAlignment(SwingConstants.CENTER);
				url.setToolTipText(Intl.intl("Click to download simulation files."));
				
				return url;
			}
			else if(value instanceof URLCell) {
				URLCell url = (URLCell)value;
				url.setText(url.getFormattedLabel());
				return url;
			}

			return cell;
		}

		/**
		 * JTable.getValueAt takes view indices, so the cell read matches what is on screen even
		 * when rows are sorted or filtered. rowAtPoint gives -1 below the last row, and the status
		 * column is ignored.
		 */
		@Override
		public void mouseClicked(MouseEvent e) {
			int row, col;
			Point p = e.getPoint();
			row = d_table.rowAtPoint(p);
			col = d_table.columnAtPoint(p);

			if(row >= 0 && col != 1) {
				// DefaultTableModel cells are editable by default, so a click may have started an
				// editor; cancelling it leaves the stored URLCell in place.
				if ( d_table.isEditing() ) {
					d_table.getCellEditor().cancelCellEditing();
				}

				Object o = d_table.getValueAt(row, col);

				if (o instanceof URLCell) {
					URLCell cell = (URLCell)o;
					
					switch(col) {
						case 0:
							openLink(cell.d_URL);
							break;
						case 2:
							if(cell.isEnabled())
								CloudFDSJob.downloadSimData(cell.d_label, cell.d_URL);
					}
				}
			}
		}


		/**
		 * Only clicks are handled; the other MouseListener methods are required by the interface
		 * and do nothing.
		 */
		@Override 
		public void mousePressed(MouseEvent e) { }

		@Override
		public void mouseReleased(MouseEvent e) {  }

		@Override
		public void mouseEntered(MouseEvent e) {  }

		@Override
		public void mouseExited(MouseEvent e) { }
	}
}
