/*
 * Runs on a background thread to send the server a final record of each finished transaction in
 * the session store. A first pass does two things: it drops sessions that have neither a session
 * id nor a tab id, and it closes open transactions that no longer belong to the running VPN tab. A
 * second pass posts each closed transaction, merging runs of entries whose diag ends in 18 into
 * one record, and marks the sent ids with status 2. All store, VPN and server access goes through
 * TrafficCore.app, and owner.postingFinals is cleared before each of the two returns.
 */
package com.drasafen.redpocketwifi;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Collection;

class PostFinalsTask extends
		AsyncTask<Void, Void, Void> {
	
	/**
	 * Supplies shortThreshold for classifying abandoned transactions and the postingFinals flag
	 * reset when the run ends.
	 */
	final TrafficCore owner;
	
	PostFinalsTask(TrafficCore _owner) {
		owner = _owner;
	}

	//**********************************************************************************************
	protected Void postFinals(Void... result) {
		TaskLogger.begin(this, "PostFinals");
		Logger.log("Post finals");
		
    	// remove sessions that have neither a session id nor a tab id, and mark open
		// transactions of tabs that are no longer the active VPN tab as inactive
		try {
   		    for (Session s : (Collection<Session>) TrafficCore.app.getSessionStore().getSessions().values()) {
				if (s.sessionId.length() == 0 && s.tabId.length() == 0) {
				    TrafficCore.app.getSessionStore().removeSession(s.id);
				}
	        	for (Integer iTx=s.transactions.size()-1; iTx >= 0; --iTx) {
	        		TestResult tx = (TestResult) s.transactions.get(iTx);
	    			// A transaction still at status 0 counts as abandoned when the VPN is off, or
	    			// when its session's tab id differs from the VPN's current tab, ignoring case.
	    			if (tx.status == 0 && (!TrafficCore.app.getVpn().isRunning() || !TrafficCore.app.getVpn().getTabId().equalsIgnoreCase(s.tabId))) {
	    				Logger.log("Abandoned transaction "+s.tabId+" ("+Logger.redact(s.sessionId)+") will be marked inactive");
	    				tx.diag = 19L;
	    				// Abandoned transactions get diag 19, or 10 when they lasted no longer
	    				// than owner.shortThreshold; later, 10 is treated as no diagnostic when
	    				// deciding whether to post, while 19 is not.
	    				if (tx.endTime - tx.startTime <= owner.shortThreshold) {
	    					tx.diag = 10L;
	    				}
	    				// Status 1 is what the posting pass below looks for.
	    				TrafficCore.app.getSessionStore().updateTransaction(tx.id, 1, s.sessionId, s.tabId, s.title, s.url, tx);
	    			}
	        	}
   		    }
		} catch (Throwable e) {
			// A failure here is only logged, so the posting pass still runs.
			Logger.logError(e);
		}
		
		// post the closed transactions of every session
		try {
	        for (Session s : (Collection<Session>) TrafficCore.app.getSessionStore().getSessions().values()) {
	        	// Walks from the last index down; the merge logic below moves iTx so that entries
	        	// it consumed are not visited again.
	        	for (Integer iTx=s.transactions.size()-1; iTx >= 0; --iTx) {
	        		TestResult tx = (TestResult) s.transactions.get(iTx);
	        		if (tx.status == 1) {
	    				// Collects every transaction folded into this record, so all of them are
	    				// marked together once the server accepts it.
	    				ArrayList<Long> finalIds = new ArrayList<Long>();
	    				finalIds.add(tx.id);
	        			String sessionId = s.sessionId;
	        			String tabId = s.tabId;
	    				// Times are sent in seconds, and the byte counters as end-minus-start
	    				// deltas.
	    				Long st = tx.startTime / 1000L;
	    				Long et = tx.endTime / 1000L;
	    				Long rx = tx.rxEnd - tx.rxStart;
	    				Long tx2 = tx.txEnd - tx.txStart;
	    				Long lx = tx.lxEnd - tx.lxStart;
	    				Float buy = tx.buyPrice;
	    				String buyTitle = tx.buyTitle;
	    				Float sell = tx.sellPrice;
	    				String sellTitle = tx.sellTitle;
	    				// Only the last two decimal digits of diag count, e.g. 118 gives 18.
	    				Long diag = tx.diag % 100L;
	    				if (diag == 18L) {
	    					TestResult tx2change = tx;
	    					Integer iTx2;
	    					for (iTx2=iTx-1; iTx2 >= 0; --iTx2) {
		    	        		TestResult txn = (TestResult) s.transactions.get(iTx2);
		        				// An open transaction at a lower index stops this chain: iTx = 0
		        				// ends the outer loop for this session after its decrement, and
		        				// the null target makes the check below skip posting.
		        				if (txn.status == 0) {
		        					Logger.log("Post no more: "+tabId+", id "+txn.id.toString());
		        					iTx = 0;
		        					tx2change = null;
		        					break;
		        				}
		        				// A non-closed earlier entry, such as an already posted one,
		        				// ends the chain: the transactions folded so far are posted
		        				// together, so none keeps its lowered counters to be posted again,
		        				// and the outer loop resumes below that entry.
		        				if (txn.status != 1) {
		        					Logger.log("Post out of order: "+tabId+", id "+txn.id.toString());
		        					iTx = iTx2;
			        				break;
				        		}
		        				finalIds.add(txn.id);
		        				// fold the counters collected so far into this earlier transaction
	    						Logger.log("Post from: "+tabId+", id "+tx2change.id.toString()+", "+Long.toString(tx2change.startTime / 1000L)+", "+Logger.redact("buy \""+tx2change.buyTitle+"\" $"+Float.toString(tx2change.buyPrice)+", sell \""+tx2change.sellTitle+"\" $"+Float.toString(tx2change.sellPrice))+", duration "+NumberUtil.formatDuration(tx2change.endTime-tx2change.startTime, false)+", bytes "+Long.toString(tx2change.rxEnd-tx2change.rxStart)+", diag "+tx2change.diag.toString());
	    						Logger.log("Post to: "+tabId+", id "+txn.id.toString()+", "+Long.toString(txn.startTime / 1000L)+", "+Logger.redact("buy \""+txn.buyTitle+"\" $"+Float.toString(txn.buyPrice)+", sell \""+txn.sellTitle+"\" $"+Float.toString(txn.sellPrice))+", duration "+NumberUtil.formatDuration(txn.endTime-txn.startTime, false)+", bytes "+Long.toString(txn.rxEnd-txn.rxStart)+", diag "+txn.diag.toString());
	    						Long rx1 = txn.rxEnd - txn.rxStart;
	    						Long tx3 = txn.txEnd - txn.txStart;
	    						Long lx3 = txn.lxEnd - txn.lxStart;
	    						// Folding example: tx has an rx delta of 300 and txn has rxStart
	    						// 1000 and rxEnd 1500, so rxStart becomes 700 and txn's delta
	    						// becomes 800, matching rx after the sum below. txn also takes the
	    						// chain's first start time.
	    						txn.startTime = st * 1000L;
	    						txn.rxStart = txn.rxStart - rx;
	    						txn.txStart = txn.txStart - tx2;
	    						txn.lxStart = txn.lxStart - lx;
	    						et = txn.endTime / 1000L;
	    						rx = rx + rx1;
	    						tx2 = tx2 + tx3;
	    						lx = lx + lx3;
	    						// The chain goes on while each merged entry also has diag 18; any
	    						// other diag makes txn the final record, and the outer loop
	    						// resumes below it.
	    						diag = txn.diag % 100L;
	    						if (diag == 18L) {
	    							tx2change = txn;
	    						}
	    						else {
	    							tx2change = txn;
	    							iTx = iTx2;
	    							break;
	    						}
		        			}
	    					// every earlier transaction was consumed
	    					if (iTx2 < 0) {
	    						iTx = iTx2;
	    					}
	    					// The record now points at the last merged transaction, whose counters
	    					// hold the chain totals, while the buy and sell fields logged come
	    					// from the first one.
	    					tx = tx2change;
	    				}

	        			if (tx == null || tx.status != 1) {
	        				continue;
	        			}
   						// This default message with mid 1000 is what gets sent when the record is
   						// not posted in full.
   						String sData = "{\"msg\":{\"mid\":"+NumberUtil.formatNumber(1000L)+"}}";
	        			// Diags 9, 10 and 12 to 15 are treated as zero here.
	        			Long effectiveDiag = diag;
       					if (effectiveDiag != 9L
       							&& effectiveDiag != 10L
       							&& effectiveDiag != 12L
       							&& effectiveDiag != 13L
       							&& effectiveDiag != 14L
       							&& effectiveDiag != 15L) {
       						effectiveDiag = diag;
       					} else {
       						effectiveDiag = 0L;
       					}
   						// A full message is built only if the session has credit, the buy title is
   						// non-empty or the effective diag is non-zero. For example, a short
   						// abandoned transaction (diag 10) with no credit and no buy title sends
   						// only the default message.
   						if (s.credit != 0L || buyTitle.length() > 0 || effectiveDiag != 0L) {
   							Logger.log("Post: "+tabId+" "+Long.toString(st)+", "+Logger.redact("buy \""+buyTitle+"\" $"+Float.toString(buy)+", sell \""+sellTitle+"\" $"+Float.toString(sell))+", duration "+NumberUtil.formatDuration((et-st)*1000L, false)+", bytes "+rx.toString()+", diag "+tx.diag.toString());
   							sData = TrafficCore.app.getServer().buildFinalMessage(false, st, sessionId, tabId, s, tx);
   						} else {
        					Logger.log("Do not post: "+tabId+" "+Long.toString(st)+", "+Logger.redact("buy \""+buyTitle+"\" $"+Float.toString(buy)+", sell \""+sellTitle+"\" $"+Float.toString(sell))+", duration "+NumberUtil.formatDuration((et-st)*1000L, false)+", bytes "+rx.toString()+", diag "+tx.diag.toString());
        				}
	    				if (sData.length() > 0) {
	    					try {
	    						// A reply without mid reads as 2007, and only 1000 or 2005 count
	    						// as accepted. Any other reply ends the whole run and leaves the
	    						// remaining closed transactions at status 1 for a later run.
	    						Long mid = TrafficCore.app.getServer().sendMessage(sData).optLong("mid", 2007L);
	    						if(mid != 1000L && mid != 2005L) {
		    						Logger.log("Unable to post finals at this time");
		    						owner.postingFinals = false;
	    							Logger.flush();
		    						TaskLogger.end(this);
		    						return null;
	    						}
	    						// Ids are marked 2 only after an accepted reply; an exception
	    						// while sending leaves them at 1 and moves on to the next
	    						// transaction.
	    						for (Long idFinal : finalIds) {
	    							TrafficCore.app.getSessionStore().setTransactionStatus(idFinal, 2);
	    						}
	    					} catch (Exception e1) {
	    						Logger.logError(e1);
	    					} 
	    				}
	        		}
	        	}
	        }
		} catch (Throwable e) {
			Logger.logError(e);
		}

		owner.postingFinals = false;

		TaskLogger.end(this);
		return null;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// The background work is the whole posting run; no progress or result is reported.
		return postFinals(params);
	}
}
