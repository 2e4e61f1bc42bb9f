/*
 * In-memory form of one messages row filled by MessagesTable.getMessages; a new one is unread,
 * with empty text and zero id and time.
 */
package com.drasafen.redpocketwifi;

public class Message
{
	final MessagesTable table;
	public Long id;
	public String name;
	public String email;
	public String subject;
	public String message;
	public String link;
	public Boolean unread;
	public Long time;

	public Message(MessagesTable table)
	{
		this.table = table;

		id = 0L;
		name = "";
		email = "";
		subject = "";
		message = "";
		link = "";
		unread = true;
		time = 0L;
	}
}
