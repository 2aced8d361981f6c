/*
 * Runs queued HTTP commands one at a time on a background worker thread. addOrders drops a request
 * equal to one already queued, adds the rest to the static queue and starts the worker if none is
 * alive. The worker peeks at the head and runs the HttpCommand that its HttpOrders value supplies.
 * It removes the command only after a run that throws nothing; a throwing command stays at the
 * head and is retried after a growing pause. stop ends the worker and clears the singleton, but
 * queued commands stay for the next instance.
 */
package com.tellevel.audioclass.http;

import android.os.Message;
import android.util.Log;

import com.tellevel.audioclass.http.connection.HttpCommand;
import com.tellevel.audioclass.utils.LogUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

public class HttpEngine {
    private static final String TAG = "HttpEngine";

    private static HttpEngine instance = null;
    /**
     * This queue is static and shared by every engine instance. It has no bound, so commands
     * added while the head one is retried wait behind it.
     */
    private static BlockingQueue<CommandBean> commandQueue = new LinkedBlockingQueue<CommandBean>();

    private boolean stop = false;
    private Thread listen;

    private HttpEngine() {
        stop = false;
    }

    /**
     * Lazily creates the single engine; after stop() this returns a fresh one whose stop flag is
     * false again.
     */
    public static HttpEngine getInstance() {
        if (instance == null)
            instance = new HttpEngine();
        return instance;
    }

    public void addOrders(HttpOrders command, JSONObject parameter, Message msg) {
        CommandBean temp = new CommandBean(command, parameter, msg);
        // Equality covers engine, order, json and msg but not retryTime, so a request matching one
        // that is still being retried is dropped.
        if (!commandQueue.contains(temp)) {
            LogUtil.d(TAG, "addCommand :" + temp.order.toString());
            commandQueue.add(temp);
            startExecute();
        }
    }

    private void startExecute() {
        // The worker exits once the queue is empty, so a later add must start a new thread.
        if (listen == null || !listen.isAlive()) {
            listen = new Thread(new GuardRunnable());
            listen.start();
        }
    }

    private void execute(CommandBean cb) {
        HttpOrders command = cb.order;

        HttpCommand c = command.getCommandRunner();
        LogUtil.d(TAG, "HttpCommand execute :" + command);
        if (c != null) {
            try {
                c.execute(cb.json, cb.msg);
                // Zero tells the worker to remove this command; with no runner the count is left
                // as it is, so a command that never failed is removed.
                cb.retryTime = 0;
            } catch (Exception e) {
                Log.e(TAG, "HttpEngine execute error", e);
                cb.retryTime++;
            }
        } else {
            LogUtil.e(TAG, "error Command!");
        }
    }

    public void stop() {
        stop = true;
        if (listen != null)
            listen.interrupt();

        // The static queue is not cleared, so pending commands run on the next instance's worker.
        instance = null;
    }

    private class GuardRunnable implements Runnable {

        @Override
        public void run() {
            while (!commandQueue.isEmpty() && !stop) {

                CommandBean cb = commandQueue.element();
                LogUtil.d(TAG, "Run Command!" + cb.order.toString());
                execute(cb);

                LogUtil.d(TAG, "Retry [" + cb.retryTime +"] :" + cb. order.toString());
                if (cb.retryTime == 0) {
                    LogUtil.d(TAG, "remove Command!" + cb.order.toString());
                    commandQueue.remove();
                } else {
                    // The pause grows by 5 seconds per failure and is capped at 60: 1 failure
                    // waits 5 s, 3 wait 15 s, 20 wait 60 s.
                    int time = cb.retryTime > 12 ? 12 : cb.retryTime;
                    try {
                        Thread.sleep(time * 5 * 1000);
                    } catch (InterruptedException e) {
                        // An interrupt from stop() ends the pause early, and the loop then sees
                        // the stop flag and exits.
                        LogUtil.e(TAG, "", e);
                    }
                }

                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    LogUtil.e(TAG, "", e);
                }
            }
        }
    }

    private class CommandBean {

        public HttpOrders order;
        public JSONObject json;
        public Message msg;
        public int retryTime;

        public CommandBean(HttpOrders order, JSONObject json, Message msg) {
            this.order = order;
            this.json = json;
            this.msg = msg;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // Beans from different engine instances are never equal, because the outer instance is
            // part of both the hash and equals.
            result = prime * result + getOuterType().hashCode();
            result = prime * result + ((json == null) ? 0 : json.hashCode());
            result = prime * result + ((msg == null) ? 0 : msg.hashCode());
            result = prime * result + ((order == null) ? 0 : order.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CommandBean other = (CommandBean) obj;
            if (!getOuterType().equals(other.getOuterType()))
                return false;
            if (json == null) {
                if (other.json != null)
                    return false;
            } else if (!json.equals(other.json))
                return false;
            if (msg == null) {
                if (other.msg != null)
                    return false;
            } else if (!msg.equals(other.msg))
                return false;
            if (order != other.order)
                return false;
            return true;
        }

        private HttpEngine getOuterType() {
            return HttpEngine.this;
        }
    }
}
