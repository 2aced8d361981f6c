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
 * Posts paramObject and returns the result through msg to its handler.
 */
public class GetCourseCategory implements HttpCommand{

    @Override
    public void execute(JSONObject paramObject, Message msg)
            throws ClientProtocolException, IOException {

        String url = Constant.getServiceUrl();

        ApacheHttpConnection connection = ApacheHttpConnection.getInstance();

        BaseResponse reslut = connection.doPost(paramObject, url);

        // If doPost returns null, msg.obj keeps the caller's value.
        if (reslut != null) {
            msg.obj = reslut.getResult();
        }
        // Always sent once doPost returns. An exception from doPost skips it.
        msg.sendToTarget();
    }
}
