/*
 * Logs parameter and posts it to the service URL, dropping whatever doPost returns. Unlike the
 * other commands here, it never reads or sends msg, so no handler learns the outcome, and any
 * exception reaches the caller as a plain Exception.
 */
package com.tellevel.audioclass.http.orders;

import android.os.Message;

import com.tellevel.audioclass.common.Constant;
import com.tellevel.audioclass.http.connection.ApacheHttpConnection;
import com.tellevel.audioclass.http.connection.HttpCommand;
import com.tellevel.audioclass.utils.LogUtil;

import org.json.JSONObject;

public class Statistics implements HttpCommand{
    private static final String TAG = "Statistics";

    @Override
    public void execute(JSONObject parameter, Message msg)
            throws Exception {
        // parameter.toString() runs first, so a null parameter throws before any request is
        // made.
        LogUtil.d(TAG, "Send Statistics : " + parameter.toString());

        String url = Constant.getServiceUrl();

        ApacheHttpConnection connection = ApacheHttpConnection.getInstance();

        connection.doPost(parameter, url);

    }
    
}
