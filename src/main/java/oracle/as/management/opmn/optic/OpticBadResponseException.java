package oracle.as.management.opmn.optic;

/**
 * Defines an exception that indicates that the Opmn OPTIC XML interface
 * returned a response that is not well-formed according to the interface
 * definition used by the OpmnOpticClient. This is generally an "unexpected"
 * error and/or indicates incompatibility with the version of Opmn.
 */
public final class OpticBadResponseException extends OpticException {

    public OpticBadResponseException(String mesg) {
        super(mesg);
    }

    /**
     * Use this form when a parse step fails, so the parser's exception remains reachable through
     * getBaseException().
     */
    public OpticBadResponseException(String mesg, Exception e) {
        super(mesg, e);
    }

}
