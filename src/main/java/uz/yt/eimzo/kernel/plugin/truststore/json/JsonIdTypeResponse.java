/*
 * Successful JSON response that carries a session id and its type as two plain strings, each with
 * a getter and a setter.
 */
package uz.yt.eimzo.kernel.plugin.truststore.json;

import uz.yt.eimzo.kernel.spi.plugin.json.JsonSuccessfulResponse;

public class JsonIdTypeResponse extends JsonSuccessfulResponse {
	private String tsId;
	private String type;

	public JsonIdTypeResponse(String tsId, String type) {
		this.tsId = tsId;
		this.type = type;
	}

	public String getTsId() {
		return tsId;
	}

	public void setTsId(String tsId) {
		this.tsId = tsId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
