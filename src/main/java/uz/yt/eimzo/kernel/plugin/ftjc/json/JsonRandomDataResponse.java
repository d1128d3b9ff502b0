/*
 * Success response type holding one string, randomData64, with a getter and setter; the
 * no-argument constructor leaves it null until the setter is called.
 */
package uz.yt.eimzo.kernel.plugin.ftjc.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonRandomDataResponse extends JsonSuccessfulResponse {
    private String randomData64;

    public JsonRandomDataResponse() {
    }

    public JsonRandomDataResponse(String randomData64) {
        this.randomData64 = randomData64;
    }

    public String getRandomData64() {
        return randomData64;
    }

    public void setRandomData64(String randomData64) {
        this.randomData64 = randomData64;
    }
}
