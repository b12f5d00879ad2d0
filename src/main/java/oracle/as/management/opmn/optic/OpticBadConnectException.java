package oracle.as.management.opmn.optic;

/**
 * Defines an exception that indicates that the connection to Opmn has failed.
 */
public final class OpticBadConnectException extends OpticException {

    public OpticBadConnectException(String mesg) {
        super(mesg);
    }

    /**
     * OpmnSSL uses this form, so the underlying failure stays available as the cause.
     */
    public OpticBadConnectException(String mesg, Exception e) {
        super(mesg, e);
    }

}
