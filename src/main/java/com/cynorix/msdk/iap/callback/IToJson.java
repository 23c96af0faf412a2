/*
 * Lets each payment result type serialize itself to a JSON string.
 */
package com.cynorix.msdk.iap.callback;

public interface IToJson {
    String toJson();
}
