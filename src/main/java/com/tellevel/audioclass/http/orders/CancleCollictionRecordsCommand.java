/*
 * Runs one cancel request for collection records by posting the caller's JSON and delivering the
 * outcome to the handler bound to msg.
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
 * Every command here posts to the same URL, so parameter alone carries what is asked.
 */
public class CancleCollictionRecordsCommand implements HttpCommand {
    private static final String TAG = "CancleCollictionRecordsCommand";

    @Override
    public void execute(JSONObject parameter, Message msg)
            throws ClientProtocolException, IOException {

        String url = Constant.getServiceUrl();

        ApacheHttpConnection connection = ApacheHttpConnection.getInstance();

        BaseResponse result = connection.doPost(parameter, url);

        // A null response leaves msg.obj as the caller set it, yet the message is still sent
        // below, so the handler must cope with that obj.
        if (result != null) {
            msg.obj = result.getResult();
        }

        msg.sendToTarget();
    }

}
