/*
 * Stand-in for Facebook sharing (com.facebook.share), which this device lacks: a dialog starts the
 * share screen for result, whose result reaches the registered callback by request code.
 */
package com.facebook.share.model;

import android.content.Intent;

/**
 * Content a dialog shows; it writes its fields into the share screen's intent.
 */
public abstract class ShareContent {
    public abstract void writeTo(Intent intent);
}
