/*
 * Models a Lisp-style cell that is either a pair of car and cdr links or an atom holding text or a
 * BigInteger, and prints a cell as parenthesized text. Atom constructors point car and cdr back at
 * the atom itself. The serializer walks cdr links until it reaches an atom.
 */
import java.math.BigInteger;
import java.util.Stack;

final class ConsCell {
    public ConsCell car = null;
    public ConsCell cdr = null;
    public boolean atom;
    public boolean numeric;
    public boolean marked = false;
    public String text = null;
    public BigInteger number = null;
    public Stack stack = null;
    private StringBuffer buffer = null;

    /**
     * Pair cells get empty text, so serialization prints them as lists, not as atoms.
     */
    public ConsCell(ConsCell argCar, ConsCell argCdr) {
        atom = false;
        numeric = false;
        car = argCar;
        cdr = argCdr;
        text = new String("");
        number = BigInteger.valueOf(0);
        stack = null;
    }
    
    public ConsCell(String string) {
        atom = true;
        numeric = false;
        text = new String(string);
        number = BigInteger.valueOf(0);
        car = this;
        cdr = this;
        stack = new Stack();
        stack.push(this);
    }
    
    public ConsCell(BigInteger bigInt) {
        atom = true;
        numeric = true;
        number = bigInt;
        text = number.toString();
        car = this;
        cdr = this;
        stack = new Stack();
        stack.push(this);
    }
	
	public final ConsCell second() { return cdr.car; }
	
	public final ConsCell third() { return cdr.cdr.car; }
	
	public final ConsCell fourth() { return cdr.cdr.cdr.car; }

	// true if this cell is, or contains, a ")" atom
	public final boolean isEnd() {
		// Atoms are tested first, which stops the recursion, because an atom's car and cdr are the
		// atom itself.
		if (atom) return text.equals(")");
		else if (car.isEnd() || cdr.isEnd()) return true;
		else return false;
	}

	public final String serialize() {
		// The buffer lives in a field so every recursive appendNode call appends to the same text.
		buffer = new StringBuffer();
		appendNode(this);
		String result = buffer.toString();
		buffer = null;
		return result;
	}
	
    private void appendNode(ConsCell node) {
		// An atom with empty text reaches the loop and prints "()": it appends '(', breaks, then
		// appends ')'.
		if (node.atom && !node.text.equals("")) {
			buffer.append(node.text);
			return;
		}

		// list elements are separated by spaces; the terminating atom is not printed
		for (char separator = '('; ; separator = ' ') {
    		buffer.append(separator);
    		if (node.atom) break;
    		appendNode(node.car);
    		node = node.cdr;
    		// The closing atom is dropped: pair(a, pair(b, "")) prints '(' a ' ' b, then breaks at
    		// the empty atom and appends ')', giving "(a b)".
    		if (node.atom) break;
    	}
    	buffer.append(')');
    }
    
}
