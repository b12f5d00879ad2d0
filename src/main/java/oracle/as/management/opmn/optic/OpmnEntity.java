package oracle.as.management.opmn.optic;

import java.util.List;

/**
 * start, stop and restart take the arguments of the command, name=value pairs joined by '&', or
 * null. getParent and getChildren link the entities into a tree.
 */
public interface OpmnEntity {
    public CharBuf start(String args) throws OpticBadConnectException, OpticBadRequestException,
						 OpticBadResponseException, OpticControlException;
    public CharBuf stop(String args)  throws OpticBadConnectException, OpticBadRequestException,
						 OpticBadResponseException, OpticControlException;
    public CharBuf restart(String args) throws OpticBadConnectException, OpticBadRequestException,
						 OpticBadResponseException, OpticControlException;
    public OpmnEntity getParent();
    public List getChildren();
    public String getType();
    public String getDmsType();
    public String getName();
}
