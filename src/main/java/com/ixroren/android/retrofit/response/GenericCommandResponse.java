/*
 * Unwraps the command element inside commands into three fields that the caller inspects after
 * most calls.
 */
package com.ixroren.android.retrofit.response;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The command envelope most calls answer with: one "command" element holding the type, the
 * numeric result and a message.
 */
@Root(name = "commands", strict = false)
public class GenericCommandResponse {

    /**
     * Null when the answer has no command element, so check getCommand() before reading its
     * fields.
     */
    @Element(name = "command", required = false)
    private Command command;

    public GenericCommandResponse() {
    }

    public Command getCommand() {
        return command;
    }

    @Root(name = "command", strict = false)
    public static class Command {

        /** "AuthenticationFailed" (or "Authentication Failed") when the session was refused. */
        @Element(name = "type", required = false)
        private String type;

        /**
         * An int parsed from the element text; when absent it stays 0, so a missing result reads
         * the same as a result of 0.
         */
        @Element(name = "result", required = false)
        private int result;

        @Element(name = "message", required = false)
        private String message;

        public Command() {
        }

        public String getType() {
            return type;
        }

        public int getResult() {
            return result;
        }

        public String getMessage() {
            return message;
        }
    }
}
