package com.quavador.service.message;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.quavador.service.message.callback.MessageCallback;
import com.google.gson.Gson;

class MessageProcessor {
	
	private final String TAG = "AiosMessageProcessor";
	
	private boolean running = false;
	
	private Context context;
	private Handler handler;
	private HandlerThread thread;
	private MessageCallback listener;
	
	private Gson gson;
	
	private String processorName;

	/**
	 * Each instance gets its own background-priority looper thread. The millisecond suffix gives
	 * instances created at different times distinct thread names.
	 */
	MessageProcessor(Context context) {
		this.context = context;
		thread = new HandlerThread("message_processor_" + System.currentTimeMillis() ,Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
		handler = new Handler(thread.getLooper());
		gson = new Gson();
	}
	
	protected void setListener(MessageCallback callback) {
		this.listener = callback;
	}
	
	protected void setProcessorName(String name) {
		processorName = name;
	}

}
