package uz.yt.eimzo.kernel.gui.controller;

public interface Notifier {
    public void send(String title, String text, NotifyType type);
}
