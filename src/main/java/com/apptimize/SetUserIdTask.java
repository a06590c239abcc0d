/*
 * Passes the customer user id held by a SetCustomerUserIdTask to the Apptimize instance. First, a
 * present call guard can cancel the call by returning true from logMessage with the second
 * message. Next, if there is no instance, the first message is logged and nothing is set.
 */
package com.apptimize;

class SetUserIdTask extends InstrumentationCounter {
    final SetCustomerUserIdTask task;
    /**
     * Index 1 goes to the call guard, and index 0 is logged when Apptimize.instance is null.
     */
    private final static String[] userIdMessages = {decode(""), decode("")};

    SetUserIdTask(SetCustomerUserIdTask task) {
        this.task = task;
    }

    // Each character is XOR-ed with a key that repeats every five characters
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        // the length is checked first, so "" stays empty
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 72;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    @Override
    public void run() {
        if (Apptimize.callGuard != null && Apptimize.callGuard.logMessage(ApptimizeOptions.LogLevel.VERBOSE, Apptimize.TAG, userIdMessages[1])) {
            return;
        }
        if (Apptimize.instance == null) {
            Apptimize.logMessage(userIdMessages[0]);
            return;
        }
        // The id is read from the wrapped task at run time and passed as it is, including null.
        Apptimize.instance.setCustomerUserId(this.task.customerUserId);
    }
}
