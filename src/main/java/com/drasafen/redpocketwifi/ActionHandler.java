/*
 * Sends server actions to command handlers, which are registered under lower-cased command names,
 * and holds back actions that are due later. enqueue stamps each action with its due time and
 * saves it to the action store. processPending reads the store back, sorts it, and runs each due
 * action through execute, removing it afterwards. enqueue and isDeferred both call setDueTime, so
 * the stored timestamp and the deferral check are worked out the same way.
 */
package com.drasafen.redpocketwifi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Runs server actions: each goes to the handler registered for its command. Actions due later
 * are kept in the action store and run by processPending once due.
 */
public class ActionHandler
{
	private AppContext2 app = null;
	private HashMap<String, CommandHandler> handlers = new HashMap<String, CommandHandler>();

	public ActionHandler(AppContext2 app)
	{
		this.app = app;
	}

	public void register(String command, CommandHandler handler)
	{
		// Keys are stored lower-cased because execute lower-cases the incoming command, so
		// "AddPass" and "addpass" reach the same handler. A second registration for a command
		// replaces the first.
		handlers.put(command.toLowerCase(), handler);
	}

	// The due time comes from "zul", the action's time in seconds, when given; otherwise the action
	// is due at once.
	private void setDueTime(ActionMessage action)
	{
		try
		{
			JSONObject json = new JSONObject(action.json);
			if (json.has("zul"))
				action.timestamp = json.getLong("zul") * 1000L;
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
		// A "zul" of 0 gives 0 here, which means due at once. Without "zul", the timestamp the
		// action already had is kept.
		if (action.timestamp == null || action.timestamp == 0L)
			action.timestamp = ServerClock.now();
	}

	public Boolean isDeferred(ActionMessage action)
	{
		setDueTime(action);
		// The due time is worked out from the JSON again on every call, so a "zul" value overrides
		// whatever timestamp was loaded from the table.
		return action.timestamp > ServerClock.now();
	}

	public Boolean execute(ActionMessage action)
	{
		try
		{
			// If the command is null, the NullPointerException is caught below and execute returns
			// false.
			CommandHandler handler = handlers.get(action.action.toLowerCase());
			if (handler == null)
			{
				Logger.log("Action not handled: " + action.action);
				return false;
			}
			// The handler receives the command in its original case along with the parsed JSON.
			// Malformed JSON throws, is logged, and gives false.
			return handler.handleCommand(action, action.action, new JSONObject(action.json));
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
		return false;
	}

	public void enqueue(ArrayList actions)
	{
		for (Object action : actions)
			setDueTime((ActionMessage)action);
		app.getActionStore().saveAll(actions);
	}

	// Runs the stored actions that are due, earliest first, removing each once run.
	public synchronized void processPending()
	{
		try
		{
			ArrayList actions = app.getActionStore().getActions();
			Collections.sort(actions, new TimestampComparatorA(app.getServerConnection()));
			for (Object item : actions)
			{
				ActionMessage action = (ActionMessage)item;
				// The list is sorted earliest first, so once one action is deferred, every later
				// one is too.
				if (isDeferred(action))
					break;
				execute(action);
				// The row is removed whatever execute returned, so an unhandled or failed action
				// is not tried again. Because the method is synchronized, two callers cannot run
				// the same row twice.
				app.getActionStore().removeAction(action.id);
			}
		}
		catch (Exception ex)
		{
			Logger.error(ex);
		}
	}
}
