package oracle.as.management.opmn.optic;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import oracle.as.util.ProcessOutputConsumer;

/**
 * Class representing OPMN administrative routines such as start, stop and reload. 
 *
 */
public final class OpmnAdmin {
    
    /** Command to invoke "opmnctl start" */
    private static final String START_CMD = "start";
    
    /** Command to invoke "opmnctl ping" */
    private static final String PING_CMD = "ping";
    
    /** Command to invoke "opmnctl reload" */
    private static final String RELOAD_CMD = "reload";
    
    /** Command to invoke "opmnctl stopall" */
    private static final String SHUTDOWN_CMD = "stopall";
    
    /** Relative path to executables within instance path */
    private static final String INSTANCE_BIN_PATH = "bin" + File.separator;

    /** Name of command file on Unix systems */
    private static final String UNIX_EXEC_FILE = "opmnctl";

    /** Name of command file on Windows systems */
    private static final String WINDOWS_EXEC_FILE = "opmnctl.bat";
    
    /** The Oracle Instance */
    private String oracleInstance;
    
    /** The full path to the opmnctl command */
    private String opmnctlPath;
    
    /** The stdout stream returned from a given opmn command */
    private ByteArrayOutputStream stdout;
    
    /** The stderr stream returned from a given opmn command */
    private ByteArrayOutputStream stderr;
    
    /** The exit code returned from a given opmn command */
    private int exitCode;
    
    /** 
     * Primary constructor. The Oracle Instance must have already been created when this
     * constructor is called. The constructor does not create or validate the install.
     *
     * @param oracleInstance the Oracle Instance location
     */
    public OpmnAdmin(String oracleInstance){
        // Only the executable path is worked out here; nothing is checked until a command runs.
        this.oracleInstance = oracleInstance;
        opmnctlPath = getOpmnctlPath(oracleInstance);
        stdout = new ByteArrayOutputStream();
        // These buffers hold output from the most recent command only. Concurrent calls on one
        // instance overwrite each other's stdout, stderr and exit code.
        stderr = new ByteArrayOutputStream();
    }
    
    /**
     * Indicates whether the Opmn server is up and running
     *
     * @return true if the Opmn server is up, false is the Opmn server is down
     */
    public boolean isOpmnServerUp() {
        boolean up = false;

        // It's not an error if OPMN is not up, in fact it's used as a test to
        // see if it's up or not.
        try {
            // executeCommand throws on any non-zero exit, so a failed ping and a failed launch
            // both report the server as down.
            executeCommand(PING_CMD,"determing if opmn server is up");
        } catch (OpticException e) {
            return false;
        }
        if (exitCode == 0) {
            up = true;
        }
        return up;
    }
    
    /**
     * Starts the Opmn server.
     *
     * @throws OpticException if one or more errors occur
     */
    public void startOpmnServer() throws OpticException {
        executeCommand(START_CMD,"starting opmn server");
    }

    
    /**
     * Reload the Opmn server.
     *
     * @throws OpticException if one or more errors occur
     */
    public void reloadOpmnServer() throws OpticException {
        executeCommand(RELOAD_CMD,"reloading opmn server");
    }
    
    /**
     * Shuts down the Opmn server.
     *
     * @throws OpticException if one or more errors occur
     */
    public void shutdownOpmnServer() throws OpticException {
        executeCommand(SHUTDOWN_CMD,"shutting down opmn server");
    }
    
    /**
     * Returns the stdout stream from the previously executed command or an empty stream if no command
     * has been executed on this instance
     *
     * @return an input stream containing whatever was written to the stdout file handle, returns
     *         an empty stream if no command has been executed on this instance
     */
    public InputStream getStdout() {
        // Returns a snapshot. Later commands replace the buffers, so streams already returned do
        // not change.
        return new ByteArrayInputStream(stdout.toByteArray());
    }
    
    /**
     * Returns the stderr stream from the previously executed command or an empty stream if no command
     * has been executed on this instance
     *
     * @return an input stream containing whatever was written to the stderr file handle, returns
     *         an empty stream if no command has been executed on this instance
     */
    public InputStream getStderr() {
        return new ByteArrayInputStream(stderr.toByteArray());
    }
    
    /**
     * Returns the exit code from the previously executed command or 0 if no command has been 
     * executed on this instance
     *
     * @return an exit code from the previously executed command or 0 if no command has been executed
     */
    public int getExitCode() {
        // If the process could not be launched, this still holds the previous command's code.
        return exitCode;
    }
    
    /**
     * Looks up the description for the given exit code. If the code is an Opmn
     * error code (i.e. getOpmnErrorDescription(code) returns a non-null String),
     * then if the code corresponds to a result of a
     * problem in the affected entity itself (e.g. an OPMN-controlled OC4J instance),
     * it will be in the form "Operation problem reported for OPMN-controlled component: " description.
     * Otherwise, it will be of the form "Operation problem reported by OPMN: " description.
     * @param exitCode the exit code of the opmnctl that was executed
     * @return a human-readable error message corresponding to the exit code
     */
    public String getDescriptionForCode(int exitCode) {
        String description;
        // Codes 0 to 3 come from opmnctl itself; any other code is matched against OPMN errors by
        // its low byte.
        switch (exitCode) {
            case 0:
                description = "Successful operation";
                break;
            case 1:
                description = "Operation aborted because of command line option error (bad argument)";
                break;
            case 2:
                description = "Operation aborted because of a system call failure or internal error";
                break;
            case 3:
                description = "Operation aborted because of a parse error or bad value specified in opmn.xml";
                break;
            default:
                description = getOpmnErrorDescription(exitCode);
                if (description == null) {
                    description = "Unexpected exit code (" + exitCode + ") returned by opmnctl.";
                }
                break;
        }
        return description;
    }

    /**
     * Returns a textual description of the error reported by OPMN in the
     * given exit code, or null if the low byte of the code is not a
     * known OPMN error
     * @param exitCode the exit code value returned when the opmnctl program exited
     * @return the textual description of any OPMN error, or null if there was no OPMN error.
     */
    private String getOpmnErrorDescription(int exitCode) {
        String desc;
        boolean isOpmnServiceError = false;
        // Only the low 8 bits count. For example, 0x1CC & 0xFF = 0xCC, which gives "Complete
        // request failure".
        switch (exitCode & 0xFF) {
            case 0x90:
                desc = "Bad request (bad argument or syntax)";
                break;
            case 0x93:
                desc = "Request refused (improper or missing authentication)";
                break;
            case 0x96:
                desc = "Unacceptable request: wrong port, disabled component, no processes " +
                       "matched the arguments, or OPMN is shutting down";
                break;
            case 0x98:
                desc = "Request timed out";
                break;
            case 0xCC:
                desc = "Complete request failure (all of the request failed)";
                break;
            case 0xCE:
                desc = "Partial request failure (part of the request failed)";
                break;
            // 0xF4 and 0xF7 are failures of the OPMN service itself. The other known codes are
            // blamed on the controlled component.
            case 0xF4:
                desc = "Internal OPMN Server error";
                isOpmnServiceError = true;
                break;
            case 0xF7:
                desc = "OPMN service unavailable";
                isOpmnServiceError = true;
                break;
            default:
                return null;
        }

        // If there was an OPMN error, indicate whether it was an
        // error reported for the OPMN service itself, or for
        // one or more of the OPMN-controlled entities that are
        // affected by the attempted operation.
        if (isOpmnServiceError) {
            return "Operation problem reported by OPMN: " + desc;
        } else {
            return "Operation problem reported for OPMN-controlled component: " + desc;
        }
    }

    /**
     * Returns the full path to the opmnctl executable based on the 
     * given Oracle Instance Location
     *
     * @param oracleInstance the instance location
     * @return  the full path to the opmnctl executable based on the 
     *          given instance location
     */
    private static String getOpmnctlPath(String oracleInstance){
        String opmnctlName;
        String osName = System.getProperty("os.name").toUpperCase(Locale.ENGLISH);
        
        if(osName.indexOf("WINDOWS") != -1){
            opmnctlName = WINDOWS_EXEC_FILE;
        } else {
            opmnctlName = UNIX_EXEC_FILE;
        }
        return oracleInstance + File.separator + INSTANCE_BIN_PATH + File.separator + opmnctlName;
    }
    
    /**
     * Executes a command and waits for the command to complete. Sets the stdout, stderr and
     * exitCode fields.
     * 
     * @param cmd the command to execute
     * @param errMsg the error message
     * @throws OpticException if the command returns a non-zero exit code, if an error occurs 
     *         in starting the process, or if the wait for it is interrupted.
     */
    private void executeCommand(String cmd, String errMsg) throws OpticException {
	// Passing an array runs opmnctl without a shell, so a path with spaces stays one argument.
	String[] cmdArr = {opmnctlPath, cmd};
	
	// reset streams so that any data from a previous run is removed
	stdout = new ByteArrayOutputStream();
	stderr = new ByteArrayOutputStream();
	Process proc;
	ProcessOutputConsumer processStdoutConsumer;
	ProcessOutputConsumer processStderrConsumer;
	
	try{
	    ProcessBuilder processBuilder = new ProcessBuilder(cmdArr);
            proc = processBuilder.start();
	    processStdoutConsumer = new ProcessOutputConsumer(proc.getInputStream(), stdout, null);
	    processStderrConsumer = new ProcessOutputConsumer(proc.getErrorStream(), stderr, null);
	    // Both pipes are read while the child runs; a full, unread pipe could block the child and
	    // so the waitFor below.
	    processStdoutConsumer.start();
	    processStderrConsumer.start();
        } catch(Exception e){
             throw new OpticException("Error in " + errMsg + "\nReason: " + e.getMessage(), e);   
        }
	
	
	try{
	    proc.waitFor();
	    // The consumers finish copying once the pipes close, so stdout and stderr are complete
	    // when this returns.
	    processStdoutConsumer.join();
	    processStderrConsumer.join();
	} catch(InterruptedException ie){
	    // The interrupt is kept for the caller, and the command is reported as failed.
	    Thread.currentThread().interrupt();
	    throw new OpticException("Error in " + errMsg + "\nReason: interrupted", ie);
	}
	
	// set exit code
	exitCode = proc.exitValue();
	
	// Every non-zero code throws. Callers that catch the exception can still read the code through
	// getExitCode.
	if(exitCode != 0){
	    String msg = "Error in " + errMsg + "\n" + getDescriptionForCode(exitCode);
	    throw new OpticException(msg);
	}
    }
    
}
