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
 * Posts parameter and returns the result to msg's handler.
 */
public class GetAdvertisementInfo implements HttpCommand {
    private static final String TAG = "GetAdvertisementInfo";

    @Override
    public void execute(JSONObject parameter, Message msg)
            throws ClientProtocolException, IOException {

        String url = Constant.getServiceUrl();

        ApacheHttpConnection connection = ApacheHttpConnection.getInstance();

        BaseResponse result = connection.doPost(parameter, url);

        // Without braces, only the assignment is guarded. The sendToTarget call below runs whether
        // or not result is null.
        if (result != null)
            msg.obj = result.getResult();

        // Not reached if doPost throws, so the handler gets no message then.
        msg.sendToTarget();
    }

}
