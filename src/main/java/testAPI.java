/*
 * Loads an inline script through the runtime API, prints the names of its declared inputs and
 * results, presets DATA and starts it. It then polls the status bits every 500 ms, and whenever
 * input is required it supplies Q and resumes, until a status carries TERMINATED. Afterwards it
 * reads back every name in the result specification and prints its dumped value. An ObolException
 * during the run is reported with the handle's current position instead of ending main.
 */
import java.io.ByteArrayInputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import lang.API;
import lang.ObolException;
import lang.ReturnValue;
import lang.ScriptHandle;

public class testAPI {
    /**
     * Simple test program to demonstrate use of the Lobo API.
     **/

    private static String scriptSource = "(script \"testscript\" \n"
            + "[input DATA string][returns *]\n"
            + "[returns *1]\n"
            + "(generate k shared-key AES 128)\n"
            + "(believe *a ( encrypt k DATA \"bar\" 65537 ))\n"
            + "(decrypt (k *a) *1 \"bar\" *2)\n"
            + "(believe * *2)\n"
            + "(believe b \"localhost:9000\" host)\n"
            + "(send b (encrypt k DATA))\n"
            + "(receive b \"foo\" (decrypt k *2))\n"
            + "[returns *2]\n"
            + "[input Q string]\n"
            + "(believe * *2)\n"
            + "(believe P Q)\n" + ")";

    /**
     * The main program entry point.
     * @param args Presently unused.
     **/
    public static void main(String[] args) throws Exception {
        API lobo = lang.Runtime.getInstance();
        // The object returned by loadScript is turned into the name string by toString(), and that
        // name is then used to request an instance.
        String scriptName = lobo.loadScript(
                new ByteArrayInputStream(scriptSource.getBytes()))
                .toString();
        System.err.println("Lobo loaded script \"" + scriptName + "\"");

        ScriptHandle script = lobo.getScriptInstance(scriptName);
        Map inputReqs = script.getInputRequirements();
        System.err.println("Got script's input requirements");
        dumpMapKeys(inputReqs);
        Map resultSpec = script.getResultSpecification();
        System.err.println("Got script's return spec");
        dumpMapKeys(resultSpec);
        // DATA is set before startExecution(), so the value is already bound when the script
        // begins.
        script.setSymbol("DATA", "input from script", null);
        script.startExecution();

        System.err.println("Waiting for script to require input.");
        try {
            // Only these two bits end the inner sleep loop; RESULTS alone does not wake the
            // poller.
            int mask = ScriptHandle.INPUT_REQUIRED | ScriptHandle.TERMINATED;
            do {
                // Polling every 500 ms stops on either input required or termination.
                while ((script.getStatus() & mask) == 0)
                    Thread.sleep(500);

                // The error check comes before input handling, so no input is given once an error
                // is flagged.
                if (0 != (script.getStatus() & ScriptHandle.ERROR))
                    throw new RuntimeException("Error status set");

                // Results are only announced here; their values are read once the outer loop has
                // finished.
                if (0 != (script.getStatus() & ScriptHandle.RESULTS))
                    System.err.println("Results available");

                if (0 != (script.getStatus() & ScriptHandle.INPUT_REQUIRED)) {
                    System.err.println("Script require input.");
                    Set required = script.getMissingInputRequirements();
                    System.err
                            .println("Got script's missing input requirements");
                    dumpSet(required);
                    // Q is always given "foo", whichever names the missing set printed above
                    // lists.
                    script.setSymbol("Q", "foo", null);
                    System.err.println("Gave script input, continuing.");
                    // Without this call the script would stay paused with INPUT_REQUIRED set.
                    script.continueExecution();
                }

            } while (0 == (script.getStatus() & ScriptHandle.TERMINATED));
            System.err.println("Script is done.");

        } catch (ObolException oe) {
            // The two entries are printed as "first:second" beside the exception.
            int[] pos = script.getCurrentPosition();
            System.err.println("Caught " + oe + " at " + pos[0] + ":" + pos[1]);
            oe.printStackTrace();
        }

        // The key set comes from the specification fetched before execution, so names are read
        // whether or not they were ever assigned.
        Set valNames = resultSpec.keySet();
        Iterator iter = valNames.iterator();
        while (iter.hasNext()) {
            String valName = (String) iter.next();
            ReturnValue val = script.getSymbol(valName);
            // A symbol with no value prints as the text "null" rather than failing on dumpValue().
            String valStr = null == val ? null : val.dumpValue();
            System.out.print("ReturnValue \"" + valName + "\" = " + valStr
                    + "\n");
        }
        System.err.println("\nDone.");
    }

    /**
     * Dump a map's set of keys, labeled.
     **/
    private static void dumpMapKeys(Map map) {
        // Every key is followed by a comma, including the last one, and an empty map prints only
        // the label.
        System.out.print("    Dump of map's keys: ");
        Set keys = map.keySet();
        Iterator iter = keys.iterator();
        while (iter.hasNext())
            System.out.print("\"" + iter.next() + "\", ");
        System.out.println();
    }

    /**
     * Dump a sets's elements, labeled.
     **/
    private static void dumpSet(Set set) {
        // Same format as dumpMapKeys, but applied directly to the set's elements.
        System.out.print("    Dump of set: ");
        Iterator iter = set.iterator();
        while (iter.hasNext())
            System.out.print("\"" + iter.next() + "\", ");
        System.out.println();
    }

}
