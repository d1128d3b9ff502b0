package uz.yt.eimzo.kernel.spi.plugin.json;

public class JsonFailResponse extends JsonResponse {

    private final String reason;

    public JsonFailResponse(String reason) {
        this.success = false;
        this.reason = reason;
    }
}
