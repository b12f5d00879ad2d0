package oracle.as.management.opmn.optic;

import java.util.List;

/**
 * Defines an exception that indicates that a process control operation has
 * failed.
 */
public final class OpticControlException extends OpticException {

    CharBuf opmnResponseBuf;

    /**
     * Raw List; its elements are the OpmnResponse objects parsed from the reply, so callers cast
     * each element.
     */
    List opmnResponseList;

    /**
     * Only this package can raise it, and always with this fixed message. The details sit in the
     * buffer and the list, and either may be null.
     */
    OpticControlException(CharBuf opmnResponseBuf, List opmnResponseList) {
        super("Error from opmn during process control operation");
        this.opmnResponseBuf = opmnResponseBuf;
        this.opmnResponseList = opmnResponseList;
    }

    /**
     * Return the <tt>List</tt> of <tt>OpmnResponse</tt> objects
     * associated with this <tt>OpticControlException</tt>, or <tt>null</tt> if
     * there are no such objects and/or they are unavailable for some reason.
     */
    public List getOpmnResponseList() {
        return opmnResponseList;
    }

    /**
     * Return the character buffer that holds the response message associated
     * with this <tt>OpticControlException</tt>, or <tt>null</tt> if it is
     * unavailable.
     */
    public CharBuf getOpmnResponseBuf() {
        return opmnResponseBuf;
    }

}
