import java.awt.AWTEvent;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;

public class AboutBox extends Dialog implements ActionListener
{

	JButton  ok;


	public AboutBox (Frame parent)
	{
		// The frame passed in becomes the dialog's owner.
		super (parent);

		// Add ability to receive window events
		enableEvents (AWTEvent.WINDOW_EVENT_MASK);

		// Any failure while building the contents is printed and swallowed, so pack still runs and
		// the dialog may come up only partly filled.
		try
		{
			jbInit (parent);
		} catch  (Exception e)
		{
			e.printStackTrace ();
		}

		// Packing sizes the dialog to the preferred sizes of what jbInit added, and
		// setResizable(false) keeps that size.
		pack ();

	}

	//Component initialization
	private void jbInit (Frame parent) throws Exception
	{
	        // Every visible string is read from the static NTerm.resources bundle, which must
	        // already be loaded (NTerm.main does this) before the dialog is built.
	        setTitle(NTerm.resources.getString("aboutDlgStr"));
		setResizable (false);
		GridBagLayout         gb = new GridBagLayout ();
		GridBagConstraints    gc = new GridBagConstraints ();
		// The one constraints object is shared by every component: each gets 5 extra pixels of
		// height, 3-pixel top and bottom margins and 10-pixel side margins.
		gc.ipady = 5;
		gc.insets = new Insets (3, 10, 3, 10);
		setLayout (gb);

		// Aquire text items
		JLabel                productName = new JLabel(NTerm.resources.getString("productStr"));
                JLabel                version = new JLabel(NTerm.resources.getString("versionStr")+" 1.1");
		JLabel                copyright_text = new JLabel(NTerm.resources.getString("copyrightStr"));
	        JLabel                copyright_text2 = new JLabel(NTerm.resources.getString("copyright2Str"));
                ok                 = new JButton(NTerm.resources.getString("okStr"));

		// Get the logo and create a JLabel to display it
		JLabel                logo = new JLabel ();
		URL                   logoURL = NTerm.class.getResource ("logo.jpg");
		logo.setIcon (new ImageIcon (logoURL));
		// Add the different items
		gc.fill = GridBagConstraints.CENTER;
		gc.gridwidth = 1;
		gc.gridheight = 2;
		gc.weighty = 1.0;
		gc.weightx = 1.0;
		// GridBagLayout.setConstraints stores a copy, so later changes to gc do not affect
		// components that were already added.
		gb.setConstraints (logo, gc);
		add (logo);

		gc.fill = GridBagConstraints.CENTER;
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gc.weighty = 1.0;
		gc.weightx = 1.0;

		// product Name
		gc.gridheight = 1;
		// REMAINDER ends the row after each label, which stacks the following items one per row.
		gc.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints (productName, gc);
		add (productName);

		//Version#
		gb.setConstraints (version, gc);
		add (version);

		//Copyright
		gc.weightx = 0.0;
		gc.gridheight = 1;
		gb.setConstraints (copyright_text, gc);
		add (copyright_text);
		//Copyright2
		gb.setConstraints (copyright_text2, gc);
		add (copyright_text2);

		//okeybtn

		gb.setConstraints (ok, gc);
		add (ok);
		ok.addActionListener (this);
	}

	//Overridden so the dialog is closed when the window is closed
	protected void processWindowEvent (WindowEvent e)
	{
		// The dialog is disposed first, and the event is still passed to super so any registered
		// window listeners see it.
		if (e.getID () == WindowEvent.WINDOW_CLOSING)
		{
			cancel ();
		}
		super.processWindowEvent (e);
	}

	void cancel ()
	{
		dispose ();
	}


	public void actionPerformed (ActionEvent e)
	{
		// Only the OK button is registered, but the source is checked so that other sources are
		// ignored.
		if (e.getSource () == ok)
		{
			cancel ();
		}

	}
}
