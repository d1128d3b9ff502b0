package uz.yt.eimzo.kernel.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Dialog asking the password of a key, driven by PasswordFrameController.
 */
public class PasswordDialog extends JDialog {

    public final JLabel lTitle = new JLabel();
    public final JLabel lText = new JLabel();
    public final JPasswordField fPassword = new JPasswordField(24);
    public final JCheckBox cbRemember = new JCheckBox("Запомнить пароль на 6 часов");
    public final JButton btnOk = new JButton("OK");
    public final JButton btnCancel = new JButton("Отмена");

    public PasswordDialog(Frame parent, boolean modal) {
        super(parent, modal);
        JPanel fields = new JPanel(new GridLayout(0, 1, 4, 4));
        fields.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        fields.add(lTitle);
        fields.add(lText);
        fields.add(fPassword);
        fields.add(cbRemember);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnOk);
        buttons.add(btnCancel);

        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        setSize(440, 240);
    }
}
