/*
 * A plain record of one server action, made by ActionTable.newAction and filled either from a
 * table row or by its creator. owner ties it to the table that made it.
 */
package com.drasafen.redpocketwifi;

/**
 * One server action: its command, the whole action object as JSON text and when it is due.
 */
public class ActionMessage
{
	final ActionTable owner;

	/**
	 * The server's oid; 0 when the server gave none.
	 */
	public Long id = 0l;
	public String action = "";
	public String json = "";
	/**
	 * Milliseconds of server time when the action is due; a new action is due at once.
	 */
	public Long timestamp = ServerClock.now();

	public ActionMessage(ActionTable actions)
	{
		owner = actions;
	}
}
