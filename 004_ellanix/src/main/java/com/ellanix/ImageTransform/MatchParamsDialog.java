/*
 * A modal dialog for editing two integer settings of an InterpMatch: the match area and the search
 * size. The constructor stores the starting values, fills two text fields with them, places the
 * fields above an OK/Cancel row and shows the dialog. Because the dialog is modal, setVisible
 * blocks until the dialog is disposed. OK parses both fields and hands the results to the owner
 * through its setters, while Cancel closes the dialog without touching the owner.
 */
package com.ellanix.ImageTransform;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class MatchParamsDialog extends JDialog implements ActionListener {
    
	JTextField matchSizeField;
	JTextField searchSizeField;
	
	int matchSize;
	int searchSize;
	InterpMatch parent;

	/**
	 * Both buttons share this listener and are told apart by their action command, which defaults
	 * to the button text.
	 */
	public void actionPerformed(ActionEvent ev) {
		String command = ev.getActionCommand();

        if (command.equals("OK") ) {
        	// If the text is not a valid integer, the Integer constructor throws, the message is
        	// printed and matchSize keeps its old value, so typing "abc" over a starting 5 still
        	// sends 5.
        	try {
        		matchSize = (new Integer(matchSizeField.getText()));
        	} catch (Exception ex) { System.err.println("Bad match size: " + matchSizeField.getText()); }
        	
        	try {
        		searchSize = (new Integer(searchSizeField.getText()));
        	} catch (Exception ex) { System.err.println("Bad search size: " + searchSizeField.getText()); }
        	
        	// Both values are passed on even when one failed to parse or was left unchanged.
        	parent.setMatchSize(matchSize);
        	parent.setSearchSize(searchSize);
        	
        	dispose();
        }
		
        else if (command.equals("Cancel")) { 
		    dispose();
		}
	}

	MatchParamsDialog(InterpMatch parent, Frame frame, int matchSize, int searchSize) {
	    super(frame, "Match parameters", true);
	    setLocationRelativeTo(frame);
	    
	    this.parent=parent;
	    this.matchSize=matchSize;
	    this.searchSize=searchSize;
	    
	    getContentPane().setLayout(new BorderLayout());

	    matchSizeField = new JTextField(""+this.matchSize, 5);
	    searchSizeField = new JTextField(""+this.searchSize, 5);
	    
	    JPanel paramsPanel = new JPanel(new GridLayout(2,0));
	    JPanel matchSizePanel = new JPanel(new BorderLayout());
	    matchSizePanel.add(new JLabel("Match area: "), BorderLayout.WEST);
	    matchSizePanel.add(matchSizeField, BorderLayout.EAST);
	    paramsPanel.add(matchSizePanel);
	    
	    JPanel searchSizePanel = new JPanel(new BorderLayout());
	    searchSizePanel.add(new JLabel("Search size: "), BorderLayout.WEST);
	    searchSizePanel.add(searchSizeField, BorderLayout.EAST);
	    paramsPanel.add(searchSizePanel);
	    
	    JPanel buttonsPanel = new JPanel(new BorderLayout());
	    JButton okButton = new JButton("OK");
	    okButton.addActionListener(this); 
	    JButton cancelButton = new JButton("Cancel");
	    cancelButton.addActionListener(this);
	    buttonsPanel.add(okButton, BorderLayout.WEST);
	    buttonsPanel.add(cancelButton, BorderLayout.EAST);
	    
	    getContentPane().add(paramsPanel, BorderLayout.NORTH);
	    getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

	    pack();
	    // Since the dialog is modal, this call returns only after OK or Cancel disposes the
	    // dialog.
	    setVisible(true);
	}

}
