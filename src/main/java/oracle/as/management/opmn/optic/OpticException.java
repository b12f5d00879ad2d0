package oracle.as.management.opmn.optic;

/**
 * Defines a general OPTIC Client exception.
 */
public class OpticException extends Exception {

    /**
     * Holds the same exception as getCause(). It stays null when the one-argument constructor is
     * used.
     */
    private Exception base = null;

    /**
     * Constructor for <tt>OpticException</tt>.
     */
    public OpticException(String mesg) {
        super(mesg);
    }

    /**
     * Constructor for <tt>OpticException</tt>.
     */
    public OpticException(String mesg, Exception e) {
        super(mesg, e);
        base = e;
    }
    
    public Exception getBaseException() {
    	return base;
    }

}
