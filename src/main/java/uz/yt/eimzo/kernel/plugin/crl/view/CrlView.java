package uz.yt.eimzo.kernel.plugin.crl.view;

/**
 * CRL details answered by crl.get_crl_info.
 */
public class CrlView {

    private String issuerDN;
    private String thisUpdate;
    private String nextUpdate;
    private String sigAlgName;
    private String sigAlgOID;
    private String signature;
    private int size;

    public void setIssuerDN(String issuerDN) {
        this.issuerDN = issuerDN;
    }

    public void setThisUpdate(String thisUpdate) {
        this.thisUpdate = thisUpdate;
    }

    public void setNextUpdate(String nextUpdate) {
        this.nextUpdate = nextUpdate;
    }

    public void setSigAlgName(String sigAlgName) {
        this.sigAlgName = sigAlgName;
    }

    public void setSigAlgOID(String sigAlgOID) {
        this.sigAlgOID = sigAlgOID;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
