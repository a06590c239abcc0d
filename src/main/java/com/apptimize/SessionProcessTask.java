/*
 * Calls process() on the owner of its SessionController when run. The owner is read at run time,
 * not when the task is built.
 */
package com.apptimize;

class SessionProcessTask extends InstrumentationCounter {
    final SessionController sessionController;

    SessionProcessTask(SessionController sessionController) {
        this.sessionController = sessionController;
    }

    @Override
    public void run() {
        this.sessionController.owner.process();
    }
}
