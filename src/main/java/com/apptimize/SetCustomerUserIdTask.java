package com.apptimize;

final class SetCustomerUserIdTask extends InstrumentationCounter {
    final String customerUserId;

    SetCustomerUserIdTask(String paramString) {
        this.customerUserId = paramString;
    }

    @Override
    public void run() {
        TaskRunner.post(new SetUserIdTask(this));
    }
}
