/*
 * Requests advertisement data from the server and turns the reply into a reordered list of AdInfo.
 * sendLoadMessage queues a command-13 request on HttpEngine with the caller's Message.
 * messageParse, also reached through messageOperation, reads the reply JSON from a Message and
 * builds one AdInfo per publicize entry, including its locally stored image path. It then passes
 * the list to resetDataPosition, which puts elements at odd indices first in descending order,
 * followed by those at even indices in ascending order.
 */
package com.tellevel.audioclass.logic;

import android.os.Message;

import com.tellevel.audioclass.database.ImageDBUtil;
import com.tellevel.audioclass.entity.AdInfo;
import com.tellevel.audioclass.entity.ImageEntity;
import com.tellevel.audioclass.http.HttpEngine;
import com.tellevel.audioclass.http.HttpOrders;
import com.tellevel.audioclass.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @purpose 获取广告信息
 */
public class GetAdvertisementInfoLogic {
	private final static String TAG="GetAdvertisementInfoLogic";
    /**
     * @discription 发送请求
     * @param handler
     *            需要定制的消息
     */
    public void sendLoadMessage(Message handler) {
        // The request carries only the command field; the reply reaches the given Message through
        // HttpEngine.
        HttpEngine.getInstance().addOrders(HttpOrders.GETADINFO, getAdInfoJSONObject(), handler);
    }

    /**
     * @Discription 获取查询所需jsonobject
     * @return jsonobject
     */
    private final JSONObject getAdInfoJSONObject() {

        JSONObject jsonObject = new JSONObject();
        try {
            // If put throws, the object is still returned, but without the command.
            jsonObject.put("command", 13);
        } catch (JSONException e) {
            LogUtil.e(TAG, "",e);
        }
        LogUtil.d(TAG, "jsonObject:[" + jsonObject + "]");
        return jsonObject;
    }

    /**
     * 解析从Activity发过来的数据
     * 
     * @param msge
     */
    public List<AdInfo> messageOperation (Message msge) {
     return messageParse(msge);
    }

    public List<AdInfo> messageParse (Message msge) {
        LogUtil.d(TAG, "***************** Message2:[" + msge + "]");
        List<AdInfo> list = new ArrayList<AdInfo>();
        // msge.obj must hold the reply as a String; the cast is outside the try, so any other type
        // throws to the caller.
        String json = (String) msge.obj;
        
        try {
            JSONObject jsnobj = new JSONObject(json);
            jsnobj.optInt("code");
            jsnobj.optString("message");
            
            // opt* calls return null, 0 or an empty string for missing keys instead of throwing. A
            // reply without publicize therefore yields an empty list, and entries with missing
            // fields get these defaults.
            JSONArray publicize = jsnobj.optJSONArray("publicize");
            LogUtil.d(TAG, "publicize:[ " + publicize + "]");
            if (publicize != null) {
                for (int i = 0; i < publicize.length(); i++) {
                    AdInfo adinfo = new AdInfo();
                    adinfo.id = publicize.optJSONObject(i).optLong("id");
                    adinfo.bookId = (publicize.optJSONObject(i).optLong("bookId"));
                    adinfo.picUrl = (publicize.optJSONObject(i).optString("picUrl"));
                    adinfo.pbdescribe = (publicize.optJSONObject(i).optString("pbdescribe"));
                    adinfo.image = new ImageEntity();
                    adinfo.image.url = publicize.optJSONObject(i).optString("picUrl");
                    // Local path of the picture, looked up by its URL in the image database.
                    adinfo.image.path = ImageDBUtil.getDB().findByUrl(
                            publicize.optJSONObject(i).optString("picUrl"));
                    list.add(adinfo);
                }
            }
        } catch (JSONException e) {
            LogUtil.e(TAG, "JSONException e:", e);
        } catch (Exception e) {
            LogUtil.e(TAG, "unexcepted exception", e);
        }
        // reset the data position
        return resetDataPosition(list);
    }

    /**
     * <p>
     * reset the data position: elements at odd indices first, in descending order,
     * then elements at even indices, in ascending order.
     * </p>
     * <p>
     * example:data = [1,2,3,4,5,6,7] output = [6,4,2,1,3,5,7] | data = [1,2,3,4,5,6] output =
     * [6,4,2,1,3,5]
     * </p>
     * <p>
     * data.size() == 1,output = [1]
     * </p>
     * 
     * @param data
     * @return
     */
    private List<AdInfo> resetDataPosition(List<AdInfo> data) {
        // Lists of zero or one element are returned unchanged. Larger ones are copied into a new
        // list, and the input list is emptied.
        if (data.size() > 1) {
            List<AdInfo> result = new ArrayList<AdInfo>();
            int position;
            if (data.size() != 1) {
                // Starts at the last odd index: size 7 gives 7 / 2 * 2 - 1 = 5, size 6 also gives
                // 5, and size 2 gives 1.
                position = data.size() / 2 * 2 - 1;
            } else {
                position = 0;
            }
            int option = -2;
            // The loop runs once per element, and info itself is unused. option steps -2 down the
            // odd indices, becomes -1 at index 1 to reach index 0, then becomes 2 to climb the
            // even indices; for size 3 the indices visited are 1, 0, 2.
            for (AdInfo info : data) {
                result.add(data.get(position));
                if (option == -1) {
                    option = 2;
                } 
                if (position == 1) {
                    option = -1;
                }
                position += option;
            }
            data.clear();
            return result;
        }
        return data;
    }



}
