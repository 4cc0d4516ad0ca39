/*
 * Modal dialog for the three automatic-match settings of InterpMatch: number of points, maximum
 * retries and maximum match error. The constructor fills the text fields with the current values
 * and shows the dialog. Because the dialog is modal, setVisible does not return until
 * actionPerformed disposes it. OK parses each field and writes all three values straight into the
 * parent's fields, and Cancel closes the dialog without changing anything.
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

class AutomatchParamsDialog extends JDialog implements ActionListener
{
   JTextField nAutoPointsField;
   JTextField retriesField;
   JTextField maxErrorField;

   /**
    * These hold the values to write back. They start as the values passed in, so a field that
    * fails to parse keeps its old value.
    */
   int nAutoPoints;
   int retries;
   double maxError;

   InterpMatch parent;

   public void actionPerformed(ActionEvent e)
   {
      String action = e.getActionCommand();

      if (action.equals("OK"))
      {
         try
         {
            // A parse failure is only logged to stderr, and the old value stays.
            nAutoPoints = new Integer(nAutoPointsField.getText()).intValue();
         }
         catch (Exception ex)
         {
            System.err.println("Bad number of points: " + nAutoPointsField.getText());
         }

         try
         {
            retries = new Integer(retriesField.getText()).intValue();
         }
         catch (Exception ex)
         {
            System.err.println("Bad max retries: " + retriesField.getText());
         }

         try
         {
            maxError = new Double(maxErrorField.getText()).doubleValue();
         }
         catch (Exception ex)
         {
            System.err.println("Bad max match error: " + maxErrorField.getText());
         }

         // All three values are written even if some fields failed to parse; those keep their
         // previous values.
         parent.nAutoPoints = nAutoPoints;
         parent.retries = retries;
         parent.maxError = maxError;

         dispose();
         return;
      }

      if (action.equals("Cancel"))
      {
         dispose();
         return;
      }
   }

   AutomatchParamsDialog(InterpMatch parent, Frame owner, int nAutoPoints, int retries,
      double maxError)
   {
      // Passing true makes the dialog modal over its owner frame.
      super(owner, "Automatch parameters", true);
      this.setLocationRelativeTo(owner);
      this.parent = parent;
      this.nAutoPoints = nAutoPoints;
      this.retries = retries;
      this.maxError = maxError;

      getContentPane().setLayout(new BorderLayout());

      // Appending an empty string turns each number into the starting text of its field, five
      // columns wide.
      nAutoPointsField = new JTextField(this.nAutoPoints + "", 5);
      retriesField = new JTextField(this.retries + "", 5);
      maxErrorField = new JTextField(this.maxError + "", 5);

      // One grid row for each of the three parameters.
      JPanel paramPanel = new JPanel(new GridLayout(3, 0));

      JPanel nAutoPointsPanel = new JPanel(new BorderLayout());
      nAutoPointsPanel.add(new JLabel("Points: "), BorderLayout.WEST);
      nAutoPointsPanel.add(nAutoPointsField, BorderLayout.EAST);
      paramPanel.add(nAutoPointsPanel);

      JPanel retriesPanel = new JPanel(new BorderLayout());
      retriesPanel.add(new JLabel("Max retries: "), BorderLayout.WEST);
      retriesPanel.add(retriesField, BorderLayout.EAST);
      paramPanel.add(retriesPanel);

      JPanel maxErrorPanel = new JPanel(new BorderLayout());
      maxErrorPanel.add(new JLabel("Max match err: "), BorderLayout.WEST);
      maxErrorPanel.add(maxErrorField, BorderLayout.EAST);
      paramPanel.add(maxErrorPanel);

      JPanel controlPanel = new JPanel(new BorderLayout());

      JButton okButton = new JButton("OK");
      okButton.addActionListener(this);

      JButton cancelButton = new JButton("Cancel");
      cancelButton.addActionListener(this);

      controlPanel.add(okButton, BorderLayout.WEST);
      controlPanel.add(cancelButton, BorderLayout.EAST);

      getContentPane().add(paramPanel, BorderLayout.NORTH);
      getContentPane().add(controlPanel, BorderLayout.SOUTH);

      pack();
      // Blocks here until OK or Cancel disposes the dialog, so the constructor returns only after
      // the dialog has closed.
      setVisible(true);
   }
}
