package com.apptimize;

class CallbackForwarder implements Callback {
    final MessageSender sender;

    private CallbackForwarder(MessageSender sender) {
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
    public void onFailure(int status, String message) {
        this.sender.fail(message);
    }

    @Override
    public void onException(Exception error) {
        this.sender.handleException(error);
        this.sender.close();
    }
}
