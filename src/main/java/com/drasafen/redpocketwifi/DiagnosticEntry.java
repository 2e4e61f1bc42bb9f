package com.drasafen.redpocketwifi;

/**
 * One diagnostic report waiting to be sent to the server; text is plain here and encrypted in the
 * table.
 */
public class DiagnosticEntry
{
	final DiagnosticTable owner;

	public Long id = 0l;
	public String category = "";
	public Integer level = 0;
	public String text = "";
	/**
	 * Seconds of server time when the diagnostic was stored.
	 */
	public Long timestamp = 0l;

	public DiagnosticEntry(DiagnosticTable diagnostics)
	{
		owner = diagnostics;
	}
}
