package com.tellevel.audioclass.http.connection;

import com.tellevel.audioclass.utils.LogUtil;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ApacheResponse extends BaseResponse {
    private static final String TAG = "ApacheResponse";

    @Override
    public JSONObject getJson() {
        JSONObject reslut = null;
        try {
            // a reply that was not 200 has no result, and so no JSON
            if (getResult() != null)
                reslut = new JSONObject(getResult());
        } catch (JSONException e) {
            LogUtil.e(TAG, "", e);
        }

        return reslut;
    }

    /**
     * The body is read only for status 200. For any other code only the state code is set. A
     * failed read throws, so HttpEngine sends the command again.
     */
    public static BaseResponse create(HttpResponse response) throws IOException {
        BaseResponse result = new ApacheResponse();
        result.setStateCode(response.getStatusLine().getStatusCode());
        if (isResponseOK(response)) {
            String resultString = null;
            try {
                resultString = EntityUtils.toString(response.getEntity());
            } catch (ParseException e) {
                LogUtil.e(TAG, "", e);
            }

            result.setResult(resultString);
        }

        LogUtil.d(TAG, "get response is :[" + result.getStateCode() + "]" + result.getResult());
        return result;
    }

    private static boolean isResponseOK(HttpResponse response) {
        // Only exactly 200 counts; other 2xx codes are treated like errors and their body is not
        // read.
        return (response != null && 200 == response.getStatusLine().getStatusCode()) ? true : false;
    }

}
