/*
 * Requests course categories by posting the given JSON and reporting the response's result back
 * through msg.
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
public class GetCourseCategory implements HttpCommand{

    @Override
    public void execute(JSONObject parameter, Message msg)
            throws ClientProtocolException, IOException {

        // The URL is read from Constant on every call rather than kept in a field.
        String url = Constant.getServiceUrl();

        ApacheHttpConnection connection = ApacheHttpConnection.getInstance();

        // execute waits for doPost to return, and any ClientProtocolException or IOException skips
        // the send below and reaches the caller instead.
        BaseResponse result = connection.doPost(parameter, url);

        if (result != null) {
            msg.obj = result.getResult();
        }
        msg.sendToTarget();
    }
}
