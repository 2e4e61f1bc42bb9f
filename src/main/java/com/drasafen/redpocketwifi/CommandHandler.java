package com.drasafen.redpocketwifi;

import org.json.JSONObject;

/**
 * Runs one kind of server action; true when the command was handled.
 */
public interface CommandHandler
{
	Boolean handleCommand(ActionMessage action, String command, JSONObject json);
}
