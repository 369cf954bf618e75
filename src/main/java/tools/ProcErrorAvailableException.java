/*
 * Signals that a child process has unread stderr output. It can carry the process name so
 * ProcCtrl.getErrors can find that stream. setName returns the exception itself, so a catch block
 * can tag and rethrow it in one expression.
 */
package tools;

import java.io.IOException;

public class ProcErrorAvailableException extends IOException {
        public ProcErrorAvailableException() {
                super();
                name = null;
        }

        public ProcErrorAvailableException(String message) {
                super(message);
                name = null;
        }

        public ProcErrorAvailableException(String message, String name) {
                super(message);
                setName(name);
        }

        public String getName() {
                return name;
        }

        public ProcErrorAvailableException setName(String name) {
                this.name = name;
                return this;
        }

        private String name = null;
}
