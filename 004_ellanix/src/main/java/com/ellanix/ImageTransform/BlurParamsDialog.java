/*
 * Modal dialog for the blur size of an AlphaMaskImageFrame. On OK it parses the field and calls
 * the frame's setBlurSize, which rebuilds the blur kernel; on Cancel it closes without changing
 * the size.
 */
package com.ellanix.ImageTransform;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class BlurParamsDialog extends JDialog implements ActionListener
{
   JTextField blurSizeField;

   int blurSize;

   AlphaMaskImageFrame parent;

   public void actionPerformed(ActionEvent e)
   {
      String action = e.getActionCommand();

      if (action.equals("OK"))
      {
         try
         {
            // If the text fails to parse, blurSize keeps its starting value and setBlurSize still
            // runs, rebuilding a kernel of the same size.
            blurSize = new Integer(blurSizeField.getText()).intValue();
         }
         catch (Exception ex)
         {
            System.err.println("Bad blur size: " + blurSizeField.getText());
         }

         parent.setBlurSize(blurSize);

         dispose();
         return;
      }

      if (action.equals("Cancel"))
      {
         dispose();
         return;
      }
   }

   BlurParamsDialog(AlphaMaskImageFrame parent, int blurSize)
   {
      // The mask frame is the owner, so the dialog stays modal over it.
      super(parent, "Blur parameters", true);
      this.setLocationRelativeTo(parent);
      this.parent = parent;
      this.blurSize = blurSize;

      getContentPane().setLayout(new BorderLayout());

      // Shows the current size as starting text, five columns wide.
      blurSizeField = new JTextField(this.blurSize + "", 5);

      JPanel paramPanel = new JPanel(new GridLayout(1, 0));

      JPanel blurSizePanel = new JPanel(new BorderLayout());
      blurSizePanel.add(new JLabel("Blur size: "), BorderLayout.WEST);
      blurSizePanel.add(blurSizeField, BorderLayout.EAST);
      paramPanel.add(blurSizePanel);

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
      // Blocks until OK or Cancel disposes the dialog, so the frame's actionPerformed resumes only
      // after the new size has been set or discarded.
      setVisible(true);
   }
}
