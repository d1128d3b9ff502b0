package uz.yt.eimzo.kernel.gui.controller;

public class PermissionFrameController {
    private Boolean allowed;

    public void getPermission(String domainName) {
        allowed = true;
    }

    public Boolean isAllowed() {
        return allowed;
    }

    // Lets the dialog button listeners store the user's decision.
    static Boolean access$002(PermissionFrameController controller, Boolean allowed) {
        return controller.allowed = allowed;
    }

}
