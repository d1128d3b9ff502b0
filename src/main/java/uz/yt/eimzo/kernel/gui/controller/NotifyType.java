package uz.yt.eimzo.kernel.gui.controller;

public enum NotifyType {
    ERROR, WARNING, INFO, NONE
}
