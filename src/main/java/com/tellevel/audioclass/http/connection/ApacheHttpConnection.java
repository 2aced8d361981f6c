/*
 * Sends HTTP requests through Apache HttpClient and wraps each reply as a BaseResponse.
 * getInstance hands out one shared object. Each request method builds a request of its verb, adds
 * a JSON body, form body or query string, and passes it to execute. execute creates the client on
 * first use and hands the raw reply to ApacheResponse.create. Network errors are not caught here
 * and reach the caller as ClientProtocolException or IOException.
 */
package com.tellevel.audioclass.http.connection;

import com.tellevel.audioclass.utils.LogUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONObject;

public class ApacheHttpConnection implements HttpConnection {
    private static final String TAG = "ApacheHttpConnection";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String APPLICATION_JSON = "application/json";

    /**
     * Static, so once it is created, one client serves every request made through this class.
     */
    private static HttpClient client;

    /**
     * volatile lets the unlocked first check in getInstance see a fully built object.
     */
    private static volatile ApacheHttpConnection instance = null;

    private ApacheHttpConnection() {
    }

    public static ApacheHttpConnection getInstance() {
        if (instance == null) {
            // The lock is taken only while the instance is still null, and the second check stops
            // two threads from each creating one.
            synchronized (ApacheHttpConnection.class) {
                if (instance == null)
                    instance = new ApacheHttpConnection();
            }
        }

        return instance;
    }

    @Override
    public BaseResponse doPost(JSONObject json, String host) throws ClientProtocolException, IOException {
        HttpPost request = new HttpPost(host);
        StringEntity se;
        try {
            // The JSON text is sent as a UTF-8 body; if encoding fails, the error is only logged
            // and the POST goes out with no body.
            se = new StringEntity(json.toString(), HTTP.UTF_8);
            se.setContentType(APPLICATION_JSON);

            request.setHeader(CONTENT_TYPE, APPLICATION_JSON);
            request.setEntity(se);
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(TAG, "post json encoding Error!", e);
        }

        return execute(request);
    }

    @Override
    public BaseResponse doPost(Map<String, String> params, String host) throws ClientProtocolException, IOException {
        HttpPost request = new HttpPost(host);
        if (params != null) {
            // The map is sent as a form body, URL-encoded as UTF-8.
            request.setEntity(new UrlEncodedFormEntity(analyzeHttpGetParams(params), HTTP.UTF_8));
        }

        return execute(request);
    }

    @Override
    public BaseResponse doAuth(JSONObject json, String host) throws ClientProtocolException, IOException {
        HttpPost request = new HttpPost(host);
        StringEntity se;
        try {
            se = new StringEntity(json.toString(), HTTP.UTF_8);
            se.setContentType(APPLICATION_JSON);

            request.setHeader(CONTENT_TYPE, APPLICATION_JSON);
            request.setEntity(se);
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(TAG, "post json encoding Error!", e);
        }

        return execute(request);
    }

    @Override
    public BaseResponse doGet(Map<String, String> params, String host) throws ClientProtocolException, IOException {
        HttpGet request = new HttpGet(host);
        if (params != null) {
            // Parameters are form-encoded into the query: host X with a mapped to "1 2" becomes
            // X?a=1+2, and an empty map leaves a bare trailing "?".
            request.setURI(URI.create(host + "?" + URLEncodedUtils.format(analyzeHttpGetParams(params), HTTP.UTF_8)));
        }

        return execute(request);
    }

    @Override
    public BaseResponse doDelete(String url) throws ClientProtocolException, IOException {
        HttpDelete request = new HttpDelete(url);
        return execute(request);
    }

    @Override
    public BaseResponse doPut(Map<String, String> params, String url) throws ClientProtocolException, IOException {
        HttpPut request = new HttpPut(url);
        if (params != null) {
            // As with the form POST, the map becomes a UTF-8 form body; a null map sends the PUT
            // with no body.
            request.setEntity(new UrlEncodedFormEntity(analyzeHttpGetParams(params), HTTP.UTF_8));
        }
        return execute(request);
    }

    @Override
    public BaseResponse doDownload(String url, String path) {
        return null;
    }

    /**
     * Copies every entry as a name-value pair; an empty map gives an empty list.
     */
    private List<NameValuePair> analyzeHttpGetParams(Map<String, String> params) {
        List<NameValuePair> httpParams = new ArrayList<NameValuePair>();
        // Pairs follow the map's key iteration order, and a null value is passed on unchanged.
        Set<String> keys = params.keySet();
        for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
            String key = iterator.next();
            httpParams.add(new BasicNameValuePair(key, params.get(key)));
        }

        return httpParams;
    }

    private BaseResponse execute(HttpUriRequest uriRequest) throws ClientProtocolException, IOException {
        // Created lazily on the first request and then reused.
        if (client == null) {
            client = new DefaultHttpClient();
        }

        // Exceptions from the client propagate unchanged; the reply goes to ApacheResponse.create,
        // which records its status.
        return ApacheResponse.create(client.execute(uriRequest));
    }
}
