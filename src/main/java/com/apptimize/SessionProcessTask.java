package com.apptimize;

class SessionProcessTask extends InstrumentationCounter {
    final SessionController sessionController;

    SessionProcessTask(SessionController paramSessionController) {
        this.sessionController = paramSessionController;
    }

    @Override
    public void run() {
        this.sessionController.owner.process();
    }
}
