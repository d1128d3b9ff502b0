package uz.yt.eimzo.kernel.spi.plugin.json;

public class JsonResponse {

    protected boolean success;
}
