// Stand-in for the Xiaomi Mi Push SDK's MiPushCommandMessage: the result of a command (register,
// set-alias, subscribe-topic, ...).
package com.xiaomi.mipush.sdk;

import java.util.List;

/** One command result: command name, its arguments and the result code (0 = success). */
public class MiPushCommandMessage {

    private String command;
    private List<String> commandArguments;
    /**
     * Nothing in this stub assigns these fields, so the getters give null and a result code of 0;
     * the Mi Push SDK fills them in from the received command.
     */
    private long resultCode;

    public String getCommand() {
        return command;
    }

    public List<String> getCommandArguments() {
        return commandArguments;
    }

    public long getResultCode() {
        return resultCode;
    }
}
