/*
 * Declares the transport calls, one per HTTP verb plus JSON and form variants of POST, each
 * returning a BaseResponse. ApacheHttpConnection implements them over Apache HttpClient. Network
 * failures surface as ClientProtocolException or IOException; doDownload declares no checked
 * exception.
 */
package com.tellevel.audioclass.http.connection;

import java.io.IOException;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONObject;

public interface HttpConnection {

    public BaseResponse doPost(JSONObject json, String host) throws ClientProtocolException, IOException;
    public BaseResponse doPost(Map<String, String> params, String host) throws ClientProtocolException, IOException;
    public BaseResponse doAuth(JSONObject json, String host) throws ClientProtocolException, IOException;
    public BaseResponse doGet(Map<String, String> params, String host) throws ClientProtocolException, IOException;
    public BaseResponse doDelete(String host) throws ClientProtocolException, IOException;
    public BaseResponse doPut(Map<String, String> params, String host) throws ClientProtocolException, IOException;
    public BaseResponse doDownload(String host, String path);
}
