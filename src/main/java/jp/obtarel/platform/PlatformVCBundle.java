package jp.obtarel.platform;

import org.json.JSONObject;

/**
 * The class representing a virtual currency bundle, kept as the platform's JSON.
 */
public class PlatformVCBundle
{
    private JSONObject json;

    public PlatformVCBundle(JSONObject json) {
        this.json = json;
    }

    public String toJSONString() {
        return this.json.toString();
    }
}
