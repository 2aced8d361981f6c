/*
 * One server request step; HttpEngine retries it later whenever execute throws.
 */
package com.tellevel.audioclass.http.connection;

import android.os.Message;

import org.json.JSONObject;

public interface HttpCommand {
    public void execute(JSONObject obj, Message msg) throws Exception;
}
