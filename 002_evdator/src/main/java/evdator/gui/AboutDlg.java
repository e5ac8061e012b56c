package evdator.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.border.Border;

import melvotra.gui.GridBagHelper;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiURLLabel;
import melvotra.scene3d.gui.GPUInfoPnl;
import melvotra.scene3d.nativebuffered.IRenderSurface;

import evdator.Intl;
import evdator.EvdatorLM;

public class AboutDlg extends guiDialog {

	private static final long serialVersionUID = -6241127823308207924L;

	public AboutDlg(JFrame parent, EvdatorLM licenseMgr, Supplier<IRenderSurface.OpenGLInfo> getRenderInfo) {
		super(parent, "Evdator 2024.1.0702", guiDialog.OK);

		// The outer canvas gets no inner padding; the inner panel has a fully transparent
		// background so the canvas white shows through.
		guiPanel overlay = newCanvas(false);
		guiPanel inside = new guiPanel();
		inside.setBackground(new Color(0, 0, 0, 0));
		overlay.add(inside);

		GridBagHelper overlaygb = new GridBagHelper(inside, true);
		// Rows sit flush against each other; vertical spacing comes only from addEmptyRow.
		overlaygb.rowSpace = 0;

		overlaygb.addRow(new Object[] { String.format("%s: %s", Intl.intl("Revision"), "2024.1.0702"), 0 });
		addEmptyRow(overlaygb);

		overlaygb.addRow(new Object[] { new guiLabel(guiUtil.loadMerlinIcon("evdator_logo_title_48.png")) });
		addEmptyRow(overlaygb);

		String company = Intl.intl("Developed by Thunderhead Engineering Consultants, Inc.");
		Component address = init(new guiURLLabel("http://www.vendor.example"));
		// The year is read each time the dialog is built and substituted into the translated
		// format string, so every translation must keep its %d.
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		String copyright = String.format(Intl.intl("Copyright (c) 2008-%d All Rights Reserved."), thisYear);
		String localizationCredit = Intl.intl("Localization Credit");
		String license = licenseMgr.getDescription();

		Runtime rt = Runtime.getRuntime();
		// Bytes are divided by 1024 twice with integer division, so 536870912 bytes show as 512 MB
		// and any fraction is dropped. The newlines become line breaks in lbl.
		String rtLbl = String.format(Intl.intl("Free Java Memory:  %d MB\nJava Memory Limit:  %d MB\nJava Max Memory:  %d MB"),
				rt.freeMemory() / 1024 / 1024, rt.totalMemory() / 1024 / 1024, rt.maxMemory() / 1024 / 1024);

		overlaygb.addFilledRow(company);
		overlaygb.addFilledRow(address);
		addEmptyRow(overlaygb);

		overlaygb.addFilledRow(copyright);
		// The credit row is added only when the translated text differs from the key, that is,
		// when the active language supplies its own credit.
		if (!localizationCredit.equals("Localization Credit")) {
			overlaygb.addFilledRow(localizationCredit);
		}
		overlaygb.addFilledRow(lbl(license));

		addEmptyRow(overlaygb);

		overlaygb.addFilledRow(lbl(rtLbl));
		addEmptyRow(overlaygb);

		overlaygb.addTitle(Intl.intl("GPU Information"));
		addEmptyRow(overlaygb);

		// GPUInfoPnl reads the OpenGL details through the supplier passed to this constructor.
		GPUInfoPnl gpuPnl = new GPUInfoPnl(getRenderInfo, true);
		overlaygb.addIdentRow(new Object[] { gpuPnl, 0, 1.0 });

		addEmptyRow(overlaygb);
		overlaygb.addRow(new Object[] { new guiLabel(melvotra.gui.guiUtil.loadTeciIcon("teci_logo.png")), 0 });

		addEmptyRow(overlaygb);

		overlaygb.finalizeRows();

		getDialogPane().add(overlay, BorderLayout.CENTER);
		JButton ok = getButton(guiDialog.OK);

		JButton legal = new JButton(Intl.intl("Disclaimer"));
		legal.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				showDisclaimer();
			}
		});

		JButton credits = new JButton(Intl.intl("Credits"));
		credits.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				showCredits();
			}
		});

		// Buttons appear in this order, and as the root pane's default button OK is triggered by
		// Enter.
		setButtons(new JComponent[] { legal, credits, ok });
		getRootPane().setDefaultButton(ok);
	}

	/**
	 * Builds a separate dialog owned by this one, lists each library on its own line indented by
	 * eight spaces under a translated heading, and shows it with doModal.
	 */
	private void showCredits() {
		guiDialog dlg = new guiDialog(this, Intl.intl("Credits"), guiDialog.OK);

		guiPanel canvas = newCanvas(true);
		GridBagHelper gb = new GridBagHelper(canvas, false);
		gb.rowSpace = 0;

		final String[] libs = { "FreeImage v3.18.0", "FreeType v2.2.1", "FTGL v2.15" };
		StringBuilder libStr = new StringBuilder(Intl.intl("Evdator uses the following open source libraries:\n"));
		for (String lib : libs) {
			libStr.append('\n');
			libStr.append("        ").append(lib);
		}

		gb.addFilledRow(lbl(libStr.toString()));
		addEmptyRow(gb);
		gb.finalizeRows();
		dlg.getDialogPane().add(canvas, BorderLayout.CENTER);

		dlg.doModal();
	}

	private void showDisclaimer() {
		String msg = "Northwind Software makes no warranty, expressed or implied, to \n"
				+ "users of Evdator, and accepts no responsibility for its use. Users of Evdator\n"
				+ "assume sole responsibility under Federal law for determining the appropriateness\n"
				+ "of its use in any particular application, for any conclusions drawn from the\n"
				+ "results of its use, and for any actions taken or not taken as a result of\n"
				+ "analyses performed using these tools.";
		// Only the title goes through Intl; the message text is fixed English.
		JOptionPane.showMessageDialog(AboutDlg.this, msg, Intl.intl("Disclaimer"), JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Adds a 12-pixel vertical strut as a spacer row.
	 */
	private static void addEmptyRow(GridBagHelper gb) {
		gb.addRow(new Object[] { Box.createVerticalStrut(12), 0 });
	}

	/**
	 * Prefixes the text with an HTML marker and turns each newline into an HTML line break, so
	 * text with newlines shows as several lines in one label.
	 */
	private static JComponent lbl(String msg) {
		msg = "<html>" + msg.replaceAll("[\n]", "<br>");
		return new guiLabel(msg);
	}

	/**
	 * Gives the component a white background with zero alpha, which is fully transparent.
	 */
	private static <T extends Component> T init(T comp) {
		comp.setBackground(new Color(1f, 1f, 1f, 0f));
		return comp;
	}

	/**
	 * White panel with a black line border; indentBorder adds 6 pixels of empty padding inside the
	 * line, which the credits dialog uses and the main canvas does not.
	 */
	private static guiPanel newCanvas(boolean indentBorder) {
		guiPanel overlay = new guiPanel();
		overlay.setBackground(Color.WHITE);
		Border border = BorderFactory.createLineBorder(Color.BLACK);
		if (indentBorder) {
			border = BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(6, 6, 6, 6));
		}

		overlay.setBorder(border);

		return overlay;
	}
}
