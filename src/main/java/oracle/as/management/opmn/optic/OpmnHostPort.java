package oracle.as.management.opmn.optic;

/* This is a class for enumerating the 3 kinds of host/port
   pairs that may be used for connecting to OPMN:
   LOCAL, REMOTE and REQUEST.
 */

public final class OpmnHostPort {
    
    /**
     * The constructor is private, so these three are the only instances and can be compared with
     * ==.
     */
    public static final OpmnHostPort LOCAL   = new OpmnHostPort("local");
    public static final OpmnHostPort REMOTE  = new OpmnHostPort("remote");
    public static final OpmnHostPort REQUEST = new OpmnHostPort("request");

    private String name;

    private OpmnHostPort(String name) {
	this.name = name;
    }

    @Override
    public String toString()
    {
	// The lower-case name given at construction.
	return name;
    }

}
