package oracle.as.management.opmn.optic;

/**
 * Defines an exception that indicates that a request made to the Opmn OPTIC XML
 * interface is not well-formed.
 */
public final class OpticBadRequestException extends OpticException {

    public OpticBadRequestException(String mesg) {
        super(mesg);
    }

    /**
     * The cause is stored both as getCause() and as the base exception.
     */
    public OpticBadRequestException(String mesg, Exception e) {
        super(mesg, e);
    }

}
