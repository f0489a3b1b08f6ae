/*
 * Singleton node that links the app's push message service to the node framework. It registers
 * itself as the service's callback and forwards content to it when the push feature switch is on.
 */
package com.quavador.aios.nodes;

import com.quavador.aios.AIOSApplication;
import com.quavador.aios.NodeThread;
import com.quavador.aios.Response;
import com.quavador.aios.storage.FeatureSwitches;
import com.quavador.service.message.MessageService;
import com.quavador.service.message.callback.MessageCallback;

/**
 * 推送消息节点
 */
public class PushMessageNode extends NodeThread implements MessageCallback {
    /**
     * Created lazily by getInstance and kept for the process lifetime.
     */
    private static PushMessageNode instance;
    private final String tag = "PushMessageNode";
    /**
     * Last value given to setContent; it is kept even when the switch is off.
     */
    String content;

    private PushMessageNode() {
        // The switch is checked once at construction, so turning it on later does not register the
        // callback.
        if (FeatureSwitches.isJpushEnabled(AIOSApplication.getContext())) {
            MessageService.getInstance(AIOSApplication.getContext()).setCallback(this);
        }
    }

    public static synchronized PushMessageNode getInstance() {
        if (instance == null) {
            instance = new PushMessageNode();
        }
        return instance;
    }

    @Override
    public String getName() {
        return "push_massage";
    }


    public void setContent(String content) {
        this.content = content;
        if (FeatureSwitches.isJpushEnabled(AIOSApplication.getContext())) {
            MessageService.getInstance(AIOSApplication.getContext()).setContent(content);
        }
    }

    @Override
    public Response request(String topic, byte[]... payloads) throws Exception {
        return null;
    }

}
