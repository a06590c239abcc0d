/*
 * Holds a customer user id and, when run, posts a SetUserIdTask wrapping itself to TaskRunner,
 * which later reads the id from it.
 */
package com.apptimize;

final class SetCustomerUserIdTask extends InstrumentationCounter {
    final String customerUserId;

    SetCustomerUserIdTask(String customerUserId) {
        this.customerUserId = customerUserId;
    }

    @Override
    public void run() {
        TaskRunner.post(new SetUserIdTask(this));
    }
}
