/*
 * Abstract contract for supplying a Messenger, dispatching and sending messages, and recording
 * named events with values.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

abstract class MessengerBridge {

    abstract Messenger getMessenger();

    abstract void dispatchMessage(Message message);

    abstract void sendMessage(Message message);

    abstract void recordEvent(String trackName, long value);

}
