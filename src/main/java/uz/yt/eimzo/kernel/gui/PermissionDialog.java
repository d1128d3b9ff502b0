package uz.yt.eimzo.kernel.gui;

import javax.swing.JDialog;

/**
 * Dialog asking the user whether a web site may use the kernel.
 */
public class PermissionDialog extends JDialog {
}
