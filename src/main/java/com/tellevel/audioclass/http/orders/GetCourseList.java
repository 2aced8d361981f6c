/*
 * Requests a course list: execute posts parameter, stores the response's result in msg.obj when a
 * response comes back, and sends msg to its handler.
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
 * Posts parameter to the shared service URL and hands the result to msg's handler.
 */
public class GetCourseList implements HttpCommand{

    @Override
    public void execute(JSONObject parameter, Message msg)
            throws ClientProtocolException, IOException {

        String url = Constant.getServiceUrl();

        ApacheHttpConnection connection = ApacheHttpConnection.getInstance();

        BaseResponse result = connection.doPost(parameter, url);
        // Only obj is changed here, and msg.what, the arg fields and the target stay as the caller
        // set them.
        if (result != null) {
            msg.obj = result.getResult();
        }

        msg.sendToTarget();
    }

}
