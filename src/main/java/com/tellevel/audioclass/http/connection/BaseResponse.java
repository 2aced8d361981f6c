package com.tellevel.audioclass.http.connection;

import org.json.JSONObject;

/**
 * The HTTP status of a reply and its body, which is null unless the status was 200.
 */
public abstract class BaseResponse {
    private int stateCode;
    private String result;

    public abstract JSONObject getJson();

    public int getStateCode() {
        return stateCode;
    }

    public void setStateCode(int stateCode) {
        this.stateCode = stateCode;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
