/*
 * Extends JsonSuccessfulResponse with a TimeStampBasicInfoView held in timestamp_info and offers
 * two constructors.
 */
package uz.yt.eimzo.kernel.plugin.tsaclient.json;

import uz.yt.cams.pki.view.TimeStampBasicInfoView;
import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonTimeStampTokenInfoResponse extends JsonSuccessfulResponse {

    private TimeStampBasicInfoView timestamp_info;

    /**
     * This no-argument constructor leaves timestamp_info null.
     */
    public JsonTimeStampTokenInfoResponse() {
    }

    public JsonTimeStampTokenInfoResponse(TimeStampBasicInfoView timestamp_info) {
        this.timestamp_info = timestamp_info;
    }
}
