// Plain stand-in for the Smaato SDK's log levels (no registry serves the SDK).
package com.smaato.sdk.core.log;

public enum LogLevel {
    DEBUG, INFO, WARNING, ERROR
}
