/*
 * Stand-in for the AIHelp customer-service SDK (net.aihelp), a service this device cannot reach:
 * it keeps what it is given, and answers init and the unread count on the main thread.
 */
package net.aihelp.ui.listener;

public interface OnAIHelpInitializedCallback {
    void onAIHelpInitialized(boolean isSuccess, String message);
}
