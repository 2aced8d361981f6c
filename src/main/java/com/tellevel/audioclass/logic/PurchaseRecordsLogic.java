/*
 * Handles a user's purchase history, plus the password-change and phone-number requests. Request
 * builders put a numeric command and the user id into a JSONObject and queue it on HttpEngine with
 * the caller's Message. Reply parsers read msge.obj as a JSON string. contrl ties the two sides
 * together: when the reply code is 0, it empties the local purchase table and stores the parsed
 * history through PurchaseRecordsDbUtils. findPurchaseRecords and isInsert then read that table
 * back.
 */
package com.tellevel.audioclass.logic;

import android.database.Cursor;
import android.os.Message;

import com.tellevel.audioclass.database.PurchaseRecordsDbUtils;
import com.tellevel.audioclass.entity.PurchaseRecords;
import com.tellevel.audioclass.http.HttpEngine;
import com.tellevel.audioclass.http.HttpOrders;
import com.tellevel.audioclass.utils.LogUtil;
import com.tellevel.audioclass.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseRecordsLogic
{
    static final private String TAG = "PurchaseRecordsLogic";
    /**
     * Every database method assigns a fresh PurchaseRecordsDbUtils here, so the field only holds
     * whichever helper was created last.
     */
    private PurchaseRecordsDbUtils dbUtil;
    /**
     * Sorting by _id descending returns the most recently inserted rows first.
     */
    private String orderBy = "_id  desc";

    /**
     * 插入数据库操作
     * @param list
     */
    public void insertPurchaseRecord(List<PurchaseRecords> list)
    {
        // The helper is closed right after the insert, with no cursor to release.
        dbUtil = new PurchaseRecordsDbUtils();
        dbUtil.insert(list);
        dbUtil.closeDataBase(null);
    }

    public List<PurchaseRecords> findPurchaseRecords(long user)
    {
        List<PurchaseRecords> list = new ArrayList<PurchaseRecords>();
        Cursor cursor = null;
        try
        {
            dbUtil = new PurchaseRecordsDbUtils();
            // The user id is placed into the selection text itself, and no selection arguments are
            // passed.
            cursor = dbUtil.findBySelection("userid='" + user + "'", null, orderBy);
            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    list.add(getPurchaseRecord(cursor));
                }
                while (cursor.moveToNext());
            }
        }
        finally
        {
            // Runs even if reading a row throws, so the cursor and database are closed either way.
            dbUtil.closeDataBase(cursor);
        }
        return list;
    }

    /**
     * Maps one cursor row to a PurchaseRecords by looking up each column by name; the cursor must
     * already be positioned on a row.
     */
    private PurchaseRecords getPurchaseRecord(Cursor cursor)
    {
    	PurchaseRecords purchaseRecord = new PurchaseRecords();
    	purchaseRecord.lessonId = cursor.getLong(cursor
                .getColumnIndex("lessonid"));
        purchaseRecord.lessonName = cursor.getString(cursor
                .getColumnIndex("lesson_name"));
        purchaseRecord.id = cursor.getLong(cursor
                .getColumnIndex("_id"));
        purchaseRecord.userId = cursor.getLong(cursor.getColumnIndex("userid"));
        purchaseRecord.bookId = cursor.getLong(cursor.getColumnIndex("bookid"));
        purchaseRecord.purchaseDate = cursor.getLong(cursor.getColumnIndex("purchase_date"));
        purchaseRecord.purchaseBookName = cursor.getString(cursor.getColumnIndex("purchase_bookname"));
        purchaseRecord.price = cursor.getString(cursor.getColumnIndex("price"));

        return purchaseRecord;
    }

    private final JSONObject getPurchaseRecordsJSONObject(long userId)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            // Command 11 asks the server for the purchase history of this user.
            jsonObject.put("command", 11);
            jsonObject.put("userId", userId);
        }
        catch(JSONException e)
        {
            LogUtil.e(TAG, "", e);
        }
        return jsonObject;
    }

    private final JSONObject getChangePsdJSONObject(long userId, String oldpwd, String newpwd)
    {
    	LogUtil.d(TAG, "PASSWORDMESSAGE: userId: ["+ userId + "]");
    	JSONObject jsonObject = new JSONObject();
    	try
    	{
    		// Command 3 sends both the old and the new password after passing them through
    		// Utils.encryptPWD.
    		jsonObject.put("command", 3);
    		jsonObject.put("userId", userId);
    		jsonObject.put("oldPassword", Utils.encryptPWD(oldpwd));
    		jsonObject.put("newPassword", Utils.encryptPWD(newpwd));
    	}
    	catch(JSONException e)
    	{
    		LogUtil.e(TAG, "", e);
    	}catch(Exception e){
    		LogUtil.e(TAG, "", e);
    	}
    	return jsonObject;
    }


    //设置手机号时封装json
    private final JSONObject getPhoneJSONObject(long userId, String phonenum)
    {
    	LogUtil.d(TAG, "PASSWORDMESSAGE: userId: ["+ userId +"phonenum: [" + phonenum +
				"]");
    	JSONObject jsonObject = new JSONObject();
    	try
    	{
    		// Command 14 sets the user's phone number.
    		jsonObject.put("command", 14);
    		jsonObject.put("userId", userId);
    		jsonObject.put("phoneNumber", phonenum);
    		LogUtil.d(TAG, jsonObject.toString());
    	}
    	catch(JSONException e)
    	{
    		LogUtil.e(TAG, "", e);
    	}catch(Exception e){
    		LogUtil.e(TAG, "", e);
    	}
    	return jsonObject;
    }


    /**发送历史购买记录命令，请求服务端
     * @param message
     * @param user
     */
    public void sendPurchaseRecordCommand(Message message, long user)
    {
        // The reply reaches the caller through the Message queued here, which contrl and the
        // resolve... methods then read.
        HttpEngine.getInstance().addOrders(HttpOrders.PURCHASE,getPurchaseRecordsJSONObject(user), message);
    }

    /**修改用户密码
     * @param message
     * @param userId
     * @param oldpwd
     * @param newpwd
     */
    public void sendChangeUserPsdCommand(Message message, long userId, String oldpwd, String newpwd)
    {
        HttpEngine.getInstance().addOrders(HttpOrders.CHANGEPWD,getChangePsdJSONObject(userId, oldpwd, newpwd), message);
    }

    //设置手机号的时候调用上面的getPhoneJSONObject方法，调用接口
    public void sendPerfectInfo(Message message, long userId, String phonenum)
    {
        HttpEngine.getInstance().addOrders(HttpOrders.PERFECTINFO,getPhoneJSONObject(userId, phonenum), message);
    }

    /**
     * Loads all of the user's stored rows on every call and returns true at the first row whose
     * bookId matches the given book.
     */
    public boolean isInsert(long user,long book){
       List<PurchaseRecords> list = findPurchaseRecords(user);
        if(list!=null){
            for(int i=0;i<list.size();i++){
            PurchaseRecords  record= list.get(i);
            if(record.bookId==book&&record.userId==user){
            return true;
            }
            }
           }
        return false;
    }

//解析服务器返回的json数据
    public List<PurchaseRecords> resolvePurchaseRecord(Message msge,long user){

    	List<PurchaseRecords> list = new ArrayList<PurchaseRecords>();
    	String json = (String)msge.obj;
    	try
        {
             JSONObject jsnobj=new JSONObject(json);
             jsnobj.optInt("code");
        	 jsnobj.optString("message");
        	 // getJSONArray throws when "historys" is missing, and the catch below then returns an
        	 // empty list.
        	 JSONArray historys = jsnobj.getJSONArray("historys");

        	 for(int i=0;i<historys.length();i++)
        	 {
        		 JSONObject item = historys.optJSONObject(i);
        		 // Every history item must contain both a "course" and a "chapter" object; the
        		 // remaining fields use opt... and fall back to 0 or an empty string.
        		 JSONObject course = item.getJSONObject("course");
        		 JSONObject chapter = item.getJSONObject("chapter");

        		 PurchaseRecords purchases = new PurchaseRecords();

        		 purchases.userId=user;
				 //课本的ID
        		 purchases.bookId = course.optLong("id");
				 //课本的名称
        		 purchases.purchaseBookName = course.optString("className");
				 //购买的时间
        		 purchases.purchaseDate = item.optLong("buyTime");
        		 //课本里边某一章的ID
        		 purchases.lessonId = chapter.optLong("id");
        		 //课本里边的某一章的名称
        		 purchases.lessonName = chapter.optString("lessonName");
        		 purchases.price = item.optString("price");
        		 list.add(purchases);
        	 }

        	 return list;
        }
        catch(JSONException e)
        {
            LogUtil.e(TAG, "", e);
        }

    	// Reached after a JSONException, which returns whatever items were parsed before the
    	// failing one.
    	return list;
    }

    /**
     * Maps reply code 1 to true and every other outcome to false, including code 0, other codes
     * and an unparsable reply.
     */
    public boolean resolveChangePsd(Message msge){
    	boolean boo = false;
    	String json = (String)msge.obj;
    	int code;
    	try
        {
             JSONObject jsnobj=new JSONObject(json);
             code = jsnobj.getInt("code");
             if (code == 0)
             {
                 return false;
             }
             else if(code == 1)
             {
                 boo = true;
             }
        }
        catch(JSONException e)
        {
            LogUtil.e(TAG, "", e);
        }

    	return boo;
    }

    public void contrl(Message message,long user)
    {
        // only a successful reply replaces the records kept here
        if (getJsonCode(message) == 0)
        {
            dbUtil = new PurchaseRecordsDbUtils();
            // The table is cleared before the reply is parsed, so a history that parses to an
            // empty list leaves no rows at all.
            dbUtil.deleteAll();
            insertPurchaseRecord(resolvePurchaseRecord(message, user));
        }

    }

    public int getJsonCode(Message msge)
    {
        // Starts at 1 so that an unparsable reply is not mistaken for the success code 0.
        int code = 1;
    	String json = (String)msge.obj;
    	try
        {
             JSONObject jsnobj=new JSONObject(json);
         	 // optInt returns 0 when "code" is absent, so a reply such as "{}" yields 0 and is
         	 // treated as success by contrl.
         	 code = jsnobj.optInt("code");
        	 jsnobj.optString("message");
        	 jsnobj.optJSONArray("historys");
        }
        catch(JSONException e)
        {
            LogUtil.e(TAG, "", e);
        }
    	return code;
    }

    public String getMessage(Message msge)
    {
        // Stays null when the reply cannot be parsed, while a parsed reply without "message" gives
        // an empty string.
        String message = null;
    	String json = (String)msge.obj;
    	try
        {
             JSONObject jsnobj=new JSONObject(json);
    	 message = jsnobj.optString("message");
        	 jsnobj.optJSONArray("historys");
    }
        catch(JSONException e)
        {
            LogUtil.e(TAG, "", e);
        }
    	return message;
    }

}
