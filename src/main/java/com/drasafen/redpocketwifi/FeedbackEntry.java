package com.drasafen.redpocketwifi;

/**
 * One feedback waiting to be sent to the server.
 */
public class FeedbackEntry
{
	final FeedbackTable owner;

	public Long id = 0l;
	public String name = "";
	public String email = "";
	public String subject = "";
	public String message = "";
	/**
	 * Seconds of server time when the feedback was stored.
	 */
	public Long timestamp = 0l;

	public FeedbackEntry(FeedbackTable feedbacks)
	{
		owner = feedbacks;
	}
}
