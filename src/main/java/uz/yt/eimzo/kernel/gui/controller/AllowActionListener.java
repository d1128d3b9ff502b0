package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import uz.yt.eimzo.kernel.gui.PermissionDialog;

class AllowActionListener implements ActionListener {
	
	final PermissionDialog dialog;
	final PermissionFrameController controller;
	
	AllowActionListener(PermissionFrameController controller, PermissionDialog dialog) {
		this.controller = controller;
		this.dialog = dialog;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		PermissionFrameController.setAllowed(controller, true);
		dialog.setVisible(false);
	}
	
}
