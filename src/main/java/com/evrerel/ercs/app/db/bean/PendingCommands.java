package com.evrerel.ercs.app.db.bean;

/**
 * greenDAO entity for a command waiting to be sent again (table PENDING_COMMANDS, schema 18).
 */
public class PendingCommands {

    private Long id;
    private String command;
    private String arguments;
    private String extra;

    public PendingCommands() {
    }

    public PendingCommands(Long id) {
        this.id = id;
    }

    public PendingCommands(Long id, String command, String arguments, String extra) {
        this.id = id;
        this.command = command;
        this.arguments = arguments;
        this.extra = extra;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

}
