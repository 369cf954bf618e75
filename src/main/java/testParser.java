import format.FormatBase;

import java.io.DataInputStream;

import lang.ObolException;
import lang.SimpleContext;

import parser.ObolParser;
import parser.Parser;

public class testParser {
    /** Simple test program for the parser.
     * Reads input from stdin and parses it as toplevel elements.
     * Reports any errors thrown back to the user on stderr.
     **/
    public static void main(String[] args) throws Exception {
        DataInputStream in = new DataInputStream(System.in);
        Parser parser = ObolParser.getInstance(in);
        parser.setRuntime(lang.Runtime.getInstance());
        // The context is built on the "serialization" format instance.
        parser.setCurrentContext(new SimpleContext(FormatBase.getInstance("serialization")));
        try {
            // All of stdin is parsed as toplevel elements; on an ObolException the parser's line
            // and column show where input stopped.
            parser.parse("toplevel");
        }
        catch (ObolException oe) {
            System.err.println("Caught "+oe+" at "+parser.getCurrentInputLine()+":"+parser.getCurrentInputColumn());
            oe.printStackTrace();
        }
    }
}
