package uz.yt.eimzo.kernel.spi.plugin.json;

public class JsonSuccessfulResponse extends JsonResponse {

    public JsonSuccessfulResponse() {
        this.success = true;
    }
}
