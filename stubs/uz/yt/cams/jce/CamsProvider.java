/*
 * Stand-in for the maker's crypto provider (OZDST 1106:2009 hash, OZDST 1092:2009 signature, YTKS key store),
 * which can't be had. It is BouncyCastle (whose provider class is final, so its algorithms are copied)
 * answering those names with served algorithms: the hash is SHA-256, the signature SHA256withECDSA over
 * EC keys, YTKS a BKS key store.
 */
package uz.yt.cams.jce;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CamsProvider extends Provider {

    public CamsProvider() {
        super("CAMS", "1.0", "Stand-in for the OZDST 1106/1092 provider on BouncyCastle");
        putAll(new BouncyCastleProvider());
        put("Alg.Alias.MessageDigest.OZDST-1106-2009-2-A", "SHA-256");
        put("Alg.Alias.Signature.OZDST-1106-2009-2-AwithOZDST-1092-2009-2", "SHA256WITHECDSA");
        put("Alg.Alias.KeyStore.YTKS", "BKS");
    }
}
