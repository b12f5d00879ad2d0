package oracle.as.management.opmn.optic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import oracle.as.management.opmn.ezxml.XMLElem;
import oracle.as.management.opmn.ezxml.XMLException;

/**
 *  Class representing the response from OPMN after processing a request.
 *
 *  The class has functionality to parse the response into an xml representation.
 *
 *  It holds the parsed info as well.
 */
public final class OpmnResponse
{
  // data
  String opmnId;
  int httpStatus;
  String httpResponse;

  List<OpmnResponseMessage> messageList;

  // constructor
  private OpmnResponse(String opmnId, String httpStatusString, String httpResponse)
  {
    this.opmnId = opmnId;
    // http-status must be an integer string. A missing attribute yields "-N/A-", and the
    // NumberFormatException from parseInt is reported by parseResponse as a bad response.
    this.httpStatus = Integer.parseInt(httpStatusString);
    this.httpResponse = httpResponse;
    this.messageList = new ArrayList<OpmnResponseMessage>();
  }

  /**
   * parse the char buffer into response object(s)
   *
   * @param cbuf    the raw data
   * @return        a list of response objects.
   *                the list will contain one object for each opmn-id in the response.
   */
  public static List<OpmnResponse> parseResponse(CharBuf cbuf,
                                                 Locale locale)
         throws OpticBadResponseException
  {
    XMLElem response = new XMLElem();
    try
    {
      // Only the first nused characters of the buffer are parsed.
      response.parse(cbuf.buf, cbuf.nused);
    }
    catch (XMLException xmle)
    {
      // The parser's message is kept, but the XMLException is not attached as a cause.
      throw new OpticBadResponseException("Error while parsing opmn request response: " +
                                          xmle.getMessage());
    }

    // we have a parsed DOM if we get to this point.  Now extract the data (at least the top level)
    List<OpmnResponse> respList = new ArrayList<OpmnResponse>();
    XMLElem opmn = response.getFirstChild("opmn");
    // Every "opmn" child of the root is visited in order through getFirstChild and getNextChild,
    // giving one OpmnResponse per opmn element.
    while (opmn != null)
    {
      String id         = opmn.getAttribute("id", "-N/A-");
      String httpStatus = opmn.getAttribute("http-status", "-N/A-");
      String httpResponse  = opmn.getAttribute("http-response", "-N/A-");

      OpmnResponse or;
      try
      {
        or = new OpmnResponse(id, httpStatus, httpResponse);
      }
      catch (NumberFormatException nfe)
      {
        throw new OpticBadResponseException("Bad http-status in opmn request response: " +
                                            httpStatus);
      }

      // build the list of messages for this response
      or.buildMessageList(null, opmn);

      respList.add(or);
      opmn = response.getNextChild("opmn");
    }

    return respList;
  }

  // helper used by method above
  // calls itself recursively - it is the caller's responsibility to preserve
  // any changes to the message before using it in the next call.
  private void buildMessageList(OpmnResponseMessage m, XMLElem e)
  {
    String name = e.getName();
    // A missing id is stored as an empty string, not null.
    String id   = e.getAttribute("id", "");

    // store current nouns' info, if any
    if (name.equals("ias-instance"))
    {
      m.setIasInstance(id);
    }
    else if (name.equals("ias-component"))
    {
      m.setIasComponent(id);
    }
    else if (name.equals("process-type"))
    {
      m.setProcessType(id);
      m.setModuleId(e.getAttribute("module-id", ""));
    }
    else if (name.equals("process-set"))
    {
      m.setProcessSet(id);
    }
    else if (name.equals("process"))
    {
      m.setProcUid(id);  // this is where the id is
      m.setProcPid(e.getAttribute("pid", ""));
      m.setProcIndex(e.getAttribute("index", ""));
      m.setProcStatus(e.getAttribute("status", ""));
      m.setProcLog(e.getAttribute("log", ""));
      m.setProcOperation(e.getAttribute("operation", ""));
      m.setProcResult(e.getAttribute("result", ""));
    }

    // continue recursion
    Iterator it = e.iterateChildren();
    // A leaf element ends a branch. The message built so far is recorded, but only when some
    // enclosing element created one.
    if (!it.hasNext())
    {
      // nothing else at this level, so return.
      if (m != null)
        messageList.add(m);
      return;
    }

    // add a new message if needed
    if (m == null)
      m = new OpmnResponseMessage();

    OpmnResponseMessage mclone = null;
    while (it.hasNext())
    {
      XMLElem elem = (XMLElem)it.next();

      // The copy is taken before this child is handled, because handling it changes m and may put
      // m into messageList. The next sibling then starts again from the state that came down from
      // the parent. The last child needs no copy, since nothing follows it.
      if (it.hasNext())
      {
        mclone = (OpmnResponseMessage)m.clone();  // create a copy for future branches
      }

      if (elem.getName().equals("msg"))
      {
        // store this msg in this message and add to the msg list.
        m.setMessage(elem.getAttribute("code", ""),
                     elem.getAttribute("text", ""),
                     elem.getContent());
        messageList.add(m);
      }
      else if (elem.getName().equals("data"))
      {
        m.setDataId(elem.getAttribute("id", ""));
        m.setDataValue(elem.getAttribute("value", ""));
        messageList.add(m);
      }
      else
      {
        buildMessageList(m, elem);
      }

      // reset message for the next branch
        m = mclone;

    } // end while(it.hasNext())

  } // end buildMessageList()


  public List<OpmnResponseMessage> getMessageList()
  {
    return messageList;
  }

  public int getHttpStatus()
  {
    return httpStatus;
  }

  public String getHttpResponse()
  {
    return httpResponse;
  }

  public String getOpmnId()
  {
    return opmnId;
  }
}
