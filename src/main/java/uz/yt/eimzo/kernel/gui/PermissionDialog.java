package uz.yt.eimzo.kernel.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Dialog asking the user whether a web site may use the kernel, driven by PermissionFrameController.
 */
public class PermissionDialog extends JDialog {

    public final JLabel lText = new JLabel();
    public final JButton btnAllow = new JButton("Разрешить");
    public final JButton btnDeny = new JButton("Запретить");

    public PermissionDialog(Frame parent, boolean modal) {
        super(parent, modal);
        lText.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnAllow);
        buttons.add(btnDeny);

        getContentPane().add(lText, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setTitle("E-IMZO");
        setSize(440, 160);
    }
}
