/*
 * Runs one request: the JSON in parameter is posted to the service URL, and msg carries the
 * response's result back to its handler.
 */
package com.tellevel.audioclass.http.orders;

import android.os.Message;

import com.tellevel.audioclass.common.Constant;
import com.tellevel.audioclass.http.connection.ApacheHttpConnection;
import com.tellevel.audioclass.http.connection.BaseResponse;
import com.tellevel.audioclass.http.connection.HttpCommand;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

/**
 * Posts parameter and returns the result through msg to its handler.
 */
public class RequestChangeUserPsd implements HttpCommand {
    private static final String TAG = "RequestChangeUserPsd";

    @Override
    public void execute(JSONObject parameter, Message msg)
            throws ClientProtocolException, IOException {

        String url = Constant.getServiceUrl();

        ApacheHttpConnection connection = ApacheHttpConnection.getInstance();

        // If doPost throws, obj is not set and msg is not sent, so the exception is the only sign
        // of failure, and it goes to the caller.
        BaseResponse result = connection.doPost(parameter, url);

        if (result != null) {
            msg.obj = result.getResult();
        }
        msg.sendToTarget();
    }

}
