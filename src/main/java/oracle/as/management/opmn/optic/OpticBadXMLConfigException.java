package oracle.as.management.opmn.optic;

/**
 * Defines an exception that indicates that opmn.xml configuration file is not
 * well-formed, or doesn't exist, and so will indicate that opmn must be
 * restarted to become consistent with the internal model loaded from
 * repository or default model.
 */
public final class OpticBadXMLConfigException extends OpticException {

    public OpticBadXMLConfigException(String mesg) {
        super(mesg);
    }

    /**
     * Use this form when reading the file fails, so the I/O or parse exception stays attached.
     */
    public OpticBadXMLConfigException(String mesg, Exception e) {
        super(mesg, e);
    }

}
