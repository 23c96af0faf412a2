/*
 * Stand-in for Facebook sharing (com.facebook.share), which this device lacks: a dialog starts the
 * share screen for result, whose result reaches the registered callback by request code.
 */
package com.facebook.share;

public interface Sharer {
    final class Result {
    }
}
