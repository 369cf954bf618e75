import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lang.API;
import lang.LoadedScriptInfo;
import lang.ObolException;
import lang.ReturnValue;
import lang.ScriptHandle;

import tools.Base64;
import tools.Debug;

public class testScript {
    /** testScript - a program for testing OBOL scripts.
     * Read a script text file, load it, set any input arguments, execute it until done,
     * and print the script's output values.
     **/

    private static final String programName = "testScript";
    private static final String cvsId = "$Id: testScript.java,v 1.17 2006/04/07 22:01:39 jdoe Exp $";

    private static Debug debug = new Debug();

    /** The help text string used by this program. **/
    public static String helpText = 
        "Usage:  java " +
        programName +
        " <args> <scriptfile> <script-params>\n" +
        "    <args> are:\n" +
        "        -h\tthis help text\n" +
        "        -v\tbe verbose\n" +
        "        -V\tprint version and exit\n" +
        "        -n <name>\tname of script to execute, instead of first found\n" +
        "        -r <ver>\tversion of script to execute, instead of first found\n" +
        "        -D <name>=<level>  set debug level for a named debug facility\n" +
        "             (can appear multiple times) See tools.Debug class docs.\n" +
        "    <scriptfile> - an obol script filename\n" +
        "    <script-params> - script input arguments, of the form \"key=value\"."
        ;

    /** Check for any whitespace characters in the input string. **/
    private static boolean hasWhitespace(String str) {
        // An empty string has no whitespace and passes the key check.
        for (int i = 0; i < str.length(); i++)
            if (Character.isWhitespace(str.charAt(i)))
                return true;
        return false;
    }

    /** Strip single or double quotes from beginning and end of string, if at least one each present. **/
    private static String stripQuotes(String str) {
        // Only a matching pair is removed, one level per call; 'x" is returned unchanged, and an
        // empty string comes back as is.
        if (1 < str.length()) {
            int end = str.length() - 1;
            if (('"' == str.charAt(0) && '"' == str.charAt(end)) || 
                    ('\'' == str.charAt(0) && '\'' == str.charAt(end)))
                str = str.substring(1, end);
        }
        return str;
    }

    /** 
     * Given some input that may be Base-64 encoded, decode it if it is wrapped in '|' characters,
     * else return original input unchanged.
     **/
    private static Object decodeBase64Value(String value) {
        int end = value.length() - 1;
        // Returns the decoded form when a value of two or more characters has '|' at both ends,
        // otherwise the same String ("" and "|" too), so map values need not all be Strings.
        if (0 < end && '|' == value.charAt(0) && '|'  == value.charAt(end)) {
            return Base64.decode(value.substring(1, end));
        } 
        return value;
    }

    /** Run over input args (starting at given offset) and turn them into map entries as "key=value".
     * Keys are checked for whitespace; values have surrounding single or double quotes stripped
     * and are Base-64 decoded if wrapped in '|' characters.
     * @param args Input arg array.
     * @param offset Offset in input array of the first script input arg, formatted as "name=value".
     * @return The output map. If there are no input args after given offset, the map will be empty.
     **/
    private static Map mapifyArgs(String[] args, int offset) {
        // Capacity is the number of script arguments, zero when the file name is the last
        // argument.
        HashMap map = new HashMap(args.length - offset);
        for (int i = offset; i < args.length; i++) {
            // Only the first '=' splits, so a value may hold '=' (Base64 padding); "a" and "a="
            // are rejected.
            String[] keyAndValue = args[i].split("=", 2);
            if (null == keyAndValue || 2 != keyAndValue.length || 0 == keyAndValue[1].length()) {
                throw new RuntimeException(programName + ".mapifyArgs(): Bogus argument \"" +
                        args[i] + "\"!");
            }
            String key = keyAndValue[0];
            if (hasWhitespace(key)) {
                throw new RuntimeException(programName + ".mapifyArgs(): Whitespace in key" +
                        " part of arg \"" + args[i] + "\"!");
            }
            // Quotes are stripped twice, so a value quoted for the shell and again inside loses
            // both pairs, e.g. "'v'" becomes v; the '|' test runs on the stripped text.
            map.put(key, decodeBase64Value(stripQuotes(stripQuotes(keyAndValue[1]))));
        }
        return map;
    }

    /** Join an iterator's objects (that implement toString()) together, returning a string of them
     * in iterator order separated by commas.
     **/
    private static String joinValues(Iterator iter) {
        return joinValuesQuoted(iter, false);
    }

    /** Join an iterator's objects (that implement toString()) together, returning a string of them
     * in iterator order separated by commas.
     * @param iter The iterator whose objects to join.
     * @param quote If true, will wrap quote marks (") around each object in the list.
     **/
    private static String joinValuesQuoted(Iterator iter, boolean quote) {
        // The separator goes only between items, so an empty iterator yields an empty string.
        StringBuffer buf = new StringBuffer();
        while (iter.hasNext()) {
            if (quote)
                buf.append('"');
            buf.append(iter.next().toString());
            if (quote)
                buf.append('"');
            if (iter.hasNext())
                buf.append(", ");
        }
        return buf.toString();
    }

    /** App entry point. **/
    public static void main(String[] args) throws Exception
    {
        try {
            mainLoop(args);
        } catch (Exception e) {
            // The trace is printed here, then the exception is rethrown so the JVM still exits
            // with a nonzero status.
            e.printStackTrace();
            throw e;
        }
    }

    /** The application logic body of main(). **/
    public static void mainLoop(String args[]) throws Exception
    {
        String scriptFile = null;
        String scriptVersion = null;
        String specifiedName = null;
        Map inputs = null;

        int arg_i = 0;
        boolean ok = true;
        int optionCount = 0;

        // No arguments at all prints help and exits with status 0, the same as -h.
        if (0 == args.length) {
            System.out.println(helpText);
            System.exit(0);
        }

        for (; arg_i < args.length; arg_i++) {
            String arg = args[arg_i];
            // The first argument not starting with '-' ends option parsing and is taken as the
            // script file; everything after it goes to mapifyArgs, even if it starts with '-'.
            if (false == arg.startsWith("-"))
                break;

            if ("-h".equals(arg)) {
                System.out.println(helpText);
                System.exit(0);
            } else if ("-v".equals(arg)) {
                // accepted, but has no effect
            } else if ("-V".equals(arg)) {
                System.out.println(programName+" version: "+cvsId);
                System.exit(0);
            } else if ("-n".equals(arg)) {
                // True when the option is the last argument, so no value follows it.
                if (0 == (arg_i + 1 < args.length ? 1 : 0)) {
                    System.err.println("ERROR: Missing script name argument.");
                    ok = false;
                } else {
                    // The pre-increment consumes the value so the loop skips over it.
                    specifiedName = stripQuotes(args[++arg_i]);
                }
                optionCount++;
            } else if ("-r".equals(arg)) {
                if (0 == (arg_i + 1 < args.length ? 1 : 0)) {
                    System.err.println("ERROR: Missing script version argument.");
                    ok = false;
                } else {
                    scriptVersion = stripQuotes(args[++arg_i]);
                }
                optionCount++;
            } else if ("-D".equals(arg)) {
                if (0 == (arg_i + 1 < args.length ? 1 : 0)) {
                    System.err.println("ERROR: Missing debug name facility and level argument!");
                    System.err.println("       Available facilities: "+Debug.getNames());
                    ok = false;
                } else {
                    String debugSpec = args[++arg_i];
                    // Unlike script inputs, exactly one '=' is required.
                    String[] debugFacAndLevel = debugSpec.split("=");
                    if (2 != debugFacAndLevel.length) {
                        System.err.println("ERROR: -D option must have \"debug-name=level\" syntax!");
                        ok = false;
                    } else {
                        Debug.setLevel(debugFacAndLevel[0], debugFacAndLevel[1]);
                   }
                }
                optionCount++;
            } else {
                // Errors are collected in ok rather than exiting at once, so every bad option is
                // reported before help is shown.
                ok = false;
                System.err.println(programName + ": Unrecognized argument \"" + arg + "\"!");
            }
        }

        // arg_i at or past the end means the options used up every argument, e.g. "-n foo" leaves
        // arg_i at 2 of 2, so no file name remains.
        if ((0 != optionCount && optionCount == args.length - 1) || arg_i >= args.length) {
            System.err.println(programName + ": ERROR: Missing filename argument.");
            ok = false;
        }

        if (false == ok) {
            System.out.println(helpText);
            System.exit(1);
        }

        scriptFile = args[arg_i++];

        inputs = mapifyArgs(args, arg_i);

        API runtime = lang.Runtime.getInstance();

        System.err.println(programName + ": Loading script(s) from file \"" + scriptFile + "\"");
        LoadedScriptInfo[] slis = runtime.loadScripts(scriptFile);
        // Only a null result counts as no scripts; otherwise the first entry supplies the default
        // name.
        if (null == slis) {
            System.err.println(programName + ": *** no scripts found in input file!");
            System.exit(1);
        }
        LoadedScriptInfo sli = slis[0];
        // Without -n the first script loaded from the file is the one run.
        if (null == specifiedName)
            specifiedName = sli.getName();

        for (Iterator iter = runtime.getInfoIterator(); iter.hasNext(); ) {
            LoadedScriptInfo info = ((LoadedScriptInfo) iter.next());
            System.err.println(programName + ": Runtime loaded script:\n" + info.dumpAll());
        }

        ScriptHandle handle = runtime.getScriptInstance(specifiedName, scriptVersion);
        if (null == handle) {
            if (null != specifiedName)
                System.err.println(programName + ": *** no script named \"" + specifiedName + "\" found in input file!");
            if (null != scriptVersion)
                System.err.println(programName + ": *** no script of version " + scriptVersion + " found in input file!");
            System.exit(1);
        }

        System.err.println(programName + ": Selected this script: " + handle.getScriptInfo().dumpAll() + "\n...");

        // All command-line inputs are applied before start; if any required symbol is still unset
        // the run is refused with exit status 1.
        if (false == handle.setMissingInputRequirements(inputs)) {
            Set missingArgs = handle.getMissingInputRequirements();
            System.err.println(programName + ": *** There are " + missingArgs.size() +
                    " missing " + "input symbols: " + joinValues(missingArgs.iterator()));
            System.err.println(programName + ": *** Please rectify and retry.");
            System.exit(1);
        }

        System.err.println(programName + ": Starting script \"" + specifiedName +
                "\"" + " with " + inputs.size() + " input arguments " + 
                joinValuesQuoted(inputs.keySet().iterator(), true) + " ...");
        handle.startExecution();

        try {
            int status;

            // The loop ends only when a returned status carries TERMINATED.
            do {
                status = handle.waitForStatus(ScriptHandle.RESULTS | ScriptHandle.INPUT_REQUIRED);

                if (0 != (status & ScriptHandle.ERROR))
                    throw new RuntimeException(programName + ": Error status set");

                if (0 != (status & ScriptHandle.RESULTS))
                    System.err.println(programName + ": Results available");

                if (0 != (status & ScriptHandle.INPUT_REQUIRED)) {
                    Set missingArgs = handle.getMissingInputRequirements();
                    System.err.println(programName + ": Script require more input: "
                            + joinValues(missingArgs.iterator()));
                    // No new inputs arrive during the run, so a mid-run request succeeds only if
                    // the same map already holds the newly required symbols; otherwise the program
                    // exits with status 1.
                    if (false == handle.setMissingInputRequirements(inputs)) {
                        missingArgs = handle.getMissingInputRequirements();
                        System.err.println(programName + ": ERROR: There are still " + missingArgs.size() +
                                " missing " + "input symbols: " + joinValues(missingArgs.iterator()));
                        System.err.println("\nPlease rectify and retry.");
                        System.exit(1);
                    }
                    System.err.println(programName + ": Required input provided, continuing.");
                    handle.continueExecution();
                }

            } while (0 == (status & ScriptHandle.TERMINATED));
            System.err.println("\n" + programName + ": Script is done.");

            Map resultSpec = handle.getResultSpecification();
            System.out.println(programName + ": Script \"" + specifiedName + "\" returned " +
                    resultSpec.size() + " values: ");
            // Numbering starts at 1 and advances in the for header together with the iterator.
            int i = 1;
            for (Iterator iter = resultSpec.keySet().iterator(); iter.hasNext(); i++) {
                String key = (String) iter.next();
                ReturnValue val = handle.getSymbol(key);
                System.out.print("   " + i + " ReturnValue \"" + key + "\"");
                // A symbol that is absent or holds a null value is reported as unset instead of
                // dumped.
                if (null == val || null == val.getValue())
                    System.out.println(" has NO value set!");
                else
                    System.out.println(" = " + val.dumpValue());
            }

        } catch (ObolException obolExcept) {
            // Only ObolException is handled here; the error-status RuntimeException propagates to
            // main, which prints and rethrows it.
            int[] pos = handle.getCurrentPosition();
            System.err.println(programName + "Caught " + obolExcept + " at " + pos[0] + ":" + pos[1]);
            obolExcept.printStackTrace();
            System.exit(1);
        }

        System.err.println("\n" + programName + ": Done.");
    }
}
