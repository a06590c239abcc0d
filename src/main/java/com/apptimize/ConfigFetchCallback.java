/*
 * Counts down a fetch counter shared by the listeners of one batch and posts the batch's
 * completion callback through the owner's dispatcher. Each successful fetch stores its config and
 * tags, then decrements, and the listener that brings the counter to zero posts onSuccess. Under
 * CONTINUE a failure is logged and counted like a success without storing anything. Under any
 * other policy the first failure swaps the counter to -1 and posts onFailure.
 */
package com.apptimize;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listener for a single fetch. Posts the completion callback's success once every fetch has finished,
 * or, depending on the failure policy, its failure once, at the first failed fetch.
 */
class ConfigFetchCallback implements FetchListener {
  private static final String LOG_TAG = decode("");

  final FetchTask outer;
  final AtomicInteger fetchesRemaining;
  final CompletionCallback completionCallback;
  final FailurePolicy failurePolicy;

  ConfigFetchCallback(FetchTask outer, AtomicInteger fetchesRemaining, CompletionCallback completionCallback, FailurePolicy failurePolicy) {
    this.outer = outer;
    this.fetchesRemaining = fetchesRemaining;
    this.completionCallback = completionCallback;
    this.failurePolicy = failurePolicy;
  }

  @Override public void onFetchSuccess(String config, Set<String> tags) {
    outer.owner.storeConfig(config, tags);
    if (fetchesRemaining.decrementAndGet() == 0) {
      outer.owner.dispatcher.post(completionCallback::onSuccess);
    }
  }

  @Override public void onFetchFailure(String message) {
    if (failurePolicy == FailurePolicy.CONTINUE) {
      ApptimizeLogger.debug(AttributeRegistry.TAG, LOG_TAG);
      if (fetchesRemaining.decrementAndGet() == 0) {
        outer.owner.dispatcher.post(completionCallback::onSuccess);
      }
      return;
    }
    // getAndSet(-1) lets only one failure report: with 3 remaining, a failure sees 3 and posts,
    // and later ones see -1; successes then go to -2, -3 and never reach zero.
    if (fetchesRemaining.getAndSet(-1) > 0) {
      outer.owner.dispatcher.post(completionCallback::onFailure);
    }
  }

  // Reverses the XOR masking applied to the string constants.
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int key;
      // Keys repeat every five characters; index 7 uses 7 % 5 = 2, key 49.
      switch (index % 5) {
        case 0:
          key = 4;
          break;
        case 1:
          key = 98;
          break;
        case 2:
          key = 49;
          break;
        case 3:
          key = 92;
          break;
        default:
          key = 17;
          break;
      }
      chars[index] = (char) (chars[index] ^ key);
    }
    return new String(chars).intern();
  }

}
