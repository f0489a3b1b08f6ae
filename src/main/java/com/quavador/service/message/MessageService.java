/*
 * Keeps one MessageProcessor for the whole process and passes each setter value straight to it, so
 * all callers of getInstance share that processor's listener and name.
 */
package com.quavador.service.message;

import android.content.Context;

import com.quavador.service.message.callback.MessageCallback;

/**
 * Facade over one MessageProcessor: the callback becomes its listener, the content its name.
 */
public class MessageService {
    private static MessageService instance;
    private final MessageProcessor processor;

    private MessageService(Context context) {
        processor = new MessageProcessor(context);
    }

    /**
     * Only the first call's context is used. synchronized keeps two threads from building two
     * processors.
     */
    public static synchronized MessageService getInstance(Context context) {
        if (instance == null) {
            instance = new MessageService(context);
        }
        return instance;
    }

    public void setCallback(MessageCallback callback) {
        processor.setListener(callback);
    }

    public void setContent(String content) {
        processor.setProcessorName(content);
    }
}
