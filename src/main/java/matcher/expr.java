package matcher;

import format.Format;
import format.FormatException;
import format.PeerHandle;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import lang.Context;
import lang.ObolException;
import lang.PermutableList;
import lang.Symbol;
import lang.SymbolList;
import lang.SymbolTable;

import tools.Debug;

public class expr {

	private static final String className = "matcher.expr";

	/** Match a symbol against the corresponding message element. */
	public static final short MATCH_SYMBOL = 0;

	/**
	 * Check whether the corresponding symbol in the to-be-matched list has
	 * value. If yes: Just match it (just like MATCH_SYMBOL). If not: Assign it.
	 * Note that both the match and the assign operation may fail multiple times
	 * during expression evaluation.
	 * */
	public static final short MATCH_OR_ASSIGN_ANONYMOUS = 1;

	/**
	 * When executed, try to decrypt the message element
	 * to another matcher using the given key. If decryption succeeds and the
	 * result matches the given submatcher, this item succeeds, otherwise it
	 * fails.
	 * */
	public static final short MATCH_DECRYPTION = 2;

	/**
	 * Verify a signature over the given elements using the given key.
	 */
	public static final short MATCH_VERIFICATION = 3;

	/**
	 * Create a new, open and empty expression.
	 */ 
	public expr() {
		// A new expression starts open and empty, so items can be added until the first match.
		items = new PermutableList();
		open = true;
	}

	/**
	 * Symbol hinting at the sender of the message to be matched;
	 * may be null.
	 * */
	protected Symbol fromhint = null;
	private Debug debugLog = new Debug(className);
	private boolean ordered = true;
	private boolean open;
	private PermutableList items;
	private long maxTime = 0;

	/**
	 * Set maximum match time in ms. The maximum time is only checked
	 * when matching or decrypting an item. When items are added, the
	 * time is ignored. The default is 0 (no time restrictions)
	 * 
	 * @param maxms maximum match time in ms
	 */
	public void setMaxTime(long maxms) {
		maxTime = maxms;
	}
	
	/**
	 * Get maximum match time in ms
	 * 
	 * @return maximum match time in ms
	 */
	public long getMaxTime() {
		return maxTime;
	}

	/**
	 * Set the ordered match state for the local expression.
	 * Expressions are ordered by default, meaning that their
	 * corresponding value list is only believed
	 * if the items match from left to right. An unordered
	 * expression will accept any order of symbols to be matched.
	 * */
	public void setOrderedMatchState(boolean newstate) {
		if (newstate != ordered) {
			debugLog.debug(".setOrderedMatchState(): order state = "+newstate+"(true = ordered, false = unordered)");
		}
		ordered = newstate;
	}

	/**
	 * Return the expression's current match state, either ordered or
	 * unordered.
	 * */
	public boolean getOrderedMatchState() {
		return ordered;
	}

	/**
	 * Return the number of tokens that this expression consists of. This is
	 * required and useful when we match an expression to a concrete message.
	 * */

	public int getSize() {
		return items.size();
	}

	/**
	 * Guards the open/closed state. The add methods need it open; matchLeftRightOrder needs it
	 * closed.
	 */
	private void assertOpen(boolean b) {
		if (b != open) {
			debugLog
					.error(".assertOpen(): not open after all!");
			throw new RuntimeException(
					"matcher.expr.assertOpen(): not open after all!");
		}
	}

	public void addSymbolMatch(Symbol tmpl) {
		assertOpen(true);
		items.add(new MatchItem(MATCH_SYMBOL, new Object[] {tmpl}));
	}

	public void addAnonymousMatchOrAssign(Symbol tmpl) {
		assertOpen(true);
		items.add(new MatchItem(MATCH_OR_ASSIGN_ANONYMOUS, new Object[] {tmpl}));
	}

	public void addDecryption(Symbol cipherText, Symbol symKey, expr matches) {
		assertOpen(true);
		items.add(new MatchItem(MATCH_DECRYPTION, new Object[] {cipherText,symKey,matches}));
	}

	public void addVerification(Symbol sigItem, Symbol verKey, SymbolList tmpl) {
		assertOpen(true);
		items.add(new MatchItem(MATCH_VERIFICATION, new Object[] {sigItem,verKey,tmpl}));
	}

	/**
	 * Set a hint as to which network peer must have sent the
	 * message matched by this expression.
	 */
	public void setFromHint(Symbol hint) {
		fromhint = hint;
	}

	/**
	 * Use a peer handle to make it easier to keep track of the peer
	 * for sending.
	 */
	public void setFromHint(PeerHandle peerhandle) {
		// A new symbol is built only when the handle has none. It carries the handle as a
		// property, so assignSymbol can later find and close it.
		Symbol hint = peerhandle.getSymbol();
		if (null == hint) {
			hint = new Symbol();
			// conserve the peer handle by inserting it as
			// a property within the symbol
			hint.setProperty("peerhandle", peerhandle);
			// the handle's RemoteID is the "value" of the symbol
			hint.setValue(peerhandle.getRemoteID());
			// nodeIDs are type host
			hint.setProperty("type", "host");
			// no name for the symbol since it's a local hack anyway
		}
		setFromHint(hint);
	}

	/**
	 * Get this expression's sender hint, if available.
	 */
	public Symbol getFromHint() {
		return fromhint;
	}

	/**
	 * Compare this expression to the supplied list, see whether it matches or not.
	 */
	public boolean match(SymbolList msg, Context runContext) throws MismatchException {
		// maxTime is relative and turned into an absolute deadline here. For example, maxTime 500
		// at 10000 ms gives a deadline of 10500. A value of 0 stays 0 and means no deadline.
		long deadline = maxTime;
		if (deadline != 0) {
			deadline = System.currentTimeMillis() + deadline;
		}
		return matchTimed(msg, runContext, deadline);
	}
	
	private boolean matchTimed(SymbolList msg, Context runContext, long deadline) throws MismatchException {
		// Matching closes the expression. Any later add call throws, and matchLeftRightOrder
		// requires this closed state.
		open = false;
		// A message whose length differs from the item count can never match, in either order
		// mode.
		if (msg.size() != getSize())
			return false;

		// message and expression have the same number of items.

		if (ordered) {
			return matchLeftRightOrder(msg, runContext);
		}

		return matchAnyOrder(msg, runContext, deadline);
	}

	/**
	 * try to decrypt and verify all expression items of that type.
	 * 
	 * The function returns true if it could decrypt or verify one
	 * or more items, all of which succeeded. It returns false
	 * is either one or more decryptions/verifications failed,
	 * or if none could be executed at all.
	 * */

	public boolean matchDecryptAndVerifyOnly(Context runContext) 
		throws MismatchException {
		long deadline = this.getMaxTime();
		if (deadline != 0) {
			deadline = System.currentTimeMillis() + deadline;
		}
		return matchDecryptAndVerifyOnly(runContext, deadline);
	}
		
	/**
	 * deadline is absolute here, with 0 for none. The message is null throughout, so every
	 * decryption item must carry its ciphertext symbol and every verification item its signature
	 * symbol.
	 */
	public boolean matchDecryptAndVerifyOnly(Context runContext, long deadline) 
		throws MismatchException {
		boolean retval = false;
		open = false;
		if (ordered) {
			MatchItem cur;
			int i;
			int coresize = getSize();
			for (i = 0; i < coresize; i++) {
				cur = (MatchItem) items.get(i);
				// In ordered mode only decryption and verification items are allowed; any other
				// item type throws. With no items at all the result stays false.
				switch (cur.type) {
				case MATCH_DECRYPTION:
					retval = 
						decrypt(
								cur.getSymbol(0), 
								cur.getSymbol(1), 
								cur.getExpr(2), 
								null, 
								runContext, 
								i,
								0,
								false);
					break;
				case MATCH_VERIFICATION:
					retval = 
						verify(
								cur.getSymbol(0), 
								cur.getSymbol(1), 
								cur.getList(2),
								null, // no "reference" message
								runContext, 
								i);
					break;				
				default:
					throw new RuntimeException("matcher.expr.matchDecryptAndVerifyOnly(): Illegal match item  "+cur.type);
				}
				if (false == retval) {
					return retval;
				}
			}
			// retval is only true when at least one item ran and none failed.
			return retval;
		}

		PermutableList _tmpExpr = new PermutableList(items);

		debugLog.debug(".matchAnyOrder(): expr = "+dumpItems(_tmpExpr));

		boolean candidates[] = new boolean[_tmpExpr.size()]; // init false
		
		_tmpExpr.enablePermutation();
		
		while (_tmpExpr.hasNextPermutation()) {

			_tmpExpr.nextPermutation();
			PermutableList _attemptExpr = new PermutableList(_tmpExpr);
			
			debugLog.debug(".matchAnyOrder(): _tmpExpr = "+dumpItems(_attemptExpr));
		
			runContext.getSymbolTable().transactionInit();
			Arrays.fill(candidates, false); // erase all matches
			
			// decrypt each decryption candidate by each ciphertext.
			if (matchDecryptionsAnyOrder(_attemptExpr, null, candidates, deadline, runContext)) {
				if (removeFlagged(_attemptExpr, null, MATCH_DECRYPTION, candidates)) {
					candidates = new boolean[_tmpExpr.size()];
					Arrays.fill(candidates, false); // erase all matches
				}
				// verify each verification candidate by each ciphertext.
				if (matchVerificationsAnyOrder(_attemptExpr, null, candidates, deadline, runContext)) {
					runContext.getSymbolTable().transactionCommit();
					debugLog.debug(".matchAnyOrder(): match!");
					retval = true;
					break;
				}
			}
			runContext.getSymbolTable().transactionAbort();
		}
		return retval;
	}
			

	/**
	 * The original matcher that applies matching pairwise in the
	 * order that was given while creating the expression.
	 * 
	 * */
	protected boolean matchLeftRightOrder(SymbolList msg, Context runContext)
			throws MismatchException {

		assertOpen(false);
		boolean retval = false;

		int i;
		int coresize = getSize();
		if (msg.size() != coresize) {
			return false;
		}
		MatchItem cur;

		// Item i is matched against message element i only, and the first failing item ends the
		// match.
		for (i = 0; i < coresize; i++) {
			cur = (MatchItem) items.get(i);
			switch (cur.type) {
			case MATCH_SYMBOL:
				retval = matchSymbol(cur.getSymbol(), msg.getSymbol(i), runContext, i);
				break;
			case MATCH_OR_ASSIGN_ANONYMOUS:
				retval = assignSymbol(cur.getSymbol(), msg.getSymbol(i), runContext, i);
				break;
			case MATCH_DECRYPTION:
				retval = 
					decrypt(
							cur.getSymbol(0), 
							cur.getSymbol(1), 
							cur.getExpr(2), 
							msg, 
							runContext, 
							i,
							0,
							true);
				break;
			case MATCH_VERIFICATION:
				retval = 
					verify(
							cur.getSymbol(0), 
							cur.getSymbol(1), 
							cur.getList(2),
							msg, 
							runContext, 
							i);
				break;				
			}
			if (false == retval) {
				return false;	// match failed for this
			}
		}
		return true;
	}		

	
	
	/**
	 * Check if time has exceeded our deadline, and throw 
	 * a mismatchexception if we're above our time.
	 * 
	 * @param deadline absolute deadline in ms, 0 for none
	 * @throws MismatchException
	 */
	private void checkDeadline(long deadline) throws MismatchException {
		// A deadline of 0 disables the check. Otherwise it throws once the current time has passed
		// the deadline.
		if (deadline != 0) {
			if (deadline < System.currentTimeMillis()) {
				throw new MismatchException("matcher.expr.checkDeadline(): deadline exceeded ("+maxTime+" ms per match level");
			}
		}
	}
	/**
	 * Try to match the given SymbolList against this expression in 
	 * all possible orders. This function applies symbol retaining,
	 * i.e. when having matched a particular element in msg using
	 * the expression's symbol, the next match action will not
	 * respect that particular symbol anymore.
	 * 
	 * Symbol matches are done first; the remaining assignments,
	 * decryptions and verifications are then tried in every
	 * permutation of the remaining items until one succeeds.
	 */


	protected boolean matchAnyOrder(SymbolList msg, Context runContext, long deadline)
		throws MismatchException {

		// two copies of expression and message. The first copy is
		// used to applying the symbol values, the second copy is
		// used to remove the match items ... loop until match 

		PermutableList _tmpExpr = new PermutableList(items);
		SymbolList _tmpMsg = (SymbolList) msg.clone();

		debugLog.debug(".matchAnyOrder(): expr = "+dumpItems(_tmpExpr));
		debugLog.debug(".matchAnyOrder(): message = "+_tmpMsg.dumpList());
				
		// match all of expr's *unused* MATCH_SYMBOL elements,
		// symbol by symbol. The matched message elements are marked
		// as used so they cannot be used again.

		boolean candidates[] = new boolean[_tmpExpr.size()]; // init false
		Arrays.fill(candidates, false); // erase all matches

		// Symbol matches never depend on assignment order, so they are done once, before the
		// permutation loop. Their elements are then removed from both copies.
		if (matchSymbolsAnyOrder(_tmpExpr, _tmpMsg, candidates, deadline, runContext)) {
			debugLog.debug(".matchAnyOrder(): matchAll ok");
			
			// After a removal the lists are shorter, so a fresh all-false array is needed;
			// removeFlagged refuses arrays of the wrong length.
			if (removeFlagged(_tmpExpr, _tmpMsg, MATCH_SYMBOL,candidates)) {
				// "candidates" still have unassorted candidates, create a new array
				candidates = new boolean[_tmpExpr.size()];
				Arrays.fill(candidates, false); // erase all matches
			}
		} else {
			debugLog.debug(".matchAnyOrder(): NOT a match!");
			return false;
		}
		// assignments may depend on the order in which they are done, so
		// all permutations of the remaining items are tried. The first
		// success is a match; if all fail, it's no match.

		_tmpExpr.enablePermutation();
		
		while (_tmpExpr.hasNextPermutation()) {

			_tmpExpr.nextPermutation();
			// Each permutation works on fresh copies, so removals made by one attempt do not
			// shrink the lists seen by the next.
			PermutableList _attemptExpr = new PermutableList(_tmpExpr);
			SymbolList _attemptMsg = (SymbolList) _tmpMsg.clone();
			
			debugLog.debug(".matchAnyOrder(): _tmpExpr = "+dumpItems(_attemptExpr));
			debugLog.debug(".matchAnyOrder(): _tmpMsg  = "+_attemptMsg.dumpList());
		
			// Each permutation runs in its own symbol table transaction. Values assigned during a
			// failed permutation are rolled back by the abort below, so they never bias the next
			// permutation. Only a full success commits.
			runContext.getSymbolTable().transactionInit();
			Arrays.fill(candidates, false); // erase all matches
			// syntax element order is important. If we have something not
			// assigned, we must first do the assignments, then loop
			// until all elements are done (or failure)
			if (matchAssignsAnyOrder(_attemptExpr, _attemptMsg, candidates, deadline, runContext)) {
				if (removeFlagged(_attemptExpr, _attemptMsg, MATCH_OR_ASSIGN_ANONYMOUS, candidates)) {
					candidates = new boolean[_tmpExpr.size()];
					Arrays.fill(candidates, false); // erase all matches
				}
				// decrypt each decryption candidate by each ciphertext.
				if (matchDecryptionsAnyOrder(_attemptExpr, _attemptMsg, candidates, deadline, runContext)) {
					if (removeFlagged(_attemptExpr, _attemptMsg, MATCH_DECRYPTION, candidates)) {
						candidates = new boolean[_tmpExpr.size()];
						Arrays.fill(candidates, false); // erase all matches
					}
					// verify each verification candidate by each ciphertext.
					if (matchVerificationsAnyOrder(_attemptExpr, _attemptMsg, candidates, deadline, runContext)) {
						runContext.getSymbolTable().transactionCommit();
						debugLog.debug(".matchAnyOrder(): match!");
						return true;
					}
				}
			}
			runContext.getSymbolTable().transactionAbort();
		}
		debugLog.debug(".matchAnyOrder(): NOT a match!");
		return false
			;
	}


	/**
	 * Universal match item remover. Every flagged position whose
	 * expression item is of the given type is removed from the
	 * expression list and, if given, from the message list.
	 * 
	 *  @param list the list to be worked upon
	 *  @param msg the message elements, may be null (for verify and decrypt)
	 *  	if this is the case, no message elements will be removed
	 *  @param ofType match-elements of this type will be removed
	 *  @param candidates has to be of exactly the size of the (expr) list
	 *  @return true if anything was removed
	 */
	
	private boolean removeFlagged(List list, SymbolList msg, int ofType, boolean[] candidates) { 

		// the return value stating whether we could remove anything at all
		boolean retval = false;
		int listsize = list.size();
		
		// first,some simple safety checks
		if ((null != msg) && listsize != msg.size()) {
			debugLog.debug(".removeFlagged(): list mismatch!");
			return false; // size mismatch
		}
		if (candidates.length != listsize) {
			debugLog.debug(".removeFlagged(): candidate array size =  "
					+ candidates.length + ", but should be " + listsize);
			return false;
		}
		int i;
		MatchItem mi;

		// Walks downward so that removing position i never shifts a lower position that is still
		// to be visited. With candidates [true,false,true] and all three of the given type, index
		// 2 goes first, then index 0, leaving only the old index 1.
		for (i = listsize - 1; i >= 0; i--) {
			if (candidates[i]) {
				mi = (MatchItem) list.get(i);
				if (mi.type == ofType) {
					retval = true;
					if (null != msg) {
						msg.remove(i);
					}
					list.remove(i); // non-matches/non-candidates remain
				}
			}
		}
		return retval;
	}


	/**
	 * Try to match every MATCH_SYMBOL item against a message element
	 * that is not already flagged.
	 * 
	 * @param _tmpExpr expression elements
	 * @param _tmpMsg list of message elements to match
	 * @param candidates boolean array given by the caller, all items that
	 * match (and thus are to be removed) will have their positions in this
	 * array set to true; remaining elements in the array should all be
	 * false. it is the caller's business to check this
	 * 
	 * @return true if all sucessfully matched, whether or not items
	 * were flagged. specifically if no syntax elements of the given
	 * matchtype were found.
	 */
	private boolean matchSymbolsAnyOrder(List _tmpExpr, SymbolList _tmpMsg, boolean[] candidates, long deadline, Context runContext)
			throws MismatchException {
		int i;
		int j;
		MatchItem expElement;
		boolean found;
		int exprsize = _tmpExpr.size();
		for (i = 0; i < exprsize; i++) {
			expElement = (MatchItem)_tmpExpr.get(i);
			if (MATCH_SYMBOL == expElement.type) {
				found = false;
				checkDeadline(deadline);
				// each message element is used by at most one symbol item. The matched element is
				// moved to position i, so removeFlagged removes item and element together.
				for (j = 0; j < exprsize; j++) {
					if (!candidates[j]) {
						try {
							if (matchSymbol(expElement.getSymbol(), _tmpMsg.getSymbol(j), runContext, i)) {
								java.util.Collections.swap(_tmpMsg, i, j);
								candidates[i] = true;
								found = true;
								break;
							}
						} catch (MismatchException e) {
							debugLog.warn(".matchAnyOrder(): while SYMBOL, caught exception", e);
						}
					}
				}
				if (found == false) {
					// set/match not possible, failure
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Assign or match every MATCH_OR_ASSIGN_ANONYMOUS item against the
	 * message element at its own position. Returns also
	 * true if there were no assigns at all.
	 */

	private boolean matchAssignsAnyOrder(List _tmpExpr, SymbolList _tmpMsg, boolean[] candidates, long deadline, Context runContext)
			throws MismatchException {

		int i;
		MatchItem expElement;
		int exprsize = _tmpExpr.size();
		for (i = 0; i < exprsize; i++) {
			expElement = (MatchItem)_tmpExpr.get(i);
			if (MATCH_OR_ASSIGN_ANONYMOUS == expElement.type) {
				checkDeadline(deadline);
				// Only the message element at the item's own position is tried, so each
				// permutation of the expression gives another pairing, and removeFlagged removes
				// item and element together. Any failure ends the whole pass.
				try {
					if (assignSymbol(expElement.getSymbol(), _tmpMsg.getSymbol(i), runContext, i)) {
						candidates[i] = true;
					} else {
						return false;
					}
				} catch (MismatchException e) {
					debugLog.warn(".matchAnyOrder(): while MATCH_OR_ASSIGN, caught exception", e);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Try to decrypt some not yet flagged message element for every
	 * MATCH_DECRYPTION item. Returns false if any decryption item
	 * could not be satisfied.
	 */

	private boolean matchDecryptionsAnyOrder(List _tmpExpr, SymbolList _tmpMsg, boolean[] candidates, long deadline, Context runContext)
			throws MismatchException {

		int i;
		int j;
		MatchItem expElement;
		int exprsize = _tmpExpr.size();
		boolean retval;
		for (i = 0; i < exprsize; i++) {
			expElement = (MatchItem)_tmpExpr.get(i);
			if (MATCH_DECRYPTION == expElement.type) {
				retval = false;
				// Every unflagged message element is tried as ciphertext, and failures are only
				// logged. The item fails only if no element decrypts and matches.
				for (j = 0; j < exprsize; j++) {
					if (!candidates[j]) {
						checkDeadline(deadline);
						try {
							if (decrypt(
									expElement.getSymbol(0), 
									expElement.getSymbol(1), 
									expElement.getExpr(2), 
									_tmpMsg, 
									runContext, 
									j, 
									deadline,
									false)) {
								candidates[j] = true;
								retval = true;
								break;
							}
						} catch (MismatchException e) {
							debugLog.info(".matchAnyOrder(): while DECRYPTION, caught and ignored exception: ", e);							
						}
						// The deadline is checked again after each attempt, because a single
						// decryption can recurse into nested matches.
						checkDeadline(deadline);
					}
				}
				if (false == retval) {
					return false;
				}
			}
		}
		return true;
	}
	
	private boolean matchVerificationsAnyOrder(List _tmpExpr, SymbolList _tmpMsg, boolean[] candidates, long deadline, Context runContext)
		throws MismatchException {
		
		int i;
		int j;
		MatchItem expElement;
		int exprsize = _tmpExpr.size();
		boolean retval;
		for (i = 0; i < exprsize; i++) {
			expElement = (MatchItem)_tmpExpr.get(i);
			if (MATCH_VERIFICATION == expElement.type) {
				retval = false;
				for (j = 0; j < exprsize; j++) {
					if (!candidates[j]) {
						checkDeadline(deadline);
						try {
							if (verifyAnyOrder(
									expElement.getSymbol(0), 
									expElement.getSymbol(1), 
									expElement.getList(2), 
									_tmpMsg, 
									runContext, 
									j, // signature index in message
									deadline)) {
								candidates[j] = true;
								retval = true;
								break;
							}
						} catch (MismatchException e) {
							debugLog.info(".matchAnyOrder(): while VERIFICATION, caught and ignored exception: ", e);							
						}
					}
				}
				if (false == retval) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * match single values of symbols specifically taking into account
	 * any bound values that the symboltable might put in between.
	 * 
	 * We look up the symbols in the table and let the
	 * current format decide whether they match or not.
	 */

	protected boolean matchSymbol(Symbol tmplSym, Symbol msgSym, Context runContext, int index)
		throws MismatchException
	{
		boolean ok = false;

		SymbolTable st = runContext.getSymbolTable();
		Format fmt = runContext.getCurrentFormat();

		// FIXME: take rollback into account, tell symbol table to roll back
		// on match failure?
		if (st.exists(tmplSym)) {
			tmplSym = st.getSymbol(tmplSym);
		}
		if (tmplSym.isAnonymous()) {
			// only non-forced symbols can have implicit assignments
			if ((null != tmplSym.getValue()) && !tmplSym.getForcedState()) {
				// symbol in expression is set, so just match it
				ok = fmt.identicalElements(msgSym, tmplSym);
			} else {
				throw new MismatchException("matcher.expr.matchSymbol(): at index "+index+
						"symbol "+tmplSym+" anonymous unset or forced!");
			}
		} else {
			// just match symbols
			ok = fmt.identicalElements(msgSym, tmplSym);
		}
		return ok;
	}


	protected boolean assignSymbol(Symbol tmplSym, Symbol msgSym, Context runContext, int index)
		throws MismatchException
	{
		boolean ok = false;

		SymbolTable st = runContext.getSymbolTable();
		Format fmt = runContext.getCurrentFormat();

		// FIXME: take rollback into account, tell symbol table to roll back
		// on match failure?
		if (st.exists(tmplSym)) {
			tmplSym = st.getSymbol(tmplSym);
		}
		if (tmplSym.isAnonymous()) {
			// only non-forced symbols can have implicit assignments
			if ((null == tmplSym.getValue()) || tmplSym.getForcedState()) {
				debugLog.debug(".assignSymbol: assigning to symbol "+tmplSym.getName());
				// if there is an old handle lying around, close it and substitute it
				// with whatever it is now
				if (tmplSym.existProperty("peerhandle")) {
					debugLog.debug(".assignSymbol: closing old peerhandle associated with symbol "
							+tmplSym.getName());
					// peerhandle existed just before, so it must be there
					((PeerHandle) tmplSym.getProperty("peerhandle")).closeAll();
				}
				tmplSym.setValue(msgSym.getValue());
				// msg symbol's properties are merged into template symbol's
				// properties.
				msgSym.mergePropertiesTo(tmplSym);
				// Clearing the forced state marks the value as set, so a later matchSymbol on it
				// compares instead of throwing.
				tmplSym.setForcedState(false);
				// pre-believe: let the format check whether the
				// symbol is believable; the format will dig around in the
				// properties all by itself to find out what to do.
				if (tmplSym.existProperty(" prebelieve ")) {
					try {
						fmt.believe(runContext, tmplSym, null);
					} catch (FormatException e) {
						throw new MismatchException("matcher.expr.assignSymbol(): pre-believe failure (= mismatch)");
					}
				}
				// After assignment a symbol always has a type: the format's guess, or "binary"
				// when the guess is null.
				if (false == tmplSym.existProperty("type")) {
					String type = null;
					try {
						type = fmt.guessValueType(tmplSym);
					} catch (ObolException e) {
						throw (MismatchException) new MismatchException("matcher.expr.assignSymbol("+tmplSym+"...): caught "+e).initCause(e);
					}
					if (null == type) {
						type = "binary";
						// FIXME be type-safe!
						debugLog.warn(".assign: symbol "+tmplSym.getName()+"was typeless, defaults to binary ("+
								"this should really be done by the current format! Bad "+
						"format, bad!");
					}
					// set the type!
					tmplSym.setProperty("type", type);
				}
				ok = true;
			} else {
				debugLog.debug(".assignSymbol(): at index "+index+", MATCH_OR_ASSIGN_ANONYMOUS symbol "+tmplSym+
						" anonymous already set, matching instead!");
				ok = matchSymbol(tmplSym, msgSym, runContext, index);
			}
		} else {
			debugLog.debug(".assignSymbol(): at index "+index+", MATCH_OR_ASSIGN_ANONYMOUS symbol "+tmplSym+
					" anonymous already set, matching instead!");
			ok = matchSymbol(tmplSym, msgSym, runContext, index);
		}
		return ok;

	}
	
	/**
	 * binarize a ciphertext symbol, i.e. return the ciphertext
	 * as a byte array. If the symbol is not of type binary, the
	 * current format must guess its value to be binary, otherwise
	 * the ciphertext is rejected.
	 */

	private static byte[] binarizeCipherText(Symbol sym, Context runContext) throws MismatchException {
		// A value that is not typed binary is accepted only if the format guesses it to be binary.
		// It is then cast to byte[] as is.
		if (false == "binary".equals(sym.getType())) {
			try {
				String typeOut = runContext.getCurrentFormat().guessValueType(sym);
				if (false == "binary".equals(typeOut)) {
					throw new MismatchException("matcher.expr.binarizeCipherTextSymbol(): ciphertext value \""+
							typeOut+"\" not of binary type!");
				} 
			} catch (FormatException e) {
				throw (MismatchException) new MismatchException("matcher.expr.binarizeCipherTextSymbol(): caught while converting to binary: "+e).initCause(e);
			}
		}
		return (byte[]) sym.getValue();
	}
	
	/**
	 * decrypt: shortcut to 'still encoded' binary style cipher symbols
	 */
	protected boolean decrypt(
			Symbol cipherText, 
			Symbol symKey, 
			expr matchExpr, 
			SymbolList msg, 
			Context runContext, 
			int index,
			long deadline,
			boolean deep) 
		throws MismatchException {
		// we bail out if it's not of type binary
		byte[] cipherBytes = null;
		if (null != cipherText) {
			cipherBytes = binarizeCipherText(cipherText, runContext);
		}
		return decrypt(
				cipherBytes,
				symKey,
				matchExpr,
				msg,
				runContext,
				index,
				deadline,
				deep);

	}
	/**
	 * Decrypt the given ciphertext using the given key and match the
	 * decrypted message against the given subexpression.
	 * 
	 * @param cipherBytes the ciphertext, or null to take it from msg at index
	 * @param symKey the symbol containing the key by value
	 * @param matchExpr the match expression against which the decrypted
	 * message is matched
	 *
	 * @return true if decryption and match both succeeded
	 */

	protected boolean decrypt(
			byte[] cipherBytes,
			Symbol symKey, 
			expr matchExpr, 
			SymbolList msg, 
			Context runContext, 
			int index, 
			long deadline,
			boolean deep) 
	throws MismatchException {
		boolean retval = false;
		
		// The key is checked before any ciphertext is read. A value that is not a
		// java.security.Key ends the match at once.
		if (false == Key.class.isAssignableFrom(symKey.getValue().getClass())) {
			throw new MismatchException("matcher.expr.decrypt(): symbol \""+symKey.getName()+
					"\"'s value not assignable to java.security.Key!");
		}
	
		// A null ciphertext means the element at index of msg is used. Callers that pass a null
		// msg must therefore supply the ciphertext symbol themselves.
		if (null == cipherBytes) {
			cipherBytes = binarizeCipherText(msg.getSymbol(index), runContext);
		} 
	
		InputStream cipherIn = null;
		ByteArrayInputStream eis = null;
		Format fmt = runContext.getCurrentFormat();
	
		try {
			// this may fail in a number of ways ...
			eis = new ByteArrayInputStream(cipherBytes);
			cipherIn = fmt.getLinkedCipherInputStream(symKey, eis);
			
			fmt.preCrypto();
			SymbolList msgList;
			try {
				// With deep false, a failed receive is only logged and gives msgList null, which
				// means "no match". This lets the any-order search go on to the next candidate
				// element. With deep true, the failure goes to the outer catch and leaves as a
				// MismatchException.
				if (false == deep) {
					// symlist is the shallow, encrypted content we
					// are decrypting.  what we really want is the
					// deep symlist that is contained within the
					// shallow symlist's item identified by "index"
					try {
						PeerHandle peerhandle = PeerHandle.getInstance(fmt, cipherIn, null);
						msgList = peerhandle.receive();
														
					} catch (Exception e) {
						// ignore upon failure, result of decrypt will be "no match"
						msgList = null;
						debugLog.warn(".decrypt(): caught and ignored exception (Are you sure you decrypt a ciphertext, not an encoded binary value that is a ciphertext (i.e. a message)?):", e);
					}
					
				} else {
					// symlist is really the deep, fully depackaged symlist that we are supposed
					// to be decrypting.
					msgList = PeerHandle.getInstance(fmt, cipherIn, null).receive();
				}
			} finally {
				fmt.postCrypto();
				cipherIn.close();
				eis.close();
			}
			if (null != msgList) { // decryption and topformat success
				debugLog.debug(".decrypt(): decrypted, now matching + "+matchExpr.dump());
				// decryption succeed, now match the decrypted list
				// to the encryption subexpression
				// if we're in unordered mode, we set this also in the decryption
				// subexpression.
				boolean keepOrder = matchExpr.getOrderedMatchState();
				// The subexpression borrows this expression's ordered state for the nested match.
				// Its own setting is put back afterwards, so other callers of the same
				// subexpression still see it.
				matchExpr.setOrderedMatchState(getOrderedMatchState());
				try {
					retval = matchExpr.matchTimed(msgList, runContext, deadline);
				} finally {
					matchExpr.setOrderedMatchState(keepOrder);
				}
				debugLog.debug(".decrypt(): matching success = "+retval);
			} 
		} catch (Exception e) {
			throw (MismatchException) new MismatchException().initCause(e);
		} 
		return retval;
	}


	/**
	 * execute a signature verification based on propery and value
	 * settings in the signature verification. The verifying key
	 * may not be a PrivateKey.
	 * */

	protected boolean verify(
			Symbol sigSym, 
			Symbol verifyKey, 
			SymbolList tmpl,
			SymbolList msg,
			Context runContext,  // for recursion, same context as for normal matches
			int sigIndex
	) throws MismatchException {
		boolean retval = false;

		// A private key is rejected before anything is read. The signature must be typed binary,
		// and a failure inside the format's verify counts as no match, not as an exception.
		if (PrivateKey.class.isAssignableFrom(verifyKey.getValue().getClass())) {
			throw new MismatchException("matcher.expr.verify(): symbol \""+verifyKey.getName()+
					"\"'s cannot verify with java.security.PrivateKey!");
		}
		if (null == sigSym) {
			sigSym = msg.getSymbol(sigIndex);
		}
		if (false == "binary".equals(sigSym.getType())) {
			throw new MismatchException("matcher.expr.verify(): signature value must be of of binary type, not \""+sigSym.getType()+"\"");
		}

		try {
			Format fmt = runContext.getCurrentFormat();
			if (fmt.verify((byte[]) sigSym.getValue(), verifyKey, tmpl)) {
				retval = true;
			}
		} catch (Exception e) {
			// ignore upon failure, result of verify will be "no match"
			debugLog.info(".verify(): caught and ignored ", e);
		} 
		return retval;
	}

	/**
	 * execute a signature verification in all possible orders based on propery 
	 * and value settings in the signature verification.
	 * 
	 * The template is cloned before being permuted.
	 *
	 * @param sigSym the element of msg that contains the signature
	 * @param verifyKey the key to use for verification
	 * @param tmpl Signature template of arbitrary order
	 * @param msg the message
	 * @param runContext  for recursion, same context as for normal matches
	 * @param sigIndex index in the message
	 *
	 * @return true if verified using any valid permutation of the template,
	 * 	false otherwise
	 * */

	protected boolean verifyAnyOrder(
			Symbol sigSym, 
			Symbol verifyKey, 
			SymbolList tmpl,
			SymbolList msg,
			Context runContext,  
			int sigIndex,
			long deadline
	) throws MismatchException {
		
		SymbolList _tmplAll;
		boolean retval = false;
		
		// The template is cloned so that permuting it never reorders the caller's list.
		_tmplAll = (SymbolList) tmpl.clone();
		
		_tmplAll.enablePermutation();
		
		// Each permutation of the template is tried in turn, and the first one that verifies ends
		// the loop.
		while (_tmplAll.nextPermutation()) {
			try {
				if (verify(sigSym, verifyKey, _tmplAll, msg, runContext, sigIndex)) {
					retval = true;
					break;
				}
			} catch (MismatchException e) {
				// ignore upon failure, result of verify will be "no match"
				debugLog.info(".verifyAnyOrder(): caught and ignored ", e);
			} 
			checkDeadline(deadline);
		}
		return retval;
	}


	/**
	 * dump the match expression to a string representation 
	 */

	public String dump() {
		return dumpItems(items);
	}
	
	private String dumpItems(List items) {
		StringBuffer dump = new StringBuffer();
		Iterator i = items.iterator();
		MatchItem cur;
		while (i.hasNext()) {
			dump.append("(");
			cur = (MatchItem) i.next();
			switch (cur.type) {
			case MATCH_SYMBOL:
				dump.append("Match "); dump.append(cur.getSymbol().getName());
				break;
			case MATCH_OR_ASSIGN_ANONYMOUS:
				dump.append("MatchOrAssign "); dump.append(cur.getSymbol().getName());
				break;
			case MATCH_DECRYPTION:
				dump.append("Decryption key="); dump.append(cur.getSymbol(1).getName());
				// Only direct self-reference is detected here. A decryption item whose
				// subexpression is this same expression would otherwise recurse forever.
				if (cur.getExpr(2) == this) {
					throw new RuntimeException("matcher.expr.dump(): circular reference!");
				}
				dump.append(" submatch="); dump.append(cur.getExpr(2).dump());
				break;
			case MATCH_VERIFICATION:
				dump.append("Verify key="); dump.append(cur.getSymbol(1).getName());
				dump.append(" submatch="); dump.append(cur.getList(2).dump());
				break;
			}
			dump.append(")");
		}
		return dump.toString();
	}
}
