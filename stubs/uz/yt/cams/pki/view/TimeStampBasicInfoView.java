/*
 * Stand-in for the maker's PKI library (uz.yt.cams): the details of an RFC 3161 time-stamp token.
 */
package uz.yt.cams.pki.view;

public class TimeStampBasicInfoView {

    private final String time;
    private final String serialNumber;
    private final String policy;
    private final String messageImprintAlgorithm;
    private final String messageImprint;
    private final String tsa;

    public TimeStampBasicInfoView(String time, String serialNumber, String policy, String messageImprintAlgorithm,
            String messageImprint, String tsa) {
        this.time = time;
        this.serialNumber = serialNumber;
        this.policy = policy;
        this.messageImprintAlgorithm = messageImprintAlgorithm;
        this.messageImprint = messageImprint;
        this.tsa = tsa;
    }
}
