/*
 * Answers certificate status questions offline from one certificate revocation list, decoded once
 * with the given security provider. The constructor indexes every revoked entry into a map keyed
 * by hexadecimal serial number plus the list's issuer name, grouping entries for the same key into
 * a CertificateStatusHistory. Each check call then fills a StatusRequestInfo in place: the
 * validity flag, last and next update times and, for revoked certificates, a RevokedStatusInfo
 * with the reason. The map is filled only in the constructor and only read afterwards.
 */
package uz.yt.eimzo.kernel.provider;

import java.math.BigInteger;
import java.security.Provider;
import java.security.cert.CRLException;
import java.security.cert.CRLReason;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;

import uz.yt.cams.pki.dto.RevokedStatusInfo;
import uz.yt.eimzo.kernel.dto.StatusRequestInfo;
import uz.yt.eimzo.kernel.history.CertificateStatusHistory;
import uz.yt.eimzo.kernel.history.CertificateStatusItem;
import uz.yt.eimzo.kernel.history.StatusInfo;

public class CrlCertificateStatusProvder implements OfflineCertificateStatusProvider {

    private static final Logger LOG = Logger.getLogger(CrlCertificateStatusProvder.class.getName());
    /**
     * Decoded list; its thisUpdate and nextUpdate dates supply the status times in most branches
     * of check.
     */
    private final X509CRL crlv2;
    /**
     * Key is the serial in lowercase hex, a dash, then the issuer DN string; for example, serial
     * 255 from issuer "CN=CA" gives "ff-CN=CA", and lookups must build the same string from the
     * subject certificate.
     */
    private final Map<String, CertificateStatusHistory<X509CRLEntry>> map = new HashMap<>();

    public CrlCertificateStatusProvder(Provider provider, X509CRLHolder crlHolder) throws CRLException {
        JcaX509CRLConverter conv = new JcaX509CRLConverter().setProvider(provider);
        this.crlv2 = conv.getCRL(crlHolder);

        // A CRL without entries has no revoked certificate set
        if (crlv2.getRevokedCertificates() != null) {
            for (X509CRLEntry e : crlv2.getRevokedCertificates()) {
                // Every entry uses the list's own issuer name, so a certificate is found later
                // only when its issuer DN string matches that name exactly.
                String key = e.getSerialNumber().toString(16) + "-" + crlv2.getIssuerDN().toString();
                if (!map.containsKey(key)) {
                    map.put(key, new CertificateStatusHistory<>());
                }
                // Each item is stamped with the entry's revocation date so the history can be
                // searched by date.
                CertificateStatusItem<X509CRLEntry> item = new CertificateStatusItem<>(e.getRevocationDate(), e);

                map.get(key).add(item);
            }
        }
    }

    /**
     * Decides the status for the request's date in a fixed order: outside the certificate's own
     * validity period, absent from the list, no matching history item, period ended before the
     * date, removed from the list, and finally revoked; each branch returns after setting its
     * fields.
     */
    @Override
    public void check(StatusRequestInfo statusRequestInfo) {
        BigInteger serialNumber = statusRequestInfo.getSubjectCertificate().getSerialNumber();

        // Check validity period
        if (statusRequestInfo.getForDate().before(statusRequestInfo.getSubjectCertificate().getNotBefore())
                || statusRequestInfo.getForDate().after(statusRequestInfo.getSubjectCertificate().getNotAfter())) {
            // Out-of-period certificates are invalid whatever the list says; no revocation info is
            // attached, and the update times still come from the list.
            statusRequestInfo.setStatusValid(false);
            LOG.log(Level.WARNING, "INSPECTION DATE [{0}] IS BEYOND THE CERTIFICATE ({1}) PERIOD [{2} - {3}]", new Object[]{
                        statusRequestInfo.getForDate(),
                        serialNumber.toString(16),
                        statusRequestInfo.getSubjectCertificate().getNotBefore(),
                        statusRequestInfo.getSubjectCertificate().getNotAfter()});

            statusRequestInfo.setStatusUpdatedAt(crlv2.getThisUpdate());
            statusRequestInfo.setStatusNextUpdateAt(crlv2.getNextUpdate());
            return;
        }

        LOG.log(Level.INFO, "TRY CRL WITH DATE: {0}", new Object[]{crlv2.getThisUpdate()});
        String issuerName = statusRequestInfo.getSubjectCertificate().getIssuerDN().toString();

        // Built exactly as in the constructor so the keys match.
        String key = serialNumber.toString(16) + "-" + issuerName;
        // Not listed in the CRL
        if (!map.containsKey(key)) {
            // A certificate with no entry is considered good as of this list.
            statusRequestInfo.setStatusValid(true);
            statusRequestInfo.setStatusUpdatedAt(crlv2.getThisUpdate());
            statusRequestInfo.setStatusNextUpdateAt(crlv2.getNextUpdate());
            LOG.log(Level.INFO, "CERTIFICATE STATUS IS GOOD : {0}, updated: {1}, next update: {2}", new Object[]{
                        serialNumber.toString(16),
                        statusRequestInfo.getForDate(),
                        crlv2.getThisUpdate()});
            return;
        }

        // Listed, so search the history for the requested date
        CertificateStatusHistory<X509CRLEntry> history = map.get(key);
        StatusInfo<X509CRLEntry> statusInfo = history.getStatusInfoForDate(statusRequestInfo.getForDate());
        // A listed certificate with no history item for the requested date is also treated as
        // good, with the list's update times.
        if (statusInfo.getObject() == null) {
            statusRequestInfo.setStatusValid(true);
            statusRequestInfo.setStatusUpdatedAt(crlv2.getThisUpdate());
            statusRequestInfo.setStatusNextUpdateAt(crlv2.getNextUpdate());
            LOG.log(Level.INFO, "CERTIFICATE STATUS IS GOOD : {0}, updated: {1}, next update: {2}", new Object[]{
                        serialNumber.toString(16),
                        statusInfo.getForDate(),
                        crlv2.getThisUpdate()});

            return;
        }

        // Setup last update time
        statusRequestInfo.setStatusUpdatedAt(statusInfo.getFrom());

        // end time is null, so the period ends at crlv2.getThisUpdate()
        if (statusInfo.getTo() == null) {
            // An open-ended period is closed at the list's issue date, so a request dated after
            // this list's thisUpdate falls into the next branch.
            statusInfo.setTo(crlv2.getThisUpdate());
        }
        // Setup next update time
        statusRequestInfo.setStatusNextUpdateAt(statusInfo.getTo());

        // checkup validity period
        if (statusInfo.getForDate().after(statusInfo.getTo())) {
            // The date lies beyond the known period: the certificate is marked invalid with the
            // found item's reason, and the next update is pinned to the list's issue date.
            statusRequestInfo.setStatusValid(false);
            statusRequestInfo.setStatusNextUpdateAt(crlv2.getThisUpdate());
            RevokedStatusInfo rsi = new RevokedStatusInfo(statusRequestInfo.getStatusUpdatedAt());
            // X509CRLEntry.getRevocationReason returns null when the entry has no reason
            // extension, so UNSPECIFIED supplies the name in that case.
            rsi.setCrlReason(Objects.requireNonNullElse(statusInfo.getObject().getRevocationReason(), CRLReason.UNSPECIFIED).name());

            statusRequestInfo.setRevokedStatusInfo(rsi);

            LOG.log(Level.INFO, "CERTIFICATE STATUS IS UNKNOWN : {0}, updated: {1}, next update: {2}", new Object[]{
                        serialNumber.toString(16),
                        statusRequestInfo.getStatusUpdatedAt(),
                        statusRequestInfo.getStatusNextUpdateAt()});

            return;
        }

        // Removed from CRL means the certificate is valid again
        if (statusInfo.getObject().getRevocationReason() == CRLReason.REMOVE_FROM_CRL) {
            // A REMOVE_FROM_CRL item restores validity; the update times set just above are kept.
            statusRequestInfo.setStatusValid(true);
            LOG.log(Level.INFO, "CERTIFICATE STATUS IS GOOD : {0}, updated: {1}, next update: {2}", new Object[]{
                        serialNumber.toString(16),
                        statusRequestInfo.getStatusUpdatedAt(),
                        statusRequestInfo.getStatusNextUpdateAt()});
            return;
        }

        // Any other reason means revoked; the found item's start time, set as statusUpdatedAt
        // above, is passed to RevokedStatusInfo.
        statusRequestInfo.setStatusValid(false);
        RevokedStatusInfo rsi = new RevokedStatusInfo(statusRequestInfo.getStatusUpdatedAt());
        rsi.setCrlReason(Objects.requireNonNullElse(statusInfo.getObject().getRevocationReason(), CRLReason.UNSPECIFIED).name());

        statusRequestInfo.setRevokedStatusInfo(rsi);

        LOG.log(Level.WARNING, "CERTIFICATE {0} REVOKED AT {1} WITH REASON {2}, updated: {3}, next update: {4}", new Object[]{
                    serialNumber.toString(16),
                    statusRequestInfo.getStatusUpdatedAt(),
                    rsi.getCrlReason(),
                    statusRequestInfo.getStatusUpdatedAt(),
                    statusRequestInfo.getStatusNextUpdateAt()});
    }

    @Override
    public void check(List<StatusRequestInfo> statusRequestInfos) {
        // Checks each request in list order, filling every element in place; a null list throws
        // NullPointerException.
        for (StatusRequestInfo statusRequestInfo : statusRequestInfos) {
            check(statusRequestInfo);
        }
    }

    /**
     * Counts distinct serial-issuer keys, not entries, so several entries for one key count once.
     */
    public int size() {
        return map.size();
    }

}
