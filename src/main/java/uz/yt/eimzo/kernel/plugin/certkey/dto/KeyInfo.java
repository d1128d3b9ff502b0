/*
 * Carries one key file's location on disk together with details of its certificate: serial number,
 * subject, issuer, validity period and public key algorithm. Every field is final, is set once by
 * the constructor and is read back through plain getters.
 */
package uz.yt.eimzo.kernel.plugin.certkey.dto;

import java.util.Date;

public class KeyInfo {
    // disk like "C:\\\\"
    private final String disk;
    // full path to the key file
    private final String path;
    // key file name
    private final String name;
    /**
     * The serial number is held as text, not as a number.
     */
    private final String serialNumber;
    private final String subjectName;
    /**
     * The constructor stores the given Date objects and the getters return those same instances,
     * so changing a returned Date also changes this object's validity period.
     */
    private final Date validFrom;
    private final Date validTo;
    private final String issuerName;
    private final String publicKeyAlgName;

    public KeyInfo(String disk, String path, String name,
                   String serialNumber, String subjectName,
                   Date validFrom, Date validTo,
                   String issuerName, String publicKeyAlgName) {
        this.disk = disk;
        this.path = path;
        this.name = name;
        this.serialNumber = serialNumber;
        this.subjectName = subjectName;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.issuerName = issuerName;
        this.publicKeyAlgName = publicKeyAlgName;
    }

    public String getDisk() {
        return disk;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public Date getValidTo() {
        return validTo;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public String getPublicKeyAlgName() {
        return publicKeyAlgName;
    }
}
