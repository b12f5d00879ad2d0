package oracle.as.management.opmn.optic;

import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.as.management.opmn.ezxml.XMLElem;
import oracle.as.management.opmn.ezxml.XMLException;

/**
 * The OpmnQuery object sends DMS requests and handles the incoming
 * XML response.
 */

public final class OpmnQuery {

  // The phone component of the Query
  private OpmnPhone phone;
  // Flag, if true, the data model is expanded with down processes
  private boolean deriveDownProcs = false;
  // "Down" status
  public static final String DOWN_STATUS = "Down";
  // The default entity dump
  private static final String ENTITY_DUMP_STRING = "/dump?type=dms&dmsarg=[nountype=opmn_ias_instance&format=pdml]";

  /**
   * The local phone comes from the instance configuration. Bad configuration or a failed connect
   * is reported here, before any query is sent.
   */
  public static OpmnQuery getLocalOpmnQuery(String oracleInstance)
    throws OpticBadXMLConfigException, OpticBadConnectException
  {
    OpmnPhone phone = OpmnPhone.getLocalOpmnPhone(oracleInstance);
    return new OpmnQuery(phone);
  }

  public static OpmnQuery getRemoteOpmnQuery(String host, int port)
  {
    OpmnPhone phone = OpmnPhone.getRemoteOpmnPhone(host, port);
    return new OpmnQuery(phone);
  }

  public static OpmnQuery getRemoteOpmnQuery(String host, int port, String walletPath,
                                             String walletPassword)
  {
    OpmnPhone phone = OpmnPhone.getRemoteOpmnPhone(host, port, walletPath, walletPassword);
    return new OpmnQuery(phone);
  }

  /**
   * This only affects models built after the call; models already built are not changed.
   */
  public void setListDownProcs(boolean listDownProcs)
  {
    deriveDownProcs = listDownProcs;
  }

  /**
   * This is the filler for the two trailing process metrics that are no longer filled from the
   * dump.
   */
  private static final String MetricNoLongerAvailable = "0";

  /**
   * OpmnQuery constructor to target an OPMN listener on the local
   * machine using the given oracleHome.
   *
   * @param oracleHome The location of the Oracle Home on the machine
   */
  @Deprecated
  public OpmnQuery(String oracleHome)
  {
    // A null host and port 0 with LOCAL leave the phone to find the listener from oracleHome.
    this(null, 0, OpmnHostPort.LOCAL, oracleHome, false);
  }

  /**
   * OpmnQuery constructor to target a specific host/port with the given
   * oracleHome.
   *
   * @param host The host of the OPMN listener
   * @param port The port that OPMN listens on
   * @param oracleHome The location of the Oracle Home on the machine
   */
  @Deprecated
  public OpmnQuery(String host, int port, String oracleHome)
  {
    // With REQUEST, the given host and port are used.
    this(host, port, OpmnHostPort.REQUEST, oracleHome, false);
  }

  /**
   * OpmnQuery constructor to target a set of possible host/ports with the given
   * oracleHome.
   *
   * @param host The host of the OPMN listener
   * @param port The port that OPMN listens on
   * @param connectionType -    where to get the host and port information from.
   * @param oracleHome The location of the Oracle Home on the machine
   */
  @Deprecated
  public OpmnQuery(String host, int port, OpmnHostPort connectionType, String oracleHome)
  {
    this(host, port, connectionType, oracleHome, false);
  }

  /**
   * Extended constructor for opmn query including wallet information.
   *
   * @param host
   * @param port
   * @param wallet
   * @param walletPass
   * @param listDownProcs
   * @param connectionType
   */
  @Deprecated
  public OpmnQuery(String host, int port, String wallet, String walletPass, boolean listDownProcs,
                   OpmnHostPort connectionType)
  {
    // No oracleHome is given, so the phone relies on host, port and wallet only.
    this.phone = new OpmnPhone(host, port, connectionType, null, wallet, walletPass);
    this.deriveDownProcs = listDownProcs;
  }

  /**
   * OpmnQuery constructor to target a set of possible host/ports with the given
   * oracleHome as well as deriving down processes.
   *
   * @param host The host of the OPMN listener
   * @param port The port that OPMN listens on
   * @param connectionType -    where to get the host and port information from.
   * @param oracleHome The location of the Oracle Home on the machine
   * @param listDownProcs Flag, if true down processes are processed
   */
  @Deprecated
  public OpmnQuery(String host, int port, OpmnHostPort connectionType,
                   String oracleHome, boolean listDownProcs)
  {
    this.phone = new OpmnPhone(host, port, connectionType, oracleHome);
    this.deriveDownProcs = listDownProcs;
  }

  // Private constructor
  private OpmnQuery(OpmnPhone phone)
  {
    // The private constructor leaves deriveDownProcs false until setListDownProcs is called.
    this.phone = phone;
  }

  /**
   * Builds a DMS request query to send to OPMN.  The scope "farm" is
   * mapped to "cluster".  If opmnArgs is given, it is appended to the
   * request.  If dmsArgs is null, the request is sent with a properly
   * formatted default dms query.
   *
   * @param scope
   * @param opmnArgs
   * @param dmsArgs
   *
   * @return dmsQuery
   */
  public static String buildDmsQuery(String scope, String opmnArgs, String dmsArgs)
  {
    StringBuffer query = new StringBuffer();
    if (scope != null)
    {
      // "farm" is accepted as an alias and sent as "cluster". A null scope sends the request
      // without a scope prefix.
      if (scope.equals("farm"))
        scope = "cluster";
      query.append(scope);
    }
    query.append("/dump");
    query.append("?type=dms");

    // opmnArgs is appended as given, with no encoding.
    if (opmnArgs != null)
      query.append('&').append(opmnArgs);

    // This default dmsarg matches ENTITY_DUMP_STRING.
    if (dmsArgs == null)
      query.append("&dmsarg=[nountype=opmn_ias_instance&format=pdml]");
    else
      query.append("&dmsarg=[").append(dmsArgs).append(']');

    return query.toString();
  }

  /**
   * Returns a reader over the given query's response.
   *
   * @return reader the reader over the response
   * 
   * @throws OpticBadConnectException
   * @throws OpticBadRequestException
   */
  @Deprecated
  public Reader getReader(String query)
    throws OpticBadConnectException, OpticBadRequestException
  {
    // The whole response is buffered before the Reader is returned.
    return new StringReader(getBuf(query).toString());
  }

  /**
   * Returns a reader over the given query's response.
   *
   * @param oracleHome the oracleHome with a running opmn
   * @param query The dms query string sent to OPMN
   *
   * @return reader the reader over the response
   * 
   * @throws OpticBadConnectException
   * @throws OpticBadRequestException
   */
  public static Reader getReader(String oracleHome, String query)
    throws OpticBadConnectException, OpticBadRequestException
  {
    return new StringReader(getBuf(oracleHome, query).toString());
  }

  /**
   * Returns a reader over the given query's response.
   *
   * @param host The hostname of an OPMN listener
   * @param port The port OPMN listens on
   * @param query The dms query string sent to OPMN
   *
   * @return reader the reader over the response
   * 
   * @throws OpticBadConnectException
   * @throws OpticBadRequestException
   */
  public static Reader getReader(String host, int port, String query)
    throws OpticBadConnectException, OpticBadRequestException
  {
    return new StringReader(getBuf(host, port, query).toString());
  }

  public InputStream getInputStream (String query) throws OpticBadConnectException
  {
    // Unlike getBuf, this returns the response stream as it arrives, without buffering or parsing.
    return (phone.startPhoneCall(query));
  }

  /**
   * Returns a CharBuf storing all the characters retrieved in
   * dumping the query.
   *
   * @param query The DMS query string sent to OPMN
   *
   * @return dcharBuf CharBuf holding the entire opmn response
   * 
   * @throws OpticBadConnectException
   * @throws OpticBadRequestException
   */
  public CharBuf getBuf(String query)
    throws OpticBadConnectException, OpticBadRequestException
  {
    return phone.request(query);
  }

  /**
   * Returns a CharBuf storing all the characters retrieved in
   * dumping the query.
   *
   * @param oracleHome the oracleHome with a running opmn
   * @param query The DMS query string sent to OPMN
   *
   * @return dcharBuf CharBuf holding the entire opmn response
   * 
   * @throws OpticBadConnectException
   * @throws OpticBadRequestException
   */
  public static CharBuf getBuf(String oracleHome, String query)
    throws OpticBadConnectException, OpticBadRequestException
  {
    // A new phone is built for each call, and down processes are never derived here.
    OpmnPhone p = new OpmnPhone(null, 0, OpmnHostPort.REQUEST, oracleHome);
    return p.request(query);
  }

  /**
   * Returns a CharBuf storing all the characters retrieved in
   * dumping the query.
   *
   * @param host The hostname of an OPMN listener
   * @param port The port OPMN listens on
   * @param query The DMS query string sent to OPMN
   *
   * @return charBuf CharBuf holding the entire opmn response
   * 
   * @throws OpticBadConnectException
   * @throws OpticBadRequestException
   */
  public static CharBuf getBuf(String host, int port, String query)
    throws OpticBadConnectException, OpticBadRequestException
  {
    // Same as above, for an explicit host and port.
    OpmnPhone p = new OpmnPhone(host, port, OpmnHostPort.REQUEST, null);
    return p.request(query);
  }

  /**
   * Returns the dom tree parsed from the given query's response.
   *
   * @param query The dms query string sent to OPMN
   *
   * @return dom The returned dom tree root element
   * 
   * @throws OpticBadResponseException
   * @throws OpticBadConnectException
   * @throws OpticBadRequestException
   */
  public XMLElem getDom(String query)
    throws OpticBadConnectException, OpticBadRequestException, OpticBadResponseException
  {
    return getDom(getBuf(query));
  }

  /**
   * Returns the dom tree parsed from the given query's response.
   *
   * @param oracleHome the oracleHome with a running opmn
   * @param query The dms query string sent to OPMN
   *
   * @return dom The returned dom tree root element
   * 
   * @throws OpticBadResponseException
   * @throws OpticBadConnectException
   * @throws OpticBadRequestException
   */
  public static XMLElem getDom(String oracleHome, String query)
    throws OpticBadConnectException, OpticBadRequestException, OpticBadResponseException
  {
    return getDom(getBuf(oracleHome, query));
  }

  /**
   * Returns the dom tree parsed from the given query's response.
   *
   * @param host The hostname of an OPMN listener
   * @param port The port OPMN listens on
   * @param query The dms query string sent to OPMN
   *
   * @return dom The returned dom tree root element
   * 
   * @throws OpticBadResponseException
   * @throws OpticBadConnectException
   * @throws OpticBadRequestException
   */
  public static XMLElem getDom(String host, int port, String query)
    throws OpticBadResponseException, OpticBadConnectException, OpticBadRequestException
  {
    return getDom(getBuf(host, port, query));
  }

  /**
   * Returns the dom tree parsed from the given query's response.
   *
   * @param cb The CharBuf containing the opmn response
   *
   * @return dom The returned dom tree root element
   * 
   * @throws OpticBadResponseException
   */
  public static XMLElem getDom(CharBuf cb)
    throws OpticBadResponseException
  {
    XMLElem root = new XMLElem();
    try
    {
      // Only the first nused characters are parsed; the buffer may be larger.
      root.parse(cb.buf, cb.nused);
    }
    catch (XMLException xmle)
    {
      // The whole response text is included in the message, so the message grows with the
      // response.
      throw new OpticBadResponseException("Error while parsing OPMN dump in XML format: " +
                                          xmle.getMessage() + ", content [" + cb + "]", xmle);
    }
    return root;
  }

  /**
   * Getter function for the process list.  The process list is an ArrayList
   * of OpmnProcess objects.
   *
   * @param query The DMS query to send to OPMN
   *
   * @return procList ArrayList
   * 
   * @throws OpticBadResponseException
   * @throws OpticBadConnectException
   * @throws OpticBadRequestException
   */
  public List getProc(String query)
    throws OpticBadResponseException, OpticBadConnectException, OpticBadRequestException
  {
    List procList = null;
    XMLElem root = getDom(query);

    // The first child of the root is taken as the statistics element; its name is not checked.
    XMLElem stats = root.getChild(0);

    if (stats == null)
      throw new OpticBadResponseException("Error while parsing opmn XML dump: could not find " +
                                          "<statistics> element");

    procList = new ArrayList();
    loopOpmn(procList, stats);
    return procList;
  }

  /**
   * Getter function for the process list.  The process list is an ArrayList
   * of OpmnProcess objects.
   *
   * @param query The DMS query to send to OPMN
   * @param oracleHome the oracleHome with a running opmn
   *
   * @return procList ArrayList
   * 
   * @throws OpticBadConnectException
   * @throws OpticBadRequestException
   * @throws OpticBadResponseException
   */
  public static List getProc(String oracleHome, String query)
    throws OpticBadConnectException, OpticBadRequestException, OpticBadResponseException
  {
    // The temporary query keeps deriveDownProcs false, so no down entries are derived.
    OpmnQuery oq = new OpmnQuery(null, 0, OpmnHostPort.REQUEST, oracleHome);
    return oq.getProc(query);
  }

  /**
   * Getter function for the process list.  The process list is an ArrayList
   * of OpmnProcess objects.
   *
   * @param query The DMS query to send to OPMN
   * @param host The hostname of an OPMN listener
   * @param port The port OPMN listens on
   *
   * @return procList ArrayList
   * 
   * @throws OpticBadResponseException
   * @throws OpticBadConnectException
   * @throws OpticBadRequestException
   */
  public static List getProc(String host, int port, String query)
    throws OpticBadResponseException, OpticBadConnectException, OpticBadRequestException
  {
    // Same as above, for an explicit host and port.
    OpmnQuery oq = new OpmnQuery(host, port, OpmnHostPort.REQUEST, null);
    return oq.getProc(query);
  }

  // helper for getProc, just loops opmn
  private void loopOpmn(List procList, XMLElem parentNoun)
  {
    String opmnId;
    Iterator it = DmsXML.getTypeIterator(parentNoun, "opmn");
    while (it.hasNext())
    {
      XMLElem noun = (XMLElem) it.next();
      opmnId = noun.getAttribute("name");
      // Process-type nouns are looked up under the "pm" noun of each opmn, not directly under
      // opmn.
      noun = DmsXML.getNoun(noun, "pm");
      loopIasInstance(procList, noun, opmnId);
    }
  }

  // helper for getProc, just loops ias instance
  private void loopIasInstance(List procList, XMLElem parentNoun, String opmnId)
  {
    String instanceName;
    Iterator it = DmsXML.getTypeIterator(parentNoun, "opmn_ias_instance");
    while (it.hasNext())
    {
      XMLElem noun = (XMLElem) it.next();
      instanceName = noun.getAttribute("name");
      loopIasComponent(procList, noun, instanceName, opmnId);
    }
  }

  // helper for getProc, just loops ias component
  private void loopIasComponent(List procList, XMLElem parentNoun, String instName,
                                String opmnId)
  {
    String cmpName;
    Iterator it = DmsXML.getTypeIterator(parentNoun, "opmn_ias_component");
    while (it.hasNext())
    {
      XMLElem noun = (XMLElem) it.next();
      cmpName = noun.getAttribute("name");
      loopProcessType(procList, noun, instName, opmnId, cmpName);
    }
  }

  // helper for getProc, just loops process type
  private void loopProcessType(List procList, XMLElem parentNoun, String instName,
                               String opmnId, String cmpName)
  {
    String prtName;
    Iterator it = DmsXML.getTypeIterator(parentNoun, "opmn_process_type");
    while (it.hasNext())
    {
      XMLElem noun = (XMLElem) it.next();
      prtName = noun.getAttribute("name");
      // The module id is passed down so a down process can use it as its type when no running
      // process supplied one.
      String modId = DmsXML.getMetric(noun, "moduleId.value");
      loopProcessSet(procList, noun, instName, opmnId, cmpName, prtName, modId);
    }
  }

  // helper for getProc, just loops process set
  private void loopProcessSet(List procList, XMLElem parentNoun, String instName,
                              String opmnId, String cmpName, String prtName,
                              String modId)
  {
    String prsName;
    Iterator it = DmsXML.getTypeIterator(parentNoun, "opmn_process_set");
    while (it.hasNext())
    {
      XMLElem noun = (XMLElem) it.next();
      prsName = noun.getAttribute("name");
      // Processes from getProc go into one flat list, so they get no parent ProcessSet.
      buildOpmnProcessList(procList, noun, null, instName, opmnId, cmpName,
                           prtName, prsName, modId);
    }
  }

  /**
   * @throws OpticBadResponseException
   * @throws OpticBadConnectException
   * @throws OpticBadRequestException
   */
  public IasFarm getIasFarm()
    throws OpticBadResponseException, OpticBadConnectException, OpticBadRequestException
  {
    IasFarm iasFarm = new IasFarm("ias-farm", null, this);
    buildIasInstanceList(iasFarm);
    return iasFarm;
  }

  public IasCluster getIasCluster(String clusterName) throws OpticBadResponseException, OpticBadConnectException,
                                                       OpticBadRequestException
  {
    // clusterName is ignored; the whole cluster dump is always returned.
    return getIasCluster();
  }

  /**
   * @throws OpticBadResponseException
   * @throws OpticBadConnectException
   * @throws OpticBadRequestException
   */
  public IasCluster getIasCluster()
    throws OpticBadResponseException, OpticBadConnectException, OpticBadRequestException
  {
    IasCluster iasCluster = new IasCluster(this);
    buildIasInstanceList(iasCluster);
    return iasCluster;
  }

  /**
   * Adds the instances of the cluster-wide dump below the root entity, a cluster or a farm, with
   * their components, process types, sets, processes and applications.
   */
  private void buildIasInstanceList(AbstractOpmnEntity rootEntity)
    throws OpticBadResponseException, OpticBadConnectException, OpticBadRequestException
  {
    IasInstance instance;
    XMLElem noun;
    String opmnId;
    String instanceName;
    String instanceVersion;
    XMLElem root;
    XMLElem stats;
    // The "cluster" scope asks every OPMN for its data. Each opmn element found becomes part of
    // the same root entity.
    String query = "cluster/dump?type=dms&dmsarg=[nountype=opmn_ias_instance&format=pdml]"; // all opmns

    root = getDom(query);
    stats = root.getChild(0);

    if (stats == null)
    {
      throw new OpticBadResponseException("Error while parsing opmn XML dump: could not find " +
                                          "<statistics> element");
    }

    for (Iterator it = DmsXML.getTypeIterator(stats, "opmn"); it.hasNext(); )
    {
      noun = (XMLElem) it.next();
      opmnId = noun.getAttribute("name");

      noun = DmsXML.getNoun(noun, "pm");
      for (Iterator iit = DmsXML.getTypeIterator(noun, "opmn_ias_instance");
                   iit.hasNext(); )
      {
        XMLElem instanceNoun = (XMLElem) iit.next();
        instanceName = instanceNoun.getAttribute("name");
        // The version comes from the instance noun's iasVersion metric.
        instanceVersion = DmsXML.getMetric(instanceNoun, "iasVersion.value");
        instance = new IasInstance(instanceName, instanceVersion, rootEntity, this);
        rootEntity.addChild(instance);
        buildIasComponentList(instance, instanceNoun, instanceName, opmnId);
      }
    }
  }

  /**
   * @throws OpticBadResponseException
   * @throws OpticBadConnectException
   * @throws OpticBadRequestException
   */
  public IasInstance getIasInstance(String instanceName)
    throws OpticBadResponseException, OpticBadConnectException, OpticBadRequestException
  {
    IasInstance iasInstance = null;
    IasCluster iasCluster;
    Iterator it;
    XMLElem root;
    XMLElem stats;
    XMLElem noun = null;
    String opmnId;
    String instanceVersion;
    String query = null;
    if (instanceName == null)
    {
      query = ENTITY_DUMP_STRING;
    }
    else
    {
      // The "instance:" prefix limits the dump to the named instance. With no name, the default
      // dump is sent without a scope.
      query = "instance:" + instanceName + ENTITY_DUMP_STRING;
    }

    root = getDom(query);
    stats = root.getChild(0);

    if (stats == null)
    {
      throw new OpticBadResponseException("Error while parsing opmn XML dump: could not find " +
                                          "<statistics> element");
    }

    iasCluster = new IasCluster(this);
    it = DmsXML.getTypeIterator(stats, "opmn");
    // Only the first opmn element and its first ias instance are used. With no opmn element or
    // no ias instance under it, null is returned.
    if (it.hasNext())
    {
      noun = (XMLElem) it.next();
      opmnId = noun.getAttribute("name");
      noun = DmsXML.getNoun(noun, "pm");
      it = DmsXML.getTypeIterator(noun, "opmn_ias_instance");
      if (!it.hasNext())
        return null;
      noun = (XMLElem) it.next();
      instanceName = noun.getAttribute("name");
      instanceVersion = DmsXML.getMetric(noun, "iasVersion.value");
      iasInstance = new IasInstance(instanceName, instanceVersion, iasCluster, this);
      iasCluster.addChild(iasInstance);
      buildIasComponentList(iasInstance, noun, instanceName, opmnId);
    }

    return iasInstance;
  }

  /**
   * @param instanceName
   * @param componentName
   * @return IasComponent
   * @throws OpticBadRequestException
   * @throws OpticBadConnectException
   * @throws OpticBadResponseException
   */
  public IasComponent getIasComponent(String instanceName, String componentName)
    throws OpticBadRequestException, OpticBadConnectException, OpticBadResponseException
  {
    IasCluster iasCluster;
    IasInstance iasInstance = null;
    IasComponent iasComponent = null;
    Iterator it;
    XMLElem root;
    XMLElem stats;
    String query;
    XMLElem noun = null;
    XMLElem instanceNoun = null;
    XMLElem componentNoun = null;
    String opmnId;
    String cmpName;
    String instanceVersion;

    if (componentName == null)
    {
      throw new OpticBadRequestException("Error: null componentName");
    }

    if (instanceName == null)
    {
      query = ENTITY_DUMP_STRING;
    }
    else
    {
      // Same scoping as in getIasInstance.
      query = "instance:" + instanceName + ENTITY_DUMP_STRING;
    }

    root = getDom(query);
    stats = root.getChild(0);

    if (stats == null)
    {
      throw new OpticBadResponseException("Error while parsing opmn XML dump: could not find " +
                                          "<statistics> element");
    }

    iasCluster = new IasCluster(this);
    it = DmsXML.getTypeIterator(stats, "opmn");
    // The first opmn element and its first ias instance are read. Without them the instance is
    // not found, which is reported as a bad request.
    if (!it.hasNext())
      throw new OpticBadRequestException("Not found: " + instanceName);
    noun = (XMLElem) it.next();
    opmnId = noun.getAttribute("name");
    noun = DmsXML.getNoun(noun, "pm");
    it = DmsXML.getTypeIterator(noun, "opmn_ias_instance");
    if (!it.hasNext())
      throw new OpticBadRequestException("Not found: " + instanceName);
    instanceNoun = (XMLElem) it.next();
    instanceName = instanceNoun.getAttribute("name");
    instanceVersion = DmsXML.getMetric(instanceNoun, "iasVersion.value");
    iasInstance = new IasInstance(instanceName, instanceVersion, iasCluster, this);
    iasCluster.addChild(iasInstance);
    it = DmsXML.getTypeIterator(instanceNoun, "opmn_ias_component");
    while (it.hasNext())
    {
      noun = (XMLElem)it.next();
      cmpName = noun.getAttribute("name");
      // Only the first component whose name matches is built. Other components of the instance are
      // not added to the model.
      if (cmpName.equals(componentName))
      {
        iasComponent = new IasComponent(cmpName, iasInstance, this);
        iasInstance.addChild(iasComponent);
        buildProcessTypeList(iasComponent, noun, instanceName, opmnId, cmpName);
        break;
      }
    }

    // A missing component is reported as a bad request, not as a bad response.
    if (iasComponent == null)
    {
      throw new OpticBadRequestException("Not found: " + componentName);
    }

    return iasComponent;
  }

  private void buildIasComponentList(IasInstance iasInstance, XMLElem parentNoun,
                                     String instName, String opmnId)
  {
    String cmpName;
    IasComponent cmp;

    for (Iterator it = DmsXML.getTypeIterator(parentNoun, "opmn_ias_component");
                 it.hasNext(); )
    {
      XMLElem noun = (XMLElem) it.next();
      cmpName = noun.getAttribute("name");
      cmp = new IasComponent(cmpName, iasInstance, this);
      iasInstance.addChild(cmp);
      buildProcessTypeList(cmp, noun, instName, opmnId, cmpName);
    }
  }

  // helper for method above
  private void buildProcessTypeList(IasComponent iasComponent, XMLElem parentNoun,
                                    String instName, String opmnId, String cmpName)
  {
    String prtName;
    String moduleId;
    ProcessType prt;

    for (Iterator it = DmsXML.getTypeIterator(parentNoun, "opmn_process_type");
                 it.hasNext(); )
    {
      XMLElem noun = (XMLElem) it.next();
      prtName = noun.getAttribute("name");
      moduleId = DmsXML.getMetric(noun, "moduleId.value");
      prt = new ProcessType(prtName, iasComponent, moduleId, this);
      iasComponent.addChild(prt);
      buildProcessSetList(prt, noun, instName, opmnId, cmpName, prtName, moduleId);
    }
  }

  // helper for method above
  private void buildProcessSetList(ProcessType procType, XMLElem parentNoun,
                                   String instName, String opmnId, String cmpName,
                                   String prtName, String modId)
  {
    String prsName;
    String proCount;
    ProcessSet prs;

    for (Iterator it = DmsXML.getTypeIterator(parentNoun, "opmn_process_set");
                 it.hasNext(); )
    {
      XMLElem noun = (XMLElem) it.next();
      prsName = noun.getAttribute("name");
      proCount = DmsXML.getMetric(noun, "numProcConf.value");
      prs = new ProcessSet(prsName, procType, proCount, this);
      procType.addChild(prs);
      // Processes are added straight into the set's own child list, so each one is both in prs and
      // linked to it.
      buildOpmnProcessList(prs.getChildren(), noun, prs, instName, opmnId, cmpName,
                           prtName, prsName, modId);
    }
  }

  // Derive process list from a single process set
  private void buildOpmnProcessList(List procList, XMLElem parentNoun,
                                    ProcessSet parentProcSet,
                                    String instName, String opmnId,
                                    String cmpName, String prtName,
                                    String prsName, String modId)
  {
    String status = null;
    OpmnProcess oproc;
    Iterator it = null;
    int numProcRun = 0;
    XMLElem procNoun;
    IasInstance iasInst = null;
    String instanceName = null;
    String typeStr = null;
    int numProcConf;

    // Run through processes and create the Process Data Model
    it = DmsXML.getTypeIterator(parentNoun, "opmn_process");
    while (it.hasNext())
    {
      procNoun = (XMLElem)it.next();
      status = DmsXML.getMetric(procNoun, "status.value");

      // With deriveDownProcs set, a process reported as "Stopped" is left out here and is not
      // counted in numProcRun. It can then come back below as a "Down" entry with N/A metrics.
      // With the flag clear, stopped processes are listed with their real metrics.
      if (deriveDownProcs && (status.compareTo("Stopped") == 0))
        continue;

      // The instance name and type are read from the first listed process only. Every later
      // process in the same set reuses them.
      if (instanceName == null)
      {
        instanceName = DmsXML.getMetric(procNoun, "iasInstance.value");
        typeStr = DmsXML.getMetric(procNoun, "type.value");
      }

      oproc = new OpmnProcess(typeStr,
                              DmsXML.getMetric(procNoun, "pid.value"),
                              DmsXML.getMetric(procNoun, "uid.value"),
                              DmsXML.getMetric(procNoun, "indexInSet.value"),
                              status,
                              instanceName, opmnId, cmpName, prtName, prsName,
                              DmsXML.getMetric(procNoun, "upTime.value"),
                              DmsXML.getMetric(procNoun, "startTime.value"),
                              DmsXML.getMetric(procNoun, "cpuTime.value"),
                              DmsXML.getMetric(procNoun, "memoryUsed.value"),
                              DmsXML.getMetric(procNoun, "privateMemory.value"),
                              MetricNoLongerAvailable, MetricNoLongerAvailable, parentProcSet, this);

      // Add connectors to the process
      XMLElem noun;
      Iterator connIt = DmsXML.getTypeIterator(procNoun, "opmn_connect");
      while (connIt.hasNext())
      {
        noun = (XMLElem)connIt.next();
        oproc.addConn(noun.getAttribute("name"),
                      DmsXML.getMetric(noun, "host.value"),
                      DmsXML.getMetric(noun, "port.value"),
                      DmsXML.getMetric(noun, "protocol.value"),
                      DmsXML.getMetric(noun, "desc.value"));
      }

      XMLElem appTree = DmsXML.getNoun(procNoun, "opmn_app");
      if (appTree != null)
        buildAppList(oproc, appTree);
      procList.add(oproc);
      numProcRun++;
    }

    // If there are processes missing create the respective down process entries
    if (deriveDownProcs)
    {
      String restartOnDeath = DmsXML.getMetric(parentNoun, "restartOnDeath.value");
      // A restart policy of "NEITHER" means no down entries are ever built for this set, whatever
      // the configured count.
      if (!restartOnDeath.equals("NEITHER"))
      {
        String numProcConfStr = DmsXML.getMetric(parentNoun, "numProcConf.value");
        try
        {
          numProcConf = Integer.parseInt(numProcConfStr);
        }
        catch (NumberFormatException nfe)
        {
          // A count that does not parse is treated as 0, so no down entries are built for this
          // set.
          numProcConf = 0;
        }

        // Check the number of configured versus running procs with this type.
        // If there are none then this is new, so derive instance and type.
        if (numProcRun < numProcConf)
        {
          if (instanceName == null)
            instanceName = instName;
          if (typeStr == null)
            typeStr = modId;
        }

        // Down processes are reported with all metrics set to "N/A". The notable exception
        // is that the status is set to "Down".
        for (int idx = numProcRun; idx < numProcConf; idx++)
        {
          oproc = new OpmnProcess(typeStr, "N/A", "N/A", "N/A",
                                  DOWN_STATUS, instanceName, opmnId, cmpName, prtName, prsName,
                                  "N/A", "N/A", "N/A", "N/A", "N/A", "N/A", "N/A", parentProcSet, this);
          procList.add(oproc);
        }
      }
    }
  }

  private void buildAppList(OpmnProcess proc, XMLElem appTree)
  {
    IasApplication app;

    Iterator appIt = DmsXML.getTypeIterator(appTree, "opmn_app");
    while (appIt.hasNext())
    {
      XMLElem appNoun = (XMLElem) appIt.next();
      app = new IasApplication(appNoun.getAttribute("name"), proc,
                               DmsXML.getMetric(appNoun, "state.value"), this);
      for (Iterator metricIt = appNoun.iterateChildren(); metricIt.hasNext();)
      {
        XMLElem elem = (XMLElem) metricIt.next();
        String elemName = elem.getName();
        if (elemName.equals("metric"))
        {
          String metName = elem.getAttribute("name", "N/A");
          // The state metric is skipped because it was already passed to the IasApplication
          // constructor.
          if (!metName.equals("state.value"))
          {
            // The metric value is the content of the metric's first child element.
            String metVal = elem.getChild(0).getContent();
            // strip the ".value" suffix
            metName = metName.substring(0, metName.length() - 6);
            app.addAttribute(metName, metVal);
          }
        }
        else if (elemName.equals("noun"))
        {
          String arrName = elem.getAttribute("name", "N/A");

          List arr = new ArrayList();
          for (Iterator listIt = elem.iterateChildren(); listIt.hasNext();)
          {
            XMLElem e = (XMLElem) listIt.next();
            arr.add(e.getAttribute("name", "N/A"));
          }
          app.addList(arrName, (String[]) arr.toArray(new String[0]));
        }
      }
      proc.addApp(app);
    }
  }
}
