/*
 * Stand-in for the maker's PKI library (uz.yt.cams): turns the library's models into views for a page.
 */
package uz.yt.cams.pki.converter;

import java.security.cert.X509Certificate;
import java.text.DateFormat;

import uz.yt.cams.pki.view.CertificateView;

public class ModelViewConverter {

    private final DateFormat dateFormat;

    public ModelViewConverter(DateFormat dateFormat) {
        this.dateFormat = dateFormat;
    }

    public CertificateView get(X509Certificate certificate) {
        return new CertificateView(certificate.getSerialNumber().toString(16),
                certificate.getSubjectX500Principal().getName(),
                certificate.getIssuerX500Principal().getName(),
                dateFormat.format(certificate.getNotBefore()),
                dateFormat.format(certificate.getNotAfter()),
                certificate.getPublicKey().getAlgorithm(),
                certificate.getSigAlgName());
    }
}
