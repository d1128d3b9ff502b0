/*
 * Contract for checking certificate status offline, for one request or a batch of requests.
 */
package uz.yt.eimzo.kernel.provider;

import java.util.List;

import uz.yt.eimzo.kernel.dto.StatusRequestInfo;

public interface OfflineCertificateStatusProvider {
    void check(StatusRequestInfo statusRequestInfo);
    void check(List<StatusRequestInfo> statusRequestInfos);
}
