/*
 * Stand-in for Facebook sharing (com.facebook.share), which this device lacks: a dialog starts the
 * share screen for result, whose result reaches the registered callback by request code.
 */
package com.facebook.share;

public interface Sharer {
    final class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
