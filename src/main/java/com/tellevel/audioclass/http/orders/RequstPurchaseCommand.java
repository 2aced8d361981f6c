/*
 * Issues one purchase request through the shared connection and returns the response's result to
 * msg's handler.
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
 * Posts parameter and returns the result to msg's handler.
 */
public class RequstPurchaseCommand implements HttpCommand {
    private static final String TAG = "RequstPurchaseCommand";

    @Override
    public void execute(JSONObject parameter, Message msg)
            throws ClientProtocolException, IOException {

        String url = Constant.getServiceUrl();

        ApacheHttpConnection connection = ApacheHttpConnection.getInstance();

        // The call completes before execute goes on, and ClientProtocolException and IOException
        // escape execute and skip the send.
        BaseResponse result = connection.doPost(parameter, url);

        if (result != null) {
            msg.obj = result.getResult();
        }
        // msg must have a target handler, since sendToTarget dispatches through it.
        msg.sendToTarget();
    }
}
