/*
 * Immutable holder for the log validator settings: the enable flag, the validator URL and a key,
 * all fixed at construction and read as public final fields.
 */
package com.cynorix.msdk.core.config;

/**
 * The log_validator_strategy section.
 */
public class AwsLogConfig {
    public final boolean enable;
    public final String logValidatorUrl;
    public final String secretKey;

    public AwsLogConfig(boolean enable, String logValidatorUrl, String secretKey) {
        this.enable = enable;
        this.logValidatorUrl = logValidatorUrl;
        this.secretKey = secretKey;
    }
}
