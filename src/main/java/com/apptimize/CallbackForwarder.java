/*
 * Adapts socket connection callbacks onto a MessageSender: completion, text and binary frames pass
 * straight through, a close becomes a failure report, and an error is handed over before the
 * sender is closed.
 */
package com.apptimize;

class CallbackForwarder implements SocketConnection.Callback {
    final MessageSender sender;

    CallbackForwarder(MessageSender sender) {
        this.sender = sender;
    }

    @Override
    public void onComplete() {
        this.sender.complete();
    }

    @Override
    public void onText(String result) {
        this.sender.handleText(result);
    }

    @Override
    public void onBytes(byte[] data) {
        this.sender.handleBytes(data);
    }

    @Override
    public void onClose(int status, String message) {
        // Only the close message goes on, together with this forwarder; the status code is
        // dropped.
        this.sender.fail(this, message);
    }

    @Override
    public void onError(Exception error) {
        this.sender.handleException(error);
        this.sender.close();
    }
}
