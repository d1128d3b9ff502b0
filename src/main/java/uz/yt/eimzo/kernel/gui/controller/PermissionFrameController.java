package uz.yt.eimzo.kernel.gui.controller;

import uz.yt.eimzo.kernel.gui.PermissionDialog;

public class PermissionFrameController {
    private Boolean allowed;

    public void getPermission(String domainName) {
        allowed = false;
        PermissionDialog dialog = new PermissionDialog(null, true);
        dialog.setDefaultCloseOperation(PermissionDialog.DISPOSE_ON_CLOSE);
        dialog.setAlwaysOnTop(true);
        dialog.lText.setText("Разрешить сайту " + domainName + " доступ к E-IMZO?");
        dialog.btnAllow.addActionListener(new AllowActionListener(this, dialog));
        dialog.btnDeny.addActionListener(new DenyActionListener(this, dialog));
        dialog.setLocationRelativeTo(null);
        dialog.setVisible(true);
        dialog.dispose();
    }

    public Boolean isAllowed() {
        return allowed;
    }

    // Lets the dialog button listeners store the user's decision.
    static Boolean setAllowed(PermissionFrameController controller, Boolean allowed) {
        return controller.allowed = allowed;
    }

}
