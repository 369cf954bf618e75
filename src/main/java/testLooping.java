/*
 * Runs an inline script endlessly: it starts an instance and polls its status every 500 ms. Each
 * time a status carries TERMINATED, a fresh instance is requested by the same name and started.
 * The do-while has no exit condition, so only an exception leaves it, including the
 * RuntimeException raised on error status, which the handler reports with the instance's current
 * position.
 */
import java.io.ByteArrayInputStream;

import lang.API;
import lang.ScriptHandle;

public class testLooping {
    /** Simple test program that runs a looping echo script, restarting it whenever it terminates.
     **/

    private static String scriptSource = "(script \"testscript\" \n"
            + "[self \"localhost:1234\"]\n" + "(receive *a *1)\n" + "[print *1]\n"
            + "(send *a *1)\n" + ")";

    /**
     * The main program entry point.
     **/
    public static void main(String[] args) throws java.lang.Exception {
        API lobo = lang.Runtime.getInstance();
        String scriptName = lobo.loadScript(new ByteArrayInputStream(scriptSource.getBytes()));
        System.err.println("Lobo loaded script \"" + scriptName + "\"");

        ScriptHandle instance = lobo.getScriptInstance(scriptName);
        instance.startExecution();
        System.err.println("Waiting for script to require input.");
        try {
            int mask = ScriptHandle.INPUT_REQUIRED | ScriptHandle.TERMINATED;
            do {
                while ((instance.getStatus() & mask) == 0)
                    Thread.sleep(500);

                if (0 != (instance.getStatus() & ScriptHandle.ERROR))
                    throw new RuntimeException("Error status set");

                if (0 != (instance.getStatus() & ScriptHandle.TERMINATED)) {
                    System.err.println("Script is done, restarting.");
                    // Reassigning instance means later status checks, and the position printed in
                    // the handler, refer to the new run.
                    instance = lobo.getScriptInstance(scriptName);
                    instance.startExecution();
                }
            } while (true);

        } catch (Exception e) {
            int[] pos = instance.getCurrentPosition();
            System.err.println("Caught " + e + " at " + pos[0] + ":" + pos[1]);
            e.printStackTrace();
        }

        // Reached only after the handler has run, since the loop itself never ends.
        System.err.println("\nDone.");
    }

}
