/*
 * Runs a store refresh only when the scheduler is enabled. Before the refresh it marks the store
 * in progress and pending; a failure is logged and reported to the store; then the store is
 * updated and the in-progress flag cleared.
 */
package com.apptimize;

/**
 * Refreshes the stored state when the environment allows it, and handles a failed refresh.
 */
class ConditionalRefreshTask extends InstrumentationCounter {

    private static final String TAG;

    static {
        // Decodes the obfuscated message.
        char[] chars = "".toCharArray();
        // Each char is XORed with a key picked by its index mod 5; index 7 gives 7 % 5 = 2, which
        // selects key 65.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 50;
                    break;
                case 1:
                    key = 30;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 62;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        TAG = new String(chars).intern();
    }

    final ClientConfig env;
    final ConfigStore store;

    ConditionalRefreshTask(ClientConfig env, ConfigStore store) {
        this.env = env;
        this.store = store;
    }

    @Override
    public void run() {

        // With the scheduler disabled, no state flags are touched and no refresh happens.
        if (!env.getScheduler().isEnabled()) {
            // nothing to do
            return;
        }

        store.setStates(StateFlag.IN_PROGRESS, true, StateFlag.PENDING, true, StateFlag.COMPLETE, false);

        boolean success = store.refresh();

        if (!success) {
            ApptimizeLogger.warning(ConfigStore.TAG, TAG);
            store.onRefreshFailed();
        }

        store.update();

        // PENDING stays true only when the refresh failed, so a failed refresh remains marked as
        // pending.
        store.updateStates(StateFlag.IN_PROGRESS, false, StateFlag.PENDING, !success);
    }
}
