/*
 * Runs an external command on its own thread and records failures in an ErrorState. The command
 * line comes either from whitespace-split text or from the array built by CommandOptions. Stdout
 * and stderr are drained by two CommandOutputLogger threads with DEBUG and ERROR as default
 * levels. A start failure, a nonzero exit code or an interrupt while waiting marks the state as
 * failed; callers read ok() or getErrorState() afterwards.
 */
package de.ei.eas2.common.procexec;

import de.ei.eas2.common.ErrorState;

import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.logging.log4j.Level;

public class CommandProcess extends Thread {
    String[] commandline = null;
    long tid = 0;
    ErrorState state = new ErrorState();
    /**
     * True only while blocked in waitFor, so other threads can tell the process is still being
     * awaited.
     */
    boolean waitingForProcessTermination = false;

    public CommandProcess(String cmd) {
        StringTokenizer st = new StringTokenizer(cmd);
        commandline = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens())
            commandline[i++] = st.nextToken();
    }

    public CommandProcess(CommandOptions copt) {
        commandline = copt.getCommandLine();
        tid = copt.getTid();
    }

    public void run() {
        try {
            Process p = Runtime.getRuntime().exec(commandline);
            waitForCommandExecution(p);
        } catch (IOException e) {
            state.setProcExecErr(true);
            state.setErrorMessage(e.getMessage());
        }
    }

    public void executeBaseCommand() {
        try {
            // Executes only the first element, without its arguments.
            Process p = Runtime.getRuntime().exec(commandline[0]);
            waitForCommandExecution(p);
        } catch (IOException e) {
            state.setProcExecErr(true);
            state.setErrorMessage(e.getMessage());
        }
    }

    private void waitForCommandExecution(Process p) {
        // Both streams are read concurrently so the child cannot stall on a full output pipe.
        CommandOutputLogger stdout = new CommandOutputLogger(p.getInputStream(), Level.DEBUG, tid);
        stdout.start();
        CommandOutputLogger stderr = new CommandOutputLogger(p.getErrorStream(), Level.ERROR, tid);
        stderr.start();

        try {
            waitingForProcessTermination = true;
            p.waitFor();
            waitingForProcessTermination = false;
            if (p.exitValue() != 0) {
                state.setProcExecErr(true);
                state.setErrorMessage("command terminated with exit code " + p.exitValue());
            }
        } catch (InterruptedException e) {
            // On interrupt the readers' streams are closed and the process destroyed, and the
            // error is reported as a timeout.
            stdout.close();
            stderr.close();
            p.destroy();
            state.setProcExecErr(true);
            state.setErrorMessage("timeout while waiting for command execution");
        }
    }

    public boolean isWaitingForProcessTermination() {
        return waitingForProcessTermination;
    }

    public boolean ok() {
        return !state.hasError();
    }

    public ErrorState getErrorState() {
        return state;
    }

}
