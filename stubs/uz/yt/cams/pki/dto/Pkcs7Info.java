/*
 * Stand-in for the maker's PKI library (uz.yt.cams): a verified PKCS#7/CMS document, its signers and,
 * when attached, its content.
 */
package uz.yt.cams.pki.dto;

import java.util.Iterator;
import java.util.List;

public class Pkcs7Info implements Iterable<Pkcs7SignerInfo> {

    private final List<Pkcs7SignerInfo> signers;
    private final byte[] document;

    public Pkcs7Info(List<Pkcs7SignerInfo> signers, byte[] document) {
        this.signers = signers;
        this.document = document;
    }

    public byte[] getDocument() {
        return document;
    }

    @Override
    public Iterator<Pkcs7SignerInfo> iterator() {
        return signers.iterator();
    }
}
