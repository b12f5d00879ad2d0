package oracle.as.management.opmn.optic;

import java.util.List;

/**
 * start, stop and restart take the OPMN host and port as one string. getParent and getChildren
 * link the entities into a tree.
 */
public interface OpmnEntity {
    public CharBuf start(String hostport) throws OpticBadConnectException, OpticBadRequestException,
						 OpticBadResponseException, OpticControlException;
    public CharBuf stop(String hostport)  throws OpticBadConnectException, OpticBadRequestException,
						 OpticBadResponseException, OpticControlException;
    public CharBuf restart(String hostport) throws OpticBadConnectException, OpticBadRequestException,
						 OpticBadResponseException, OpticControlException;
    public OpmnEntity getParent();
    public List getChildren();
    public String getType();
    public String getDmsType();
    public String getName();
}
