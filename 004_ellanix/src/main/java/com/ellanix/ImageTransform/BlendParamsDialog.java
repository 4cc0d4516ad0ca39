/*
 * Modal dialog for the blend factor and DC-blend flag of InterpMatch. On OK it sends both values
 * to the parent through its setters, and on Cancel it closes without calling them.
 */
package com.ellanix.ImageTransform;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class BlendParamsDialog extends JDialog implements ActionListener
{
   JTextField blendFactorField;
   JCheckBox blendDCBox;

   /**
    * Starts as the value passed in, so a blend factor that fails to parse keeps its old value.
    */
   float blendFactor;
   boolean blendDC;

   InterpMatch parent;

   public void actionPerformed(ActionEvent e)
   {
      String action = e.getActionCommand();

      if (action.equals("OK"))
      {
         try
         {
            // For example, "0.25" gives 0.25, while "abc" is logged to stderr and the previous
            // factor is kept.
            blendFactor = new Float(blendFactorField.getText()).floatValue();
         }
         catch (Exception ex)
         {
            System.err.println("Bad blend factor: " + blendFactorField.getText());
         }

         // Both setters are called even when parsing failed, in which case the old factor is sent
         // again.
         parent.setBlendFactor(blendFactor);
         // The flag is read straight from the checkbox; the blendDC field is used only to set the
         // box's first state.
         parent.setBlendDC(blendDCBox.isSelected());

         dispose();
         return;
      }

      if (action.equals("Cancel"))
      {
         dispose();
         return;
      }
   }

   BlendParamsDialog(InterpMatch parent, Frame owner, float blendFactor, boolean blendDC)
   {
      super(owner, "Blend parameters", true);
      this.setLocationRelativeTo(owner);
      this.parent = parent;
      this.blendFactor = blendFactor;
      this.blendDC = blendDC;

      getContentPane().setLayout(new BorderLayout());

      blendFactorField = new JTextField(this.blendFactor + "", 6);
      blendDCBox = new JCheckBox();
      blendDCBox.setSelected(this.blendDC);


      // Two grid rows: the factor field and the DC checkbox.
      JPanel paramPanel = new JPanel(new GridLayout(2, 0));

      JPanel blendFactorPanel = new JPanel(new BorderLayout());
      blendFactorPanel.add(new JLabel("blend Factor: "), BorderLayout.WEST);
      blendFactorPanel.add(blendFactorField, BorderLayout.EAST);
      paramPanel.add(blendFactorPanel);

      JPanel blendDCPanel = new JPanel(new BorderLayout());
      blendDCPanel.add(new JLabel("Blend DC: "), BorderLayout.WEST);
      blendDCPanel.add(blendDCBox, BorderLayout.EAST);
      paramPanel.add(blendDCPanel);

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
      // Being modal, this blocks until OK or Cancel disposes the dialog.
      setVisible(true);
   }
}
