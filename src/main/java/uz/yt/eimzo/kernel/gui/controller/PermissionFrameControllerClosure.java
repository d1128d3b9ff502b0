package uz.yt.eimzo.kernel.gui.controller;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import uz.yt.eimzo.kernel.gui.PermissionDialog;

class PermissionFrameControllerClosure implements ActionListener {
	
	final PermissionDialog dialog;
	final PermissionFrameController outer;
	
	PermissionFrameControllerClosure(PermissionFrameController outer, PermissionDialog dialog) {
		this.outer = outer;
		this.dialog = dialog;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		PermissionFrameController.access$002(outer, true);
		dialog.setVisible(false);
	}
	
}
