/*
 * Runs floating-window traffic display commands on the thread of the given looper, chosen by
 * message code. Code 1 shows the TrafficInfo in msg.obj at the position and size in the message
 * bundle, then records that box on the DataNode. Code 2 shows the node's navigationResult again in
 * the last recorded box, so it depends on an earlier code 1 having set drawX, drawY, drawWidth and
 * drawHeight. Code 3 hides the window, and other codes are ignored.
 */
package com.quavador.aios.nodes;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quavador.aios.ui.FloatingWindowManager;
import com.quavador.aios.ui.TrafficInfo;
import com.quavador.log.AILog;

class DataNodeHandler extends Handler {

    final DataNode dataNode;

    DataNodeHandler(DataNode dataNode, Looper looper) {
        super(looper);
        this.dataNode = dataNode;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                TrafficInfo mData = (TrafficInfo) msg.obj;
                // Bundle.getInt returns 0 for a missing key, so a message without these entries
                // draws at 0,0 with zero width and height.
                int mX = msg.getData().getInt("mX");
                int mY = msg.getData().getInt("mY");
                int width = msg.getData().getInt("width");
                int height = msg.getData().getInt("height");
                AILog.infoText("DataNode", mX + "路况画出来的ui xy  " + mY + width + "......" + height);
                FloatingWindowManager.getInstance().show(mData, mX, mY, width, height);
                dataNode.drawX = mX;
                dataNode.drawY = mY;
                dataNode.drawWidth = width;
                dataNode.drawHeight = height;
                break;
            }
            case 2: {
                FloatingWindowManager.getInstance().show(dataNode.navigationResult, dataNode.drawX, dataNode.drawY, dataNode.drawWidth, dataNode.drawHeight);
                break;
            }
            case 3:
                FloatingWindowManager.getInstance().hide();
                break;
            default:
                break;
        }
    }
}
