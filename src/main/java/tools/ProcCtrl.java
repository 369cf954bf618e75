/*
 * Runs external interactive programs, such as Lisp or Python interpreters, as named child
 * processes and exchanges text with them line by line. A command must first be registered in a
 * static table that maps its short name to a full executable path and a prompt regex. That table
 * can be locked against further registration. startProc looks up the registration, launches the
 * program and wraps its pipes in a proc record stored under a caller-chosen name. eval then writes
 * one line to stdin and collects stdout lines until one line fully matches the prompt regex,
 * optionally failing when stderr already holds bytes.
 */
package tools;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public class ProcCtrl {
    /**
     * Prefixes every exception message and names the Debug logger.
     */
    private final static String CLASS_NAME = "tools.ProcCtrl";

    /**
     * Per-instance map from a process name to its proc record. startProc adds entries and nothing
     * in this class removes them, so a name stays taken for the life of this instance.
     */
    private Hashtable procs = new Hashtable(3);
    private Debug debug = new Debug(CLASS_NAME);

    /**
     * Static table shared by all instances, mapping command name to prompt regex source. Its
     * monitor also guards the writes to allowedPaths and locked. An empty pattern stored here is
     * read back as null by getAllowedPromptPattern.
     */
    private static Hashtable allowedPrompts = new Hashtable(3);
    /**
     * Maps command name to full executable path. It is always written together with
     * allowedPrompts, so a name that isAllowed reports also has a path.
     */
    private static Hashtable allowedPaths = new Hashtable(3);
    /**
     * Fallback prompt regexes, used when registration passes a null pattern. Keys must be lower
     * case because the lookup lower-cases the command name.
     */
    private static HashMap   defaultPrompts = new HashMap(7);
    /**
     * Set only by lockAllowedCommands and never cleared. Once it is set, every later registration
     * throws.
     */
    private static volatile boolean locked = false;
    private static volatile boolean shuttingDown;

    /**
     * Callers test these patterns with matches(), so each one must cover the whole prompt line.
     * For example, CMUCL matches "* ", CLISP matches "[1]> ", and ALLEGRO matches both
     * "CL-USER(1): " and "[1] CL-USER(2): ". SBCL accepts either the CMUCL or the Allegro form,
     * and GCL matches ">" or ">>".
     */
    public static final String
    DEFAULT_PROMPT_PATTERN = "^[^:>\\*\\]]*[:>\\*\\]] *",
    ALLEGRO_PROMPT_PATTERN = "^(\\[\\d+[ci]?\\] )?[^ ]+\\(\\d+\\): ",
    ARMEDBEAR_PROMPT_PATTERN = ALLEGRO_PROMPT_PATTERN,
    CLISP_PROMPT_PATTERN   = "^[^>\\*\\]]*\\[\\d+\\]> ",
    CMUCL_PROMPT_PATTERN   = "^\\* |^\\d+\\] ",
    SBCL_PROMPT_PATTERN    = "^\\* |^\\d+\\] |" + ALLEGRO_PROMPT_PATTERN,
    PYTHON_PROMPT_PATTERN  = "^[>]+ ",
    GCL_PROMPT_PATTERN     = "^[>]+";

    static {
        defaultPrompts.put("allegro",    ALLEGRO_PROMPT_PATTERN);
        defaultPrompts.put("alisp",      ALLEGRO_PROMPT_PATTERN);
        defaultPrompts.put("mlisp",      ALLEGRO_PROMPT_PATTERN);
        defaultPrompts.put("abcl",       ARMEDBEAR_PROMPT_PATTERN);
        defaultPrompts.put("armedbear",  ARMEDBEAR_PROMPT_PATTERN);
        defaultPrompts.put("clisp",      CLISP_PROMPT_PATTERN);
        defaultPrompts.put("cmucl",      CMUCL_PROMPT_PATTERN);
        defaultPrompts.put("sbcl",       SBCL_PROMPT_PATTERN);
        defaultPrompts.put("gcl",        GCL_PROMPT_PATTERN);
        defaultPrompts.put("python",     PYTHON_PROMPT_PATTERN);
        defaultPrompts.put("jython",     PYTHON_PROMPT_PATTERN);
    }


    /**
     * registerAllowedCommands()
     *
     * This method lets others register command names that can be executed.
     *
     * Warning: we do absolutely no checking for the promptPattern!!!
     */

    public static void registerAllowedCommands(String command,
                                               String fullPath,
                                               String promptPattern) {

        if (null == command) {
            throw new IllegalArgumentException(CLASS_NAME +
                                               ".registerAllowedCommands: " +
                                               "null command name!");
        }
        if (null == fullPath) {
            throw new IllegalArgumentException(CLASS_NAME +
                                               ".registerAllowedCommands: " +
                                               "null path to command!");
        }

        // Only a null pattern falls back to defaultPrompts. For example, "SBCL" gets the sbcl
        // pattern, while an unknown name with no pattern is rejected before anything is stored.
        if (null == promptPattern) {
            final String name = command.toLowerCase();
            if (false == defaultPrompts.containsKey(name)) {
                throw new IllegalArgumentException(CLASS_NAME +
                                                   ".registerAllowedCommands: "+
                                                   "null prompt regexp (and "+
                                                   "no defaults for \""+
                                                   name+"\")!");
            }
            promptPattern = (String)defaultPrompts.get(name);
        }

        // This is a plain string suffix test: "sbcl" with "/usr/bin/sbcl" passes and
        // "/usr/bin/sbcl2" fails. No path separator is required before the name.
        if (false == fullPath.endsWith(command)) {
            throw new IllegalArgumentException(CLASS_NAME +
                                               ".registerAllowedCommands(): "+
                                               "path  \"" + fullPath +
                                               "\"' must end with command \"" +
                                               command + "\"");
        }

        // Validation runs outside the lock. The locked test and both puts run under one monitor,
        // so locking cannot slip between them and the two tables gain entries together.
        // Registering a name again overwrites both of its entries.
        synchronized (allowedPrompts) {
            if (locked) {
                throw new RuntimeException(CLASS_NAME +
                                           ".registerAllowedCommands(): "+
                                           "while registering \""+
                                           command+
                                           "\": list of allowed commands have"+
                                           "been locked for updates, "+
                                           "!");
            }
            if (null == promptPattern) {
                promptPattern = "";
            }
            allowedPrompts.put(command, promptPattern);
            allowedPaths.put(command, fullPath);
        }
    }


    /**
     * Takes the same monitor as registration, so a registration already inside its block finishes
     * before the lock takes effect.
     */
    private static void lockAllowedCommands() {
        synchronized (allowedPrompts) {
            locked = true;
        }
    }


    /**
     * Each row is {command, fullPath, promptPattern}. Rows are registered in order, and the first
     * bad row throws, leaving the earlier rows registered.
     */
    public static synchronized void initialize(String[][] commandPaths) {
        for (int i = 0; i < commandPaths.length; i++) {
            registerAllowedCommands(commandPaths[i][0],
                                    commandPaths[i][1],
                                    commandPaths[i][2]);
        }
    }


    /**
     * If any row throws, lockAllowedCommands is never reached and the table stays open.
     */
    public static synchronized void initializeAndLock(String[][] commandPaths){
        initialize(commandPaths);
        lockAllowedCommands();
    }


    /**
     * Exact, case-sensitive match on the registered short name.
     */
    public static boolean isAllowed(String command) {
        return allowedPrompts.containsKey(command);
    }

    /**
     * Maps a stored empty pattern back to null. startProc then starts the process without a
     * prompt, and eval returns null for such a process.
     */
    public static String getAllowedPromptPattern(String command) {
        if (isAllowed(command)) {
            String promptPattern =
                (String)allowedPrompts.get(command);
            return 0 == promptPattern.length() ? null : promptPattern;
        }
        throw new IllegalArgumentException(CLASS_NAME+
                                           ".getAllowedPromptPattern(): "+
                                           "\"" + command +
                                           "\" is not registered as an " +
                                           "allowed command!");
    }

    /**
     * Reads only the static tables. An unregistered name throws IllegalArgumentException.
     */
    public String getFullPath(String command) {
        if (isAllowed(command)) {
            return (String)allowedPaths.get(command);
        }
        throw new IllegalArgumentException(CLASS_NAME+
                                           ".getAllowedPromptPattern(): "+
                                           "\"" + command +
                                           "\" is not registered as an " +
                                           "allowed command!");
    }

    /**
     * Returns false without starting anything if the name is already in use. command[0] must be a
     * registered short name. env and dir go straight to Runtime.exec, where null means the child
     * inherits this process's environment and directory.
     */
    public synchronized boolean startProc(String name,
                                          String[] command,
                                          String[] env,
                                          File dir) throws Exception {
        if (existProc(name)) {
            return false;
        }

        final String commandName = command[0];
        if (false == isAllowed(commandName)) {
            throw new IllegalArgumentException(CLASS_NAME+".startProc(): "+
                                               "command \"" + commandName +
                                               "\" is not in list of allowed "+
                                               "commands!");
        }

        // The path is swapped into a copy, so the caller's array keeps the short name. For
        // example, {"sbcl", "--noinform"} is executed as {"/usr/local/bin/sbcl", "--noinform"}.
        final String[] full = new String[command.length];
        System.arraycopy(command, 0, full, 0, full.length);
        full[0] = getFullPath(commandName);
        final Runtime rt = Runtime.getRuntime();
        debug.info("startProc: executing \"" + full[0] + "\"");

        final String promptPattern = getAllowedPromptPattern(commandName);
        // Compiled before the process starts, so a malformed pattern starts nothing.
        final Pattern prompt = (null == promptPattern) ? null :
                               Pattern.compile(promptPattern);
        // The proc is stored only after exec succeeds, so a failed start leaves the name free and
        // the exception reaches the caller.
        final Process proc = rt.exec(full, env, dir);

        procs.put(name, new proc(name, proc, command, env, dir, prompt));
        return true;
    }


    public boolean existProc(String name) {return procs.containsKey(name);}

    /**
     * Every name-based accessor below goes through this lookup, so an unknown name always fails
     * with IllegalArgumentException.
     */
    private proc getProc(String name)
        throws RuntimeException {

        final proc proc = (proc)procs.get(name);
        if (null == proc) {
            throw new IllegalArgumentException(CLASS_NAME+".getProc(): "+
                                               "cannot find started or "+
                                               "running process named \""+
                                               name+"\"!");
        }
        return proc;
    }


    protected String findPrompt(String name) throws IOException {
        return readPrompt(getProc(name));
    }

    /**
     * Returns null without reading when the process has no prompt pattern. Otherwise it waits,
     * ignoring stderr, until a stdout line fully matches. It returns that line and discards the
     * lines before it.
     */
    private String readPrompt(proc ps) throws IOException {
        String prompt = null;
        if (null != ps.promptPattern) {
            prompt = readUntilMatchIn(ps, ps.promptPattern, true);
        }
        return prompt;
    }


    /**
     * Defaults to ignoring stderr.
     */
    public List eval(String name, String command)
        throws ProcErrorAvailableException, IOException {

        return eval(name, command, true);
    }

    /**
     * Before sending, any leftover output or the still-unread startup prompt is consumed so the
     * reply starts clean. ignoreErrors true leaves stderr unchecked while reading. False makes
     * pending stderr data throw ProcErrorAvailableException.
     */
    public List eval(String name, String command, boolean ignoreErrors)
        throws ProcErrorAvailableException, IOException {

        final proc ps = getProc(name);
        // A process started without a prompt pattern cannot be evaluated: nothing is sent and the
        // result is null.
        if (null == ps.promptPattern) {
            return null;
        } else if (0 != ps.stdout.available() || ps.promptPending) {
            try {
                readPrompt(ps);
            }
            catch (ProcErrorAvailableException e) {
                throw e.setName(name);
            }
        }

        ps.promptPending = false;
        sendLine(ps, command);
        List lines = null;
        try {
            // The list ends with the prompt line that stopped the read. For example, output lines
            // "3" and then "* " give ["3", "* "], and removeLast then splits off the prompt.
            lines = readAllUntilPattern(ps.stdout,
                                        ignoreErrors ? null : ps.stderr,
                                        ps.promptPattern,
                                        true);
        }
        catch (ProcErrorAvailableException e) {
            // Attaches the process name so that getErrors(ProcErrorAvailableException) can find
            // this process's stderr.
            throw e.setName(name);
        }

        if (false == lines.isEmpty()) {
            lines.get(lines.size() - 1);
        }
        return lines;
    }

    /** convenience function
     */
     public String removeLast(List lines) {
         // Shortens the caller's list in place. Elements that are not Strings are returned through
         // toString.
         if (null == lines)         { return null; }
         if (lines.isEmpty())       { return null; }
         final Object last = lines.remove(lines.size() - 1);
         if (last instanceof String) { return (String)last; }
         else                        { return last.toString(); }
     }


    /** Has an error been reported by the process and not been eaten by
     *  eval()?
     */
    public boolean  errorAvailable(String name) throws IOException {
        return isErrorAvailable(getProc(name));
    }

    private static boolean isErrorAvailable(proc ps) throws IOException {
        // Checks only for bytes already buffered and does not wait, so error output written later
        // is not seen.
        if (0 != ps.stderr.available()) { return true; }
        else                            { return false; }
    }

    public List getErrors(String name) throws IOException {
        // Passes null as the error stream so readOutputLine does not throw on the very stream it
        // reads. The result omits empty lines and stops once no more bytes are buffered, so an
        // empty stderr gives an empty list.
        return readAllLines(getProc(name).stderr, null, true);
    }

    public List getErrors(ProcErrorAvailableException pease)
        throws IOException {

        return getErrors(pease.getName());
    }

    /** Read one line: It is the callers responsibility to make sure
     *  that there is data in the pipe. Otherwise the call may block
     *  indefinitely.
     */
    protected String readLn(String name) throws IOException {
        final proc ps = getProc(name);
        final StringBuffer sb = new StringBuffer();
        // Waits on the pipe through readLine, unlike readLnAll, which returns at once when nothing
        // is buffered.
        return readLine(ps.stdout, sb).toString();
    }


    protected String readLnAll(String name) throws IOException {
        final proc ps = getProc(name);
        // Returns "" at once when stdout has nothing buffered. It throws
        // ProcErrorAvailableException before reading if stderr has bytes waiting.
        return readOutputLine(ps.stdout, ps.stderr).toString();
    }

    protected String readUntilMatch(String name, String promptPattern,
                                    boolean ignoreErrors)
        throws IOException {

        // The pattern is compiled on every call, so an invalid regex throws
        // PatternSyntaxException.
        return readUntilMatch(name, Pattern.compile(promptPattern),
                              ignoreErrors);
    }

    protected String readUntilMatch(String name,
                                    Pattern promptPattern,
                                    boolean ignoreErrors)
        throws IOException {

        return readUntilMatchIn(getProc(name), promptPattern, ignoreErrors);
    }

    /**
     * With ignoreErrors true, stderr is not consulted at all.
     */
    private String readUntilMatchIn(proc ps,
                                    Pattern promptPattern,
                                    boolean ignoreErrors)
        throws IOException {

        // When stderr is passed, pending error output ends the wait with
        // ProcErrorAvailableException.
        return readUntilPattern(ps.stdout,
                                ignoreErrors ? null : ps.stderr,
                                promptPattern);
    }


    protected List readAllUntilMatch(String name,
                                     Pattern promptPattern,
                                     boolean skipEmpty)
        throws  ProcErrorAvailableException, IOException {

        final proc ps = getProc(name);
        // Always checks stderr, with no option to ignore it.
        return readAllUntilPattern(ps.stdout, ps.stderr,
                                   promptPattern, skipEmpty);
    }


    protected List readAllUntilMatch(String name, String promptPattern)
        throws ProcErrorAvailableException, IOException {

        // skipEmpty is fixed to true.
        return readAllUntilMatch(name, Pattern.compile(promptPattern), true);
    }

    /** Send one line: It is the callers responsibility to not send
     *  *two* strings in one call.
     */
    protected void sendLn(String name, String theLine) {
        sendLine(getProc(name), theLine);
    }


    /** Send one line
     */
    private static void sendLine(proc ps, String theLine) {
        // println appends the platform line separator. A write failure is not thrown; PrintStream
        // records it in its error flag.
        ps.stdin.println(theLine);
    }


    /** Read one line into data (a new buffer if data is null).
     *
     *  The line break is not stored; the character read after it is
     *  pushed back onto the stream.
     */
    private static StringBuffer readLine(PushbackInputStream ps, StringBuffer data)
        throws IOException {

        if (null == data) { data = new StringBuffer(); }

        int one = ps.read(); // -1 marks the end of the stream

        while (-1 != one) {
            final int current = one;
            one = ps.read(); // one == -1 shows stream is empty
            // For "ab\r\nc", both break characters are consumed, "ab" is returned and 'c' stays
            // unread. A CR followed by anything other than LF falls through to the pushback below.
            if (current == '\r') {
                if (one == '\n' || one == -1) {
                    return data;
                }
            } else if (current == '\n') {
                if (one == -1)  { return data; }
            } else {
                // Each byte becomes one char, so the input is read as Latin-1.
                data.append((char)current);
                continue;
            }

            // A one-byte pushback buffer is enough, because at most one look-ahead byte is ever
            // returned.
            ps.unread(one); // bring stream into proper state
            break;
        }
         return data;
    }

    private static String escapeChar(int c) {
        switch (c) {
        case '\n': return "\\n";
        case '\f': return "\\r";
        case ' ':  return "<SP>";
        default:   return "" + (char)c;
        }
    }


    /**
     * Builds a line only from bytes already buffered. Stderr, when given, is checked first. A line
     * ends at CR, LF, CRLF, or when available() drops to zero, so a prompt with no newline still
     * comes back as a line. Example: with "12\n* " buffered, the first call returns "12" and
     * leaves "* " buffered, and the next call returns "* ".
     */
    private static StringBuffer readOutputLine(PushbackInputStream stdout,
                                               InputStream stderr) throws IOException {
        final StringBuffer line = new StringBuffer();

        if (null != stderr) {
            if (0 != stderr.available()) {
                System.err.println("err.avail = " + stderr.available());
                throw new ProcErrorAvailableException("Error available");
            }
        }

        if (0 == stdout.available()) { return line; }

        int one = stdout.read(); // -1 marks the end of the stream

        while (-1 != one) {
            final int current = one;
            one = (0 == stdout.available())
                ? -1 // no more data available right now
                : stdout.read();

            if (current == '\r') {
                if (one == '\n' || one == -1) { } // do nothing in this case
                else { stdout.unread(one); }
                return line;
            } else if (current == '\n') {
                if (one == -1)  { return line; }
                else            { stdout.unread(one); }
                return line;
            } else {
                line.append((char)current);
            }
        }

        return line;

    }


    /**
     * Always makes at least one pass. An empty stream gives an empty list, or [""] when skipEmpty
     * is false.
     */
    private List readAllLines(PushbackInputStream ps,
                              InputStream errors, boolean skipEmpty) throws IOException {
        StringBuffer buffer = null;
        final List lines = new ArrayList();

        do {
            buffer = readOutputLine(ps, errors);
            if (!(skipEmpty && 0 == buffer.length())) {
                lines.add(buffer.toString());
            }
        } while (0 != ps.available());

        return lines;
    }

    private String readUntilPattern(PushbackInputStream ps,
                                    InputStream errors,
                                    Pattern pattern)
        throws IOException {

        /** Read lines until one matches the pattern; returns that line
         *
         */
        StringBuffer buffer = null;
        // Loops without sleeping. With nothing buffered, readOutputLine returns "" at once and
        // that "" is tested again, so the loop keeps spinning until a matching line arrives. A
        // pattern that matches "" ends the loop immediately.
        while (!pattern.matcher((buffer = readOutputLine(ps,
                                                        errors))).matches()) ;

        return buffer.toString();
    }


    private List readAllUntilPattern(PushbackInputStream ps,
                                     InputStream errors,
                                     Pattern pattern,
                                     boolean skipEmpty)
        throws ProcErrorAvailableException, IOException {

        /** Read lines until one matches the pattern; returns all lines read
         *
         */
        StringBuffer buffer = null;
        final List lines = new ArrayList();

        // The matching line itself is added too, unless it is empty and skipEmpty is set. An idle
        // spin (no output waiting) also gives "", which is never added.
        do {
            // Sampled before the read. A "" from an idle pass must be told apart from a real blank
            // line, which is kept when skipEmpty is false.
            final boolean idle = 0 == ps.available();
            buffer = readOutputLine(ps, errors);
            if (!((skipEmpty || idle) && 0 == buffer.length())) {
                lines.add(buffer.toString());
            }
        } while (!pattern.matcher(buffer).matches()) ;

        return lines;
    }


    /**
     * Per-process record. stdout and stderr wrap the pipes in one-byte pushback streams so the
     * line readers can return their look-ahead byte. eval clears promptPending once the startup
     * prompt has been drained.
     */
    private final class proc {
        public String          name;
        public Process         process;
        public String[]        command;
        public String[]        env;
        public File            dir;
        public PushbackInputStream     stdout;
        public PrintStream     stdin;  // autoflushing writer to the process
        public PushbackInputStream     stderr = null;
        public Pattern         promptPattern;
        public String          info;
        public boolean         promptPending = true;
        ProcCtrl owner;

        public proc(String name, Process process,
                    String[] command, String[] env, File dir,
                    Pattern promptPattern) throws IOException {
            this.name = name;
            this.process = process;
            // The arrays are cloned, so later changes by the caller do not reach the record.
            // command still holds the short name, not the resolved path.
            if (null != command) { this.command = command.clone(); }
            if (null != env)     { this.env     = env.clone(); }
            if (null != dir)     { this.dir     = new File(dir.toString()); }
            this.promptPattern = promptPattern;
            this.stdout = new PushbackInputStream(process.getInputStream(), 1);
            // Autoflush sends each println at once. ISO-8859-1 writes any character outside
            // Latin-1 as '?'.
            this.stdin = new PrintStream(process.getOutputStream(), true, "ISO8859_1");
            this.stderr = new PushbackInputStream(process.getErrorStream(), 1);
        }
    }


    /**
     * Manual demo. It registers abcl under /usr/local/bin with its default prompt and evaluates
     * (expt 2 128). It prints the reply lines after removing the trailing prompt, then prints any
     * pending stderr lines.
     */
    public static void main(String[] args) throws Exception {
        final ProcCtrl p = new ProcCtrl();

        String name = "test";
        String[] cmd;
        // start armedbear
        registerAllowedCommands((cmd = new String[]{"abcl"})[0],
                                "/usr/local/bin/"+cmd[0], null);

        System.err.println("Starting");
        p.startProc(name, cmd, null, null);

        String last = null;
        List lines = null;
        System.err.println("Sending eval");
        try {
             lines = p.eval(name, "(expt 2 128)");
                 last = p.removeLast(lines);
                 if (false == lines.isEmpty()) {
                         System.out.println("Eval returned");
                         for (Iterator i = lines.iterator();
                              i.hasNext();) {
                                 System.out.println("\t" + i.next());
                         }
                 }
        }
        catch (ProcErrorAvailableException pease) {
        }
        // eval ignored stderr, so errors are looked for here. Only bytes already buffered are
        // seen.
        if (p.errorAvailable(name)) {
                 lines = p.getErrors(name);
                 System.out.println("Eval error");
                 for (Iterator i = lines.iterator();
                  i.hasNext();) {
                         System.out.println("\t" + i.next());
                 }
        }
        System.out.println("Last prompt was: \"" + last + "\"");

        System.err.println("Done");
    }
}
