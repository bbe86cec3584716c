/*
 * Passes every message this Handler receives to one listener, ignoring the message's what code and
 * contents, so the listener alone decides whether to act.
 */
package es.callarix.bikeandgo.utils;

import android.os.Handler;
import android.os.Message;

public class NotificableHandler extends Handler {

    private HandleMessageListener listener;

    public NotificableHandler(HandleMessageListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message m) {
        listener.onHandleMessage();
    }

    public interface HandleMessageListener {

        public void onHandleMessage();
    }
}
