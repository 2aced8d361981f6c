package com.tellevel.audioclass.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every notification to each registered handler as a Message.
 */
public class UIEvent {
	private static UIEvent instance;
	private List<Handler> handlers = new CopyOnWriteArrayList<Handler>();

	public static synchronized UIEvent getInstance() {
		if (instance == null) {
			instance = new UIEvent();
		}
		return instance;
	}

	public void register(Handler handler) {
		if (handler != null && !handlers.contains(handler)) {
			handlers.add(handler);
		}
	}

	public void remove(Handler handler) {
		handlers.remove(handler);
	}

	public void notifications(int what, int arg1, int arg2, Object obj) {
		notifications(what, arg1, arg2, obj, null);
	}

	public void notifications(int what, int arg1, int arg2, Object obj, Bundle data) {
		for (Handler handler : handlers) {
			Message msg = handler.obtainMessage(what, arg1, arg2, obj);
			if (data != null) {
				msg.setData(data);
			}
			msg.sendToTarget();
		}
	}
}
