package format;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import lang.Context;
import lang.ObolException;
import lang.Symbol;
import lang.SymbolList;
import lang.SymbolTable;

import matcher.MatchTimeoutException;
import matcher.MismatchException;
import matcher.expr;

import tools.Debug;
import tools.MultiValueHashMap;

/**
 * Pool of received messages waiting to be claimed by receive expressions. Threads with no match
 * yet sleep on the waitingThreads monitor and are woken after each add or release.
 */
public class MessagePool {
    private static final String className = "format.MessagePool";

    private Debug            debugLog = new Debug(className);

    // pool entries are indexed a couple different ways for efficiency in
    // locating a matching entry
    private MultiValueHashMap entriesByTimestamp = new MultiValueHashMap(LinkedHashMap.class);
    private MultiValueHashMap entriesBySize   = new MultiValueHashMap();
    private MultiValueHashMap entriesByHostPort = new MultiValueHashMap();

    private Vector            entries   = new Vector();

    // Threads that are sleeping waiting for matches
    // - use LinkedHashSet, so that a given thread is only enqueued once
    private LinkedHashSet     waitingThreads = new LinkedHashSet();
    // counts wakeups, so a waiter skips its sleep when a message came in during its attempt
    private volatile long     notifications = 0;

    public final static int MATCH_SIZE = 0x0001;
    public final static int MATCH_BEFORE = 0x0010;
    /**
     * 0x0030 includes the 0x0010 bit of MATCH_BEFORE, so a test for that bit is also true for
     * MATCH_AFTER.
     */
    public final static int MATCH_AFTER  = 0x0030;
    public final static int MATCH_EXACTPEER = 0x0100;

    /**
     * Add a SymbolList to the pool, with a timestamp of now.
     * Notifies all waiting threads to check this message against their
     * recv expressions.
     */
    public void add(SymbolList message, Format format,
			PeerHandle peerHandle, String hostPort, long numberInSession)
	{
        // The entry is indexed under the pool lock before waiters are woken, so every woken thread
        // can see it.
        add(new MessagePoolEntry(message, format, peerHandle, hostPort, numberInSession));

		notifyWaiters();
    }

    /**
     * Add the MessagePoolEntry to the pool indexes without notifying waiters.
     */
    private synchronized void add(MessagePoolEntry entry) {
        // Each entry sits in the vector and all three indexes. remove() must clear all four.
        entries.add(entry);
        entriesByTimestamp.put(new Long(entry.getTimestamp()), entry);
        entriesBySize.put(new Integer(entry.getSize()), entry);
        entriesByHostPort.put(entry.getRemoteHostPort(), entry);
    }

    /**
     * The entries of that size, copied under the pool lock, since handler threads add to the live
     * list and remove() changes it while a match walks the copy.
     */
    private synchronized Iterator candidatesOfSize(int size) {
        ArrayList copy = new ArrayList();
        for (Iterator iter = entriesBySize.getAll(new Integer(size)); iter.hasNext();)
            copy.add(iter.next());
        return copy.iterator();
    }

    private void notifyWaiters() { 
        // wake up any existing waiting threads
		synchronized(waitingThreads) {
			notifications++;
			// notifyAll, because each waiter matches its own expression and a single woken thread
			// might not want this message.
			waitingThreads.notifyAll();
		}
    }

    /**
     * Waits for a match for {@code e} without a timeout.
     */
    public boolean waitFor(expr e, Context context)
      throws ObolException
    {
        return waitFor(e, context, null);
    }

    /**
     * Repeatedly attempt to find a match for the expression {@code e} until one
     * is found. Throws MatchTimeoutException if the timeout is exceeded.
     */
    public boolean waitFor(expr e, Context context, Map options)
      throws ObolException
    {
        // 0 means wait with no limit. Both the loop test and wait(0) treat it that way.
        long timeout = 0;
        boolean found = false;
        context.getSymbolTable();

        if (null != options) {
            if (options.containsKey("timeout")) {
                // "timeout" wins over "receive-timeout". Values must be decimal strings, or
                // parseLong throws NumberFormatException.
                timeout = Long.parseLong((String)options.get("timeout"));
            } else if (options.containsKey("receive-timeout")) {
                timeout = Long.parseLong((String)options.get("receive-timeout"));
            }

            // The " immediate " keys, spaces included, override any earlier timeout. The default
            // is 200.
            if (options.containsKey(" immediate ")) {
                if (options.containsKey(" immediate (timeout in ms) ")) {
                    timeout = Long.parseLong((String)options.get(" immediate (timeout in ms) "));
                } else {
                    int  defaultImmediateTimeout = 200;
                    timeout = defaultImmediateTimeout;
                }
            }
        }

        long startTime = System.currentTimeMillis();
        // For example, start 1000 with timeout 200 gives stop 1200.
        long stopTime  = startTime + timeout;

        // check the queued messages for a matching one
        Thread currentThread = Thread.currentThread();
        boolean addedToWaitingThreads = false;
        // check that this particular thread isn't already queued
        if (waitingThreads.contains(currentThread)) {
            debugLog.fatal(".waitFor(): ERROR: thread already present on waitlist!");
            throw new RuntimeException(className + ".waitFor(): ERROR: thread already present on waitlist!");
        }
        try {
            while (0 == timeout || (System.currentTimeMillis() <= stopTime)) {
                debugLog.debug(".waitFor(): Searching...");
                long seen = notifications;
                if (found = attemptMatch(e, context, options)) {
                    debugLog.debug(".waitFor(): Found!");
                    break;
                } else {
                    debugLog.debug(".waitFor(): Not found, going to sleep...");

                    synchronized ( waitingThreads ) {
                      if (false == addedToWaitingThreads) {
                        debugLog.debug(".waitFor(): Adding self to waitlist....");
                        waitingThreads.add(currentThread);
                        addedToWaitingThreads = true;
                      }
                      try {
                          // Each sleep lasts up to the full timeout, not the time remaining. Any
                          // wakeup, whether notify, timeout or spurious, leads to a new match
                          // attempt.
                          if (seen == notifications)
                              waitingThreads.wait(timeout);
                          debugLog.debug(".waitFor(): woke up.");
                      } catch (InterruptedException ie) {
                          // wait clears the interrupt status: put it back and stop waiting.
                          debugLog.debug(".waitFor(): got InterruptedException (stopping)");
                          currentThread.interrupt();
                          break;
                      }
                    }
                }
            } 
        /* finally clause:
            - cleanup: remove self from waiters.
        */
        } finally {
            // Runs even when attemptMatch throws, so the thread never stays on the waitlist and a
            // later waitFor does not trip the duplicate check.
            synchronized ( waitingThreads ) {
                debugLog.debug(".waitFor(): Removing self from waitlist....");
                waitingThreads.remove(currentThread);
            }
        }

        if (false == found) {
          if (0 == timeout || (System.currentTimeMillis() > stopTime)) {
              // normal timeout
              debugLog.debug(".waitFor(): timed out");
              throw new MatchTimeoutException(className + ".waitFor(): timed out");
          }
          throw new MismatchException(className + ".waitFor(): not found (shouldn't happen)");
        }

        return found;
    }

    /**
     * check if we have any messages bound to {@code e}, don't block.
     */
    public boolean attemptMatch(expr e, Context context, Map options)
      throws ObolException
    {
        // The matched entry is removed from the pool.
        return tryMatch(e, context, options, true);
    }

    /**
     * Iterate the entry pool, searching for an entry that matches {@code e},
     * {@code context} provides the bindings for e.
     * @param  e the {@code expr} to match
     * @param  context the {@code Context} to use while matching
     * @param  options match options ("match-timeout", "match-ordering",
     *                 ":ambigous-match-is-error"), may be null
     * @param  removeOnMatch if true, the matching entry will be removed from the pool.
     *                       if false, it remains in the pool.
     * @return true if a matching entry is found, false otherwise
     */
    private boolean tryMatch(expr e, Context context, Map options,
							boolean removeOnMatch)
      throws ObolException
    {
		boolean result = false;

		// use the size index to jump to the set of candidate messages
        int size = e.getSize();
		// Only entries whose size equals e.getSize() are candidates, none when there are no
		// messages of that size.
		Iterator candidatesBySize = candidatesOfSize(size);

        SymbolTable symbolTable = context.getSymbolTable();

        //---------------------------------------------------------------------
        // configure expression as receive expression, with state
        // matching if indicated by given options
		boolean orderedMatching = true; // always ordered, except when otherwise
										// specified
        long maxTime = 0;

        if (null != options) {
            if (options.containsKey("match-timeout")) {
                maxTime = Long.parseLong((String)options.get("match-timeout"));
				debugLog.debug(".attemptMatch(): setting matching timeout to "
					+ maxTime + "ms");
            }

            if (options.containsKey("match-ordering")) {
                String ordering = (String)options.get("match-ordering");
                if (!("ordered".equals(ordering) || "unordered".equals(ordering))) {
                    throw new ObolException(className + ".attemptMatch(): Unknown match-ordering property value \""
                        + ordering + "\"!");
                }
                orderedMatching = "ordered".equals(ordering);
				debugLog.debug(".attemptMatch(): using " + ordering + " matching");
            }
        }

        // Both settings are written on every call, so values from an earlier call reset to 0 and
        // ordered.
        e.setMaxTime(maxTime);
        e.setOrderedMatchState(orderedMatching);

		debugLog.debug(".attemptMatch(): initiating transaction");
		// Bindings made while matching are committed on a match. Otherwise the finally block
		// aborts them.
		symbolTable.transactionInit();
		try {
			// feed the candidates to the expr for matching
			for (Iterator iter = candidatesBySize; iter.hasNext();) {
				MessagePoolEntry n = (MessagePoolEntry) iter.next();
				// only look at unmatched entries
				if (n.matched)
					continue;

				// The entry lock stops two threads from claiming the same entry, hence the recheck
				// inside.
				synchronized (n) {
					// within synchronized region, we need to recheck
					// n.matched in case they changed underneath us:
					if (n.matched)
						continue;
								
					// if this one matches, remove the appropriate entries
					if (e.match(n.getMessage(), context)) {
						// OK! Found; the non-removing search claims nothing
						n.matched = removeOnMatch;

						if (removeOnMatch) {
							remove(n);
						}
						
						// Second, non-removing search, done once. The current entry is already
						// flagged matched and is skipped, so any hit means more than one entry fits e.
						boolean ambigousMatch = removeOnMatch && tryMatch(e, context, options, false);
						if (ambigousMatch) {
							// Only the presence of the key counts, not its value. Otherwise the
							// first entry found is kept.
							if (null != options && options.containsKey(":ambigous-match-is-error")) {
								debugLog.error("attemptMatch: ambiguous match!");
								throw new MismatchException(className + ".attemptMatch():ambiguous match!");
							} else {
								debugLog.warn("attemptMatch: ambiguous match, matching first found!");
							}
						}
						// a message that a stream handler read has no peer handle, and so no sender
						if (null != n.getPeerHandle()) e.setFromHint(n.getPeerHandle());
						else e.setFromHint((Symbol) null);
						
						result = true;
						debugLog.debug(".attemptMatch(): commiting transaction");
						symbolTable.transactionCommit();
						return result;
					}
					// drop what the failed attempt bound, so that it does not bind the next candidate
					symbolTable.transactionAbort();
					symbolTable.transactionInit();
				}
			}
			return result;
		}
		finally {
			// result is false both for no match and for any exception, including the ambiguity
			// error, so those bindings are rolled back.
			if (false == result) {
				// no match, drop the bindings made during this attempt
				debugLog.debug(".attemptMatch(): aborting transaction");
				symbolTable.transactionAbort();
			}
		}
    }

    /**
     * Collects the unmatched pool entries that match {@code e}, removing them
     * from the pool. Returns an empty list if none are found.
     */
    public List gatherCandidates(expr e, Context context) 
      throws ObolException
    {
        ArrayList result = new ArrayList();

        int size = e.getSize();

		Iterator candidatesBySize = candidatesOfSize(size);
		if (false == candidatesBySize.hasNext()) {
				debugLog.debug(".gatherCandidates(): No messages of size " 
					+ size);
			return result;
		}

		SymbolTable symbolTable = context.getSymbolTable();

		debugLog.debug(".gatherCandidates(): initiating transaction");
		symbolTable.transactionInit();
		try {
		// feed the candidates to the expr for matching
		for (Iterator iter = candidatesBySize; iter.hasNext();) {
			MessagePoolEntry n = (MessagePoolEntry) iter.next();
			// only look at unmatched entries
			if (n.matched)
				continue;
					
			synchronized (n) {
				if (n.matched)
					continue;

				try {
					//if this one matches, remove and return
					symbolTable.transactionInit();
					if (e.match(n.getMessage(), context)) {
						// OK! Found
						n.matched = true;
						remove(n);

						result.add(n);
					}
				} finally {
					// done testing for match, drop the bindings made by it
					symbolTable.transactionAbort();
				}
			}
        }
		} finally {
			// gathering binds nothing
			symbolTable.transactionAbort();
		}
        
        return result;
    }

    /** attempt to match the item indexed by {@code index} in candidate list {@code candidates}
     * for match to Expr {@code e} in the context {@code Context}.
     */
    public boolean chooseCandidate(expr e, Context context, List candidates, int index)
	{
        boolean result = false;
        MessagePoolEntry n = (MessagePoolEntry) candidates.get(index);

        SymbolTable symbolTable = context.getSymbolTable();

        symbolTable.transactionInit();

        boolean matched = false;
        try {
          matched = e.match(n.getMessage(), context);
        } catch (MismatchException me) {
        }

        if (matched) {
            n.matched = true;
            remove(n);
            candidates.remove(index);
            symbolTable.transactionCommit();
            releaseCandidates(candidates);
            result = true;
        } else {
            symbolTable.transactionAbort();
        }

        return result;
    }

	/**
	 * Re-adds each entry as unmatched, keeping its original timestamp. The list is cleared so the
	 * entries cannot be added twice. A null list is ignored.
	 */
	public void releaseCandidates(List candidates) {
		if (candidates != null) {
			for (Iterator iter = candidates.iterator();iter.hasNext();) {
				MessagePoolEntry next = (MessagePoolEntry) iter.next();
				next.matched = false;
				add(next);
			}
			candidates.clear();
			notifyWaiters();
		}
	}
	
    /**
     * Remove the given MessagePoolEntry from the queue
     * @return true if the item was found and removed successfully, false otherwise
     */
    synchronized public boolean remove(MessagePoolEntry n) {
      boolean result = false;

      result = entries.remove(n);

      // need to remove self from entriesBy* indexes explicitly
      entriesByTimestamp.removeAll(n);
      entriesBySize.removeAll(n);
      entriesByHostPort.removeAll(n);

      return result;
    }

    /**
     * Returns a string of the contents of the pool and threads waiting
     * on the pool. Intended for manual inspection, use at your own risk...
     */
    public String dump() {
        StringBuffer result = new StringBuffer();
        int entryCount = 0;

        for (Iterator iter = entries.iterator(); iter.hasNext();) {
            MessagePoolEntry entry = (MessagePoolEntry)iter.next();
            result.append("Entry " + entryCount + ": " 
              + entry.getMessage().dump() + "\n");
            entryCount++;
        }

        if (0 == entryCount) {
            result.append("No pool entries!\n");
        }

        // display any waiting threads
        int waitingCount = 0;

        for (Iterator iter = waitingThreads.iterator(); iter.hasNext();) {
            Object thread = iter.next();
            result.append("Thread waiting on pool: " + thread + "\n");
            waitingCount++;
        }

        if (0 == waitingCount) {
            result.append("No threads waiting on pool!\n");
        }

        return result.toString();
    }
}
