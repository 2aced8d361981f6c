/*
 * Asks the service for a password by email, posting the caller's JSON and passing the response's
 * result back on msg.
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
 * Posts parameter and returns the result to the handler that owns msg.
 */
public class GetPwdByEmail implements HttpCommand{

    @Override
    public void execute(JSONObject parameter, Message msg)
            throws ClientProtocolException, IOException {

        String url = Constant.getServiceUrl();

        ApacheHttpConnection connection = ApacheHttpConnection.getInstance();

        // Exceptions from doPost propagate out of execute and msg is then never sent, so failures
        // reach the caller, not the handler.
        BaseResponse result = connection.doPost(parameter, url);

        if (result != null) {
            msg.obj = result.getResult();
        }
        msg.sendToTarget();
    }
}
