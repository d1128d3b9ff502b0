/*
 * Mutable holder for one token card's details: ATR, UID, applet identifiers, status, owner name
 * and free-form info.
 */
package uz.yt.eimzo.kernel.plugin.ftjc.dto;

import java.util.List;

import uz.yt.token.dto.StatusInfo;

public class TokenInfo {

    private String cardAtr;
    private List<String> appletAIDs;
    private String cardUID;
    private StatusInfo statusInfo;
    private String ownerName;
    private String info;

    public TokenInfo() {
    }

    /**
     * Sets only the ATR and UID; the applet list, status, owner name and info stay null until
     * their setters are called.
     */
    public TokenInfo(String cardAtr, String cardUID) {
        this.cardAtr = cardAtr;
        this.cardUID = cardUID;
    }

    public String getCardAtr() {
        return cardAtr;
    }

    public void setCardAtr(String cardAtr) {
        this.cardAtr = cardAtr;
    }

    public List<String> getAppletAIDs() {
        return appletAIDs;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show through getAppletAIDs.
     */
    public void setAppletAIDs(List<String> appletAIDs) {
        this.appletAIDs = appletAIDs;
    }

    public String getCardUID() {
        return cardUID;
    }

    public void setCardUID(String cardUID) {
        this.cardUID = cardUID;
    }

    public StatusInfo getStatusInfo() {
        return statusInfo;
    }

    public void setStatusInfo(StatusInfo statusInfo) {
        this.statusInfo = statusInfo;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
