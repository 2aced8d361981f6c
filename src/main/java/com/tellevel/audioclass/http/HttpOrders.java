/*
 * Maps each supported server request to a numeric code and to the HttpCommand that performs it.
 * Each constant holds one runner, created when the enum is initialised. HttpEngine reuses that
 * same object for every request of that kind, so any state a runner keeps is shared between runs.
 */
package com.tellevel.audioclass.http;

import com.tellevel.audioclass.http.connection.HttpCommand;
import com.tellevel.audioclass.http.orders.AddToFavourites;
import com.tellevel.audioclass.http.orders.CancleCollictionRecordsCommand;
import com.tellevel.audioclass.http.orders.GetAdvertisementInfo;
import com.tellevel.audioclass.http.orders.GetChapterList;
import com.tellevel.audioclass.http.orders.GetCourseCategory;
import com.tellevel.audioclass.http.orders.GetCourseList;
import com.tellevel.audioclass.http.orders.GetPwdByEmail;
import com.tellevel.audioclass.http.orders.Login;
import com.tellevel.audioclass.http.orders.PerfectInfo;
import com.tellevel.audioclass.http.orders.Regist;
import com.tellevel.audioclass.http.orders.RequestChangeUserPsd;
import com.tellevel.audioclass.http.orders.RequestCollectionCommand;
import com.tellevel.audioclass.http.orders.RequstPurchaseCommand;
import com.tellevel.audioclass.http.orders.SearchBook;
import com.tellevel.audioclass.http.orders.Statistics;

public enum HttpOrders {
    PURCHASE(2, new RequstPurchaseCommand()),
    CHANGEPWD(3, new RequestChangeUserPsd()),
    COLLECTION(4, new RequestCollectionCommand()),
    LOGIN(5, new Login()),
    REGIST(6, new Regist()),
    GETPWDBYEMAIL(7, new GetPwdByEmail()),
    GETCOURSECATE(8, new GetCourseCategory()),
    GETCOURSELIST(9, new GetCourseList()),
    ADDTOFAVOURITES(10, new AddToFavourites()),
    SEARCH(11, new SearchBook()),
    GETCHAPTERLIST(12, new GetChapterList()),
    GETADINFO(12, new GetAdvertisementInfo()),
    CANCLEFROMFAVOURITES(13, new CancleCollictionRecordsCommand()),
    STATISTICS(14, new Statistics()),
    PERFECTINFO(15, new PerfectInfo());

    private int value;
    /**
     * Looked up by HttpEngine.execute for each queued command.
     */
    private HttpCommand commandRunner;

    /**
     * Constants are built once, in declaration order, when the enum class is first used.
     */
    private HttpOrders(int value, HttpCommand commandRunner) {
        this.value = value;
        this.commandRunner = commandRunner;
    }

    /**
     * HttpEngine compares orders by identity, not by this code.
     */
    public int getValue() {
        return value;
    }

    public HttpCommand getCommandRunner() {
        return commandRunner;
    }
}
