package oracle.as.management.opmn.optic;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * A utility class for converting OPMN OC4J entity info into an
 * oc4j style "fake cookie".
 */

public final class Oc4jCookie
{
    /**
     * Only static methods; instances are never created.
     */
    private Oc4jCookie() { }
    
    public static String getCookie(OpmnProcess proc) throws OpticBadRequestException
    { 
	OpmnConn c = null;
	
	
	// Only OC4J processes get a cookie; a null process is rejected the same way.
	if ((proc == null) || (proc.getType().equals("OC4J") == false)) {
	    throw(new OpticBadRequestException("Bad process type, expected OC4J"));
	}
	
	// The first connection in list order whose protocol is "ajp" wins; an id of "ajp" is used only
	// when no protocol matches.
	List<OpmnConn> connList = proc.getConnList();

	// first, loop through conn list to find one with protocol "ajp"
	// and assume that's the one

	for (int i = 0; i < connList.size(); i++) {
	    OpmnConn tmpConn = connList.get(i);
	    if (tmpConn.getProtocol().equals("ajp")) {
		c = tmpConn;
		break;
	    }
	}
	

	// try again, this time looking for the id "ajp"

	if (c == null) {
	    for (int i = 0; i < connList.size(); i++) {
		OpmnConn tmpConn = connList.get(i);
		if (tmpConn.getId().equals("ajp")) {
		    c = tmpConn;
		    break;
		}
	    }
	}

	// Neither pass found a connection, so there is no host and port to put in the cookie.
	if (c == null) {
	    throw(new OpticBadRequestException("AJP port not found in OpmnProcess[" + proc + "]"));
	}

	return getCookie(c.getHost(),
			 c.getPort(),
			 proc.getIasClusterName(),
			 proc.getIasInstanceName(),
			 proc.getUid(),
			 proc.getProcessTypeName(),
			 proc.getProcessSetName());
    }


    /**
     * The cleartext is host:port:cluster#instance#uid#D#type#set. A null argument shows up as the
     * text "null" in it.
     */
    public static String getCookie(String host, 
				   String port, 
				   String iasClusterName, 
				   String iasInstanceName, 
				   String uid, 
				   String processTypeName, 
				   String processSetName) 
    { 
	// The result is always "oc4jfake." followed by the encoded cleartext.
	StringBuffer encodedCookie= new	 StringBuffer(COOKIEPREFIX);
	String toBeEncoded = host + ":" +
	                     port + ":" +
	                     iasClusterName + "#" +
	                     iasInstanceName + "#" +
	                     uid + "#D#" +
	                     processTypeName + "#" +
	                     processSetName;
	encodedCookie.append(modOc4jBase64Encode(toBeEncoded));
	return encodedCookie.toString();
    }
    
    private static final String HEADER_ENCODING   = "ISO8859_1";
    private static final String COOKIEPREFIX      = "oc4jfake.";
    
    // Mapping table from 6-bit ints to the modified Base64 alphabet;
    private static byte    encodetable[] = {
	(byte)'0', (byte)'1', (byte)'2', (byte)'3',(byte)'4',
	(byte)'5', (byte)'6', (byte)'7', (byte)'8',(byte)'9',
	(byte)'+', (byte)'-', (byte)'a', (byte)'b',(byte)'c',
	(byte)'d', (byte)'e', (byte)'f', (byte)'g',(byte)'h',
	(byte)'i', (byte)'j', (byte)'k', (byte)'l',(byte)'m',
	(byte)'n', (byte)'o', (byte)'p', (byte)'q',(byte)'r',
	(byte)'s', (byte)'t', (byte)'u', (byte)'v',(byte)'w',
	(byte)'x', (byte)'y', (byte)'z', (byte)'A',(byte)'B',
	(byte)'C', (byte)'D', (byte)'E', (byte)'F',(byte)'G',
	(byte)'H', (byte)'I', (byte)'J', (byte)'K',(byte)'L',
	(byte)'M', (byte)'N', (byte)'O', (byte)'P',(byte)'Q',
	(byte)'R', (byte)'S', (byte)'T', (byte)'U',(byte)'V',
	(byte)'W', (byte)'X', (byte)'Y', (byte)'Z'     };

	/**
	 * Translate a string into a modified base64 encoded string. 
     */
    private static  String modOc4jBase64Encode(String cleartext)
    {
	byte[] bytes = null;
	 
	 if (cleartext == null) {
	     return null;
	 }
	 
	try {
	    // ISO-8859-1 gives exactly one byte per character; characters above U+00FF cannot be
	    // mapped and are replaced.
	    bytes = cleartext.getBytes(HEADER_ENCODING);
	 } catch (UnsupportedEncodingException e) {
	     // Every Java platform must support ISO-8859-1, so this path is not expected to be taken.
	     return null;
	 }
	 
	// Allocate space for encoded string

	StringBuffer encodedBuf = new StringBuffer(bytes.length * 2); 
	
	int  encode_index = 0;
	int whichpiece = 0;

	// Every 3 bytes become 4 characters. One leftover byte gives 2 characters plus "__", and two
	// give 3 plus "_". Example: "ab" (0x61 0x62) becomes "mk8_", from indexes 24, 22 and 8.
	for (int i = 0; i < bytes.length; ) {
	    switch(whichpiece) {
	    case 0:
		// Encode first char
                //(byte 1 - upper 6 bits)
		encode_index = (bytes[i] & 0xfc) >> 2;
		encodedBuf.append((char)encodetable[ encode_index]);
		whichpiece = 1;
		// Don't advance i here, we'll wrap around to
		// this case anyway, but with i advanced.
		break;
	    case 1:
		// Encode second char
		//(byte 1 - lower 2 bits, byte 2 - upper 4 bits )
		encode_index = (bytes[i] & 0x3) << 4;
		i++;
		// We need a character
		if (i == bytes.length) {
		    encodedBuf.append((char)encodetable[ encode_index] );
		    encodedBuf.append('_');
		    encodedBuf.append('_');
		    // Note we dont advance, i will be off
		    // end if we hit this case.
		} else {
		    encode_index |= ((bytes[i] & 0xf0) >>> 4);
		    encodedBuf.append((char)encodetable[ encode_index]);
		    // i stays advanced from here, so we get the next bytes
		    // going to case 2.
		    whichpiece = 2;
		}
		break;
	    case 2:
		// Encode third char
		//(byte 2 - lower 4 bits, byte 3 - upper 2 bits)
		encode_index = (bytes[i] & 0xf) << 2;
		i++;
		if ( i < bytes.length ) {
		    encode_index |= (bytes[i] & 0xc0) >>> 6;
		    encodedBuf.append((char)encodetable[ encode_index] );
		} else {
		    // We ran out of bytes, need to leave _ for next char
		    encodedBuf.append((char)encodetable[ encode_index ]);
		    encodedBuf.append('_');
		}
		// i is already advanced;
		whichpiece = 3;
		break;
	    // This case only runs while i is in range; when case 2 used up the input, the loop exits
	    // first.
	    case 3:
		// Don't need to advance i here, context reset 
		// when i advanced in previous case 
		// Encode fourth char
		// (byte 3 - lower 6 bits )
		encode_index = (bytes[i] & 0x3f);
		encodedBuf.append((char)encodetable[ encode_index]);
		whichpiece = 0;
		i++; // need to advance i here, go over to next quad
		break;
	    } 
	}
	return encodedBuf.toString();
    }
}
