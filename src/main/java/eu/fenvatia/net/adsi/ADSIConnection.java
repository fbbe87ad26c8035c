/*
 * Reads user and group data from an Active Directory server over LDAP through JNDI, using a simple
 * bind with the configured URL, user name and password. Each public lookup opens its own directory
 * context through getADSIContext and closes it before returning. The naming context is filled
 * lazily from the server's RootDSE the first time a search base is needed, unless it was set
 * beforehand. Search results are mapped into ADSIUserInfo objects by convertSearchResult. Group
 * memberships come either from a server-side transitive chain match or from a level-by-level walk
 * of parent groups.
 */
package eu.fenvatia.net.adsi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class ADSIConnection
{
  /**
   * Well-known primary group IDs, compared against the value that convertSearchResult stores from
   * the primaryGroupID attribute.
   */
  public final int PRIMARYGROUP_DOMAIN_ADMINISTRATORS = 512;
  public final int PRIMARYGROUP_DOMAIN_USERS = 513;
  public final int PRIMARYGROUP_DOMAIN_GUESTS = 514;
  public final int PRIMARYGROUP_DOMAIN_COMPUTERS = 515;
  public final int PRIMARYGROUP_DOMAIN_CONTROLLERS = 516;

  private static final String LDAP_CONTEXT_FACTORY =
      "com.sun.jndi.ldap.LdapCtxFactory";
  /**
   * Every connection open, search and group walk is logged here, most of it at info or debug
   * level.
   */
  protected Logger m_logger = LoggerFactory.getLogger(ADSIConnection.class);
  /**
   * When true, getDefaultUserProperties also requests the mailbox and proxy address attributes
   * that convertSearchResult maps into the Exchange info.
   */
  private boolean m_enableExchange = false;
  /**
   * Empty means not yet known; checkNamingContext then queries defaultNamingContext once and keeps
   * the result for all later searches.
   */
  private String m_namingContext = "";
  private String m_ldapURL = "";
  private String m_password = "";
  private String m_userName = "";
  /**
   * Depth limit for searchGroups, where 0 means no limit.
   */
  private int maxGroupNesting = 0;


  /**
   * Leaves URL and credentials empty, so the setters must be called before any lookup opens a
   * connection.
   */
  public ADSIConnection() {
  }

  public ADSIConnection(String ldapURL, String userName, String password) {
    m_ldapURL = ldapURL;
    m_userName = userName;
    m_password = password;
  }

  /**
   * Builds an LDAP URL path by appending the common name, the organizational units and,
   * optionally, the naming context to the server URL, with commas only between parts that are
   * present. Including the naming context triggers checkNamingContext, which may query the server.
   */
  private String buildQueryPath(String commonName,
                                String[] organizationUnits, boolean includeNamingContext) throws Exception {
    String queryPath = m_ldapURL;
    boolean needsComma = false;
    // A slash separates the host part of the URL from the DN part.
    if (!queryPath.endsWith("/")) {
      queryPath += "/";
    }

    if (!ADSITools.isEmptyString(commonName)) {
      queryPath += commonName;
      needsComma = true;
    }
    if ((organizationUnits != null) && (organizationUnits.length > 0)) {
      queryPath += (needsComma) ? "," : "";
      for (int i = 0; i < organizationUnits.length; i++) {
        queryPath += "OU=" + organizationUnits[i];
        if (i < (organizationUnits.length - 1)) {
          queryPath = ",";
        }
      }
      needsComma = true;
    }
    if (includeNamingContext) {
      checkNamingContext();
      queryPath += (needsComma) ? "," : "";
      queryPath += m_namingContext;
    }
    return queryPath;
  }

  /**
   * Must run before anything reads m_namingContext as a search base; the server is only asked
   * once, while the field is still empty.
   */
  public void checkNamingContext() throws Exception {
    if (ADSITools.isEmptyString(m_namingContext)) {
      m_namingContext = getDefaultNamingContext();
    }
  }

  /**
   * Escapes a value for use inside an LDAP search filter (RFC 4515).
   */
  private static String escapeFilterValue(String value) {
    if (value == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '\\': sb.append("\\5c"); break;
        case '*': sb.append("\\2a"); break;
        case '(': sb.append("\\28"); break;
        case ')': sb.append("\\29"); break;
        case '\0': sb.append("\\00"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Maps each attribute of a user search result onto ADSIUserInfo by case-insensitive name;
   * attributes it does not recognize are ignored. A multi-valued attribute calls its setter once
   * per value, so for single-value setters the last value wins.
   */
  private ADSIUserInfo convertSearchResult(SearchResult sr)
      throws NamingException {
    ADSIUserInfo ret = new ADSIUserInfo();
    Attributes attributes = sr.getAttributes();
    NamingEnumeration<?> enumAttributes = attributes.getAll();

    while (enumAttributes.hasMoreElements()) {
      Attribute attr = (Attribute) enumAttributes.next();
      NamingEnumeration<?> enumValues = attr.getAll();
      String attrName = attr.getID();
      while (enumValues.hasMoreElements()) {
        Object val = enumValues.nextElement();
        // String values go through the name chain and then skip to the next value; only non-string
        // values, in practice the binary objectGUID, reach the GUID conversion below.
        if (val.getClass() == String.class) {
          String sval = (String) val;
          if (attrName.compareToIgnoreCase("cn") == 0) {
            ret.setCommonName(sval);
          }   else if (attrName.compareToIgnoreCase("distinguishedname") == 0) {
            ret.setDistinguishedName(sval);
          }
          else if (attrName.compareToIgnoreCase("mail") == 0) {
            ret.setEmail(sval);
          }
          else if (attrName.compareToIgnoreCase("sn") == 0) {
            ret.setSurName(sval);
          }
          else if (attrName.compareToIgnoreCase("givenname") == 0) {
            ret.setGivenName(sval);
          }
          else if (attrName.compareToIgnoreCase("samaccountname") == 0) {
            ret.setSAMAccountName(sval);
          }
          else if (attrName.compareToIgnoreCase("telephonenumber") == 0) {
            ret.setPhone(sval);
          }
          else if (attrName.compareToIgnoreCase("primarygroupid") == 0) {
            // Throws NumberFormatException if the server returns a non-numeric value.
            ret.setPrimaryGroupID(Integer.parseInt(sval));
          }
          else if (attrName.compareToIgnoreCase("userprincipalname") == 0) {
            ret.setUserName(sval);
          }
          else if (attrName.compareToIgnoreCase("modifytimestamp") == 0) {
            ret.setModifyTimestamp(sval);
          }
          else if (attrName.compareToIgnoreCase("whencreated") == 0) {
            ret.setWhenCreated(sval);
          }
          else if (attrName.compareToIgnoreCase("whenchanged") == 0) {
            ret.setWhenUpdated(sval);
          }
          else if (attrName.compareToIgnoreCase("useraccountcontrol") == 0) {
            int ival = Integer.parseInt(sval);
            // Bit value 2 marks the account as disabled; without it the active flag keeps whatever
            // ADSIUserInfo starts with.
            if ((ival & 2) == 2) {
              ret.setActive(false);
            }
          }
          else if (attrName.compareToIgnoreCase("memberof") == 0) {
            ADSIGroupMembership membership = new ADSIGroupMembership();
            // Only the DN is available from memberOf, so the display name is parsed out of it, for
            // example "Admins" from "CN=Admins,OU=Groups,DC=corp".
            membership.setCommonName(extractNameFromDn(sval));
            membership.setDistinguishedName(sval);
            ret.getGroups().add(membership);
          }
          else if (attrName.toLowerCase().startsWith("msexch")) {
            // The substring drops the six characters of the "msexch" prefix, so
            // "msExchHomeServerName" is matched as "homeservername".
            String tmpName = attrName.substring(6).toLowerCase();
            if (tmpName.compareToIgnoreCase("homeservername") == 0) {
              ret.getExchangeInfo().setHomeServerName(sval);
            }
            else if (tmpName.compareToIgnoreCase("mailboxguid") == 0) {
              ret.getExchangeInfo().setMailboxGuid(sval);
            }
          }
          else if (attrName.compareToIgnoreCase("proxyaddresses") == 0) {
            // The check is case-sensitive: an entry beginning with uppercase "SMTP" is taken as
            // the primary address, while lowercase "smtp:" and other address types go to the proxy
            // list. The whole value, prefix included, is stored.
            if (sval.startsWith("SMTP")) {
              ret.getExchangeInfo().setPrimaryEmail(sval);
            }
            else {
              ret.getExchangeInfo().addProxyAddress(sval);
            }
          }
          continue;
        }
        if (attrName.compareToIgnoreCase("objectguid") == 0) {
          ret.setObjectGuid(ADSITools.convertGuid( (byte[]) (val)));
        }
      }
    }

    // If the primary SMTP address is set, it is used as the e-mail address

    if (ret.getExchangeInfo().getPrimaryEmail().compareToIgnoreCase("") != 0) {
      // The primary SMTP value replaces whatever the mail attribute supplied, and it is copied as
      // stored.
      ret.setEmail(ret.getExchangeInfo().getPrimaryEmail());
    }
    return ret;
  }

  /**
   * Returns the first value of an attribute, or null when the search result did not contain the
   * attribute at all.
   */
  private Object getAttValue(Attribute attr) throws Exception {
    if (attr == null) {
      return null;
    }
    return attr.get();
  }

  /**
   * Opens a new authenticated context on every call; the caller owns it and must close it.
   */
  private DirContext getADSIContext() throws Exception {
    Hashtable<String, String>env = new Hashtable<String, String>();
    env.put(LdapContext.CONTROL_FACTORIES, "com.sun.jndi.ldap.ControlFactory");
    env.put(Context.INITIAL_CONTEXT_FACTORY, LDAP_CONTEXT_FACTORY);
    env.put(Context.PROVIDER_URL, m_ldapURL);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, m_userName);
    env.put(Context.SECURITY_CREDENTIALS, m_password);
    // Declaring objectGUID binary makes JNDI return it as a byte array, which is what
    // convertSearchResult casts it to.
    env.put("java.naming.ldap.attributes.binary", "objectGUID");
    // Referrals returned by the server are chased automatically instead of raising a referral
    // exception.
    env.put(Context.REFERRAL, "follow");

    long msecs = System.currentTimeMillis();
    DirContext ctx = new InitialDirContext(env);
    if (m_logger.isInfoEnabled()) {
      m_logger.info("Took " + (System.currentTimeMillis() - msecs) +
                  " millis to open connection to AD");
    }
    return ctx;
  }

  public String getConfigurationNamingContext() throws Exception {
    return getNamingContext("configurationNamingContext");
  }

  public String getDefaultNamingContext() throws Exception {
    return getNamingContext("defaultNamingContext");
  }

  /**
   * Reads one attribute of the RootDSE: an object-scope search on the empty base returns the
   * server's root entry. Returns an empty string when no entry comes back.
   */
  public String getNamingContext(String contextName) throws Exception {
    String ret = "";
    buildQueryPath(null, null, false);
    DirContext ctx = getADSIContext();
    try {
      SearchControls searchControls = new SearchControls();
      searchControls.setReturningAttributes(new String[] {contextName});
      searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
      NamingEnumeration resultEnum = ctx.search("", "(objectClass=*)",
          searchControls);
      if (resultEnum.hasMore()) {
        SearchResult sr = (SearchResult) resultEnum.next();
        Attributes attributes = sr.getAttributes();
        Attribute attr = attributes.get(contextName);
        ret = (String) attr.get();
      }
      resultEnum.close();
    } finally {
      ctx.close();
    }
    return ret;
  }

  /**
   * Uses the part of the naming context from the first "DC=" onward, for example
   * "DC=corp,DC=example" from "OU=x,DC=corp,DC=example", as the partition DN to look up. Returns
   * null if there is no DC component.
   */
  public String getNetbiosName() throws Exception {
    checkNamingContext();
    int posIndex = m_namingContext.toUpperCase().indexOf("DC=");
    if (posIndex != -1) {
      return getNetbiosName(m_namingContext.substring(posIndex));
    }
    else {
      return null;
    }
  }

  /**
   * Looks through the crossRef entries under CN=Partitions of the configuration naming context for
   * the partition whose NetBIOS name belongs to the given domain. Returns an empty string when
   * nothing matches.
   */
  public String getNetbiosName(String dnsRoot) throws Exception {
    String ret = "";
    DirContext ctx = null;
    try {
      ctx = getADSIContext();
      SearchControls searchControls = new SearchControls();
      String[] properties = new String[] {
          "cn", "nETBIOSNAME", "dnsRoot", "nCName"};
      searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
      searchControls.setReturningAttributes(properties);
      // getConfigurationNamingContext opens and closes a second connection while ctx is still
      // open.
      String queryPath = "CN=Partitions," +
          getConfigurationNamingContext();
      NamingEnumeration<?> results =
          ctx.search(queryPath, "(objectClass=crossRef)", searchControls);
      while ( (results != null) && (results.hasMoreElements())) {
        SearchResult sr = (SearchResult) results.next();
        Attributes attributes = sr.getAttributes();

        String commonName = (String) getAttValue(attributes.get("cn"));
        String netbiosName = (String) getAttValue(attributes.get(
            "nETBIOSNAME"));
        String partitionDnsRoot = (String) getAttValue(attributes.get("dnsRoot"));
        String ncName = (String) getAttValue(attributes.get("nCName"));

        if ( (netbiosName != null) && (partitionDnsRoot != null)) {
          // A plain DNS name such as "corp.example" is compared with the partition's dnsRoot,
          // while a DN containing "dc=" is compared with its nCName instead.
          if ( (dnsRoot.toLowerCase().indexOf("dc=") == -1 &&
                (dnsRoot.compareToIgnoreCase(partitionDnsRoot) == 0))) {
            ret = netbiosName;
          }
          else if ( (ncName != null) &&
                   (ncName.compareToIgnoreCase(dnsRoot) == 0)) {
            ret = netbiosName;
          }
        }
        // The first matching partition ends the scan.
        if (ret.compareToIgnoreCase("") != 0) {
          break;
        }
      }
      if (results != null) {
        results.close();
      }
    } finally {
      if (ctx != null) {
        ctx.close();
      }
    }
    return ret;
  }

  /**
   * finds all direct and nested groups of a user, starting from the group
   * DNs in attribute attrId.
   *
   * @param ctx directory context used for the searches
   * @param attributes AttributeList for a single user
   * @param attrId attribute holding the group DNs, e.g. "memberOf"
   * @param userInfo user to which the found groups are added
   * @param sctls search controls for the group searches
   */
  private void searchGroups(DirContext ctx, Attributes attributes,
                            String attrId, ADSIUserInfo userInfo, SearchControls sctls)
      throws NamingException {
    // memberships holds every group DN found so far and keeps a cyclic nesting from being walked
    // twice; newGroups holds only the DNs whose parents still have to be looked up.
    Set<String> memberships = new TreeSet<String>();
    Set<String> newGroups = new TreeSet<String>();

    if (m_logger.isDebugEnabled()) {
      m_logger.debug("direct and indirect group search, attribute: "
          + attrId);
    }

    // now lookup DNs of all groups where user is direct member
    Attribute attribute = attributes.get(attrId);
    if (attribute != null) {
      NamingEnumeration<?> values = attribute.getAll();
      while (values.hasMoreElements()) {
        String group = (String) values.nextElement();
        if (m_logger.isDebugEnabled()) {
          m_logger.debug("user is direct member in group " + group);
        }
        memberships.add(group);
      }
    }
    else {
      m_logger.info(attrId + " was not found for this user");
    }

    // now returned group list is the inital list of groups where user is
    // direct member
    newGroups.addAll(memberships);

    // iterate group list (will be extended even in loop) and search for
    // parent groups
    long millis = System.currentTimeMillis();

    int nesting = 1;
    // Walks upward one nesting level per pass. With maxGroupNesting 3 the loop runs at nesting 1
    // and 2 and stops once nesting reaches 3, giving two parent lookups above the direct groups;
    // with 0 it runs until no new groups turn up.
    while ((newGroups.isEmpty() == false) &&
           ( (nesting < maxGroupNesting) || (maxGroupNesting == 0))) {
      Iterator<String> iter = newGroups.iterator();
      nesting++;

      // operate only on actually not processed groups
      // to be calculated in next run
      Set<String> parentGroups = new TreeSet<String>();

      // iterate all groups of first iteration, and find their
      // parent groups
      while (iter.hasNext()) {
        String groupDN = iter.next();
        if (m_logger.isDebugEnabled()) {
          m_logger.debug("--- group nesting: " + nesting +
                       ", search for: " +
                       groupDN);
        }
        // Parent groups are searched under m_namingContext, so it must already be filled before
        // this runs.
        String[] searchBases = new String[] {m_namingContext};
        for (String groupSearchDn : searchBases) {
          if (m_logger.isDebugEnabled()) {
            m_logger.debug("search in " + groupSearchDn);
          }
          // The DN is passed as a filter argument for {0}, which JNDI escapes, so characters in
          // the DN cannot change the filter.
          NamingEnumeration<SearchResult> enu = ctx.search(groupSearchDn,
              "(&(objectCategory=group)(member={0}))",
              new String[] {groupDN}, sctls);
          try {
            while (enu.hasMore()) {
              SearchResult result = enu.next();
              Object entry = result.getObject();
              // Only results that come back as a Context give a DN; each one is closed after use.
              if ( (entry != null) && (entry instanceof Context)) {
                Context ctxt = (Context) entry;
                try {
                  String gdn = ctxt.getNameInNamespace();
                  if (memberships.contains(gdn) == false) {
                    parentGroups.add(gdn);
                    memberships.add(gdn);
                    if(m_logger.isDebugEnabled()){
                      m_logger.debug("added: " + gdn);
                    }
                  }
                  else {
                    if(m_logger.isDebugEnabled()){
                      m_logger.debug("already member in group: " +
                                   gdn);
                    }
                  }
                }
                finally {
                  ctxt.close();
                }
              }
            }
          }
          finally {
            enu.close();
          }
        }
      }
      // The next pass only handles groups that were new in this pass.
      newGroups = parentGroups;
    }

    if (m_logger.isDebugEnabled()){
      m_logger.debug("number of groups of this AD user: " +
                   memberships.size());
    }

    millis = System.currentTimeMillis() - millis;
    m_logger.info("search time for all groups: " + millis + " ms");

    // Build group collection out of group list
    for (String dn : memberships) {
      // Groups whose name cannot be parsed from the DN are left out of the result.
      String group = extractNameFromDn(dn);
      if (group.length() > 0) {
        ADSIGroupMembership gs = new ADSIGroupMembership();
        gs.setCommonName(group);
        gs.setDistinguishedName(dn);
        userInfo.getGroups().add(gs);
      }
    }
  }

  /**
   * Returns the value of the first RDN. It runs from after the first '=' to the last comma before
   * the next '='. "CN=Admins,OU=Groups" gives "Admins", and "CN=Doe, John,OU=X" gives "Doe, John".
   * A DN with a single component, no '=', or at most three characters gives an empty string.
   */
  public static String extractNameFromDn(String dn) {
    String returnString = "";
    if ( (dn != null) && (dn.length() > 3)) {
      int startPos = dn.indexOf('=');
      if (startPos > -1) {
        startPos++;
      }
      else {
        return returnString;
      }
      int endPos = dn.indexOf('=', startPos + 1);
      if (endPos > -1) {
        endPos = dn.lastIndexOf(',', endPos - 1);
      }
      else {
        return returnString;
      }
      if ( (endPos > -1) && (endPos > startPos)) {
        returnString = dn.substring(startPos, endPos);
        returnString = returnString.trim();
      }
    }
    return returnString;
  }

  /**
   * The list is also used for member searches in getGroupMembers. It includes cn and
   * distinguishedName, which the group loop in getUserInfo reads back from the reused search
   * controls.
   */
  private String[] getDefaultUserProperties() {
    ArrayList<String> arrProperties = new ArrayList<String>();
    String[] properties = null;

    arrProperties.add("mail");
    arrProperties.add("name");
    arrProperties.add("distinguishedName");
    arrProperties.add("cn");
    arrProperties.add("sn");
    arrProperties.add("givenName");
    arrProperties.add("samAccountName");
    arrProperties.add("telephoneNumber");
    arrProperties.add("userPrincipalName");
    arrProperties.add("memberOf");
    arrProperties.add("primaryGroupID");
    arrProperties.add("modifyTimestamp");
    arrProperties.add("userAccountControl");
    arrProperties.add("objectGuid");
    arrProperties.add("whenCreated");
    arrProperties.add("whenChanged");

    if (m_enableExchange) {
      arrProperties.add("msExchHomeServerName");
      arrProperties.add("msExchMailboxGuid");
      arrProperties.add("proxyAddresses");
    }
    properties = new String[arrProperties.size()];
    arrProperties.toArray(properties);
    return properties;
  }

  public ADSIUserInfo getUserInfo(String userName) throws Exception {
    return getUserInfo(userName,null,null);
  }

  public ADSIUserInfo getUserInfo(String userName, String searchField) throws Exception {
    return getUserInfo(userName, searchField, null);
  }

  /**
   * Looks up one user and then replaces the memberOf groups with all direct and nested groups.
   * Returns null if no user matches; when several match, only the first is used.
   */
  public ADSIUserInfo getUserInfo(String userName, String searchField, List<String> groupOUList)  throws Exception {
    if (m_logger.isInfoEnabled()) {
      m_logger.info("Getting user info for user " + userName);
    }
    DirContext ctx = null;
    ADSIUserInfo ret = null;
    NamingEnumeration<?> results = null;
    ArrayList<String> arrSearchCrit;
    try {
      ctx = getADSIContext();
      arrSearchCrit = new ArrayList<String>();
      // Called for its side effect: with the naming context included it runs checkNamingContext,
      // so m_namingContext is filled before it is read on the next line.
      buildQueryPath(null, null, true);
      String searchBase = m_namingContext;
      arrSearchCrit.add("(objectClass=user)");
      arrSearchCrit.add("(objectCategory=person)");

      SearchControls searchControls = new SearchControls();
      searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

      if ( (searchField != null) && (searchField.length() > 0)) {
        // An explicit search field takes priority; the value is escaped, but the attribute name is
        // inserted into the filter as given.
        arrSearchCrit.add("(" + searchField + "=" + escapeFilterValue(userName) + ")");
      }
      else if (userName.startsWith("{")) {
        // A value in braces is treated as a GUID. The braces are stripped, and the criteria are
        // cleared so the filter matches on objectGUID alone, without the class and category tests.
        String guid = userName.substring(1, userName.length() - 1);
        arrSearchCrit.clear();
        arrSearchCrit.add("(objectGUID=" +
                        ADSITools.encodeGuid(guid) + ")");
      }
      else if (userName.indexOf("@") == -1) {
        if (userName.contains("\\")) {
          userName = userName.substring(userName.indexOf("\\") + 1);
          if(m_logger.isInfoEnabled())
            m_logger.info("Stripping of domain prefix from user name: " + userName);
        }
        arrSearchCrit.add("(samAccountName=" + escapeFilterValue(userName) + ")");
      }
      else {
        arrSearchCrit.add("(userPrincipalName=" + escapeFilterValue(userName) + ")");
      }

      // All criteria are ANDed, for example
      // "(&(objectClass=user)(objectCategory=person)(samAccountName=jdoe))".
      String searchTerm = "(&" + ADSITools.join(arrSearchCrit, "") + ")";

      String[] properties = getDefaultUserProperties();

      searchControls.setReturningAttributes(properties);
      results = ctx.search(searchBase, searchTerm, searchControls);


      if ( (results != null) && (results.hasMoreElements())) {
        if (m_logger.isInfoEnabled()) {
          m_logger.info("Got search result for user " + userName);
        }

        SearchResult sr = (SearchResult) results.next();
        // Closed before reuse of the variable, because the finally block only closes the last
        // enumeration assigned to it.
        results.close();
        ret = convertSearchResult(sr);

        /* replace the memberOf groups by all direct and nested groups found via the matching rule chain */
        ret.getGroups().clear();
        String dn = (String) sr.getAttributes().get("distinguishedName").
            get();

        if (m_logger.isInfoEnabled()) {
          m_logger.info("Getting group memberships for user " + dn);
        }

        if(groupOUList == null) {
            // With no OU list, groups are collected from the whole naming context.
            groupOUList = Arrays.asList(searchBase);
        }

        for (String dnBase : groupOUList) {
          if (m_logger.isInfoEnabled()) {
            m_logger.info("Collecting groups from DN " + dnBase);
          }
          // The in-chain matching rule makes the server follow nested membership, so one search
          // returns direct and indirect groups.
          String searchString = "(&(objectClass=group)(member:1.2.840.113556.1.4.1941:=" + escapeFilterValue(dn) + "))";
          // The same controls are reused, so each group is returned with the user attribute list,
          // which includes the cn and distinguishedName read below.
          results = ctx.search(dnBase, searchString, searchControls);
          while (results.hasMoreElements()) {
            sr = (SearchResult) results.next();
            ADSIGroupMembership gs = new ADSIGroupMembership();
            gs.setCommonName((String) sr.getAttributes().get("cn").get());
            gs.setDistinguishedName((String) sr.getAttributes().
                                    get("distinguishedName").get());
            ret.getGroups().add(gs);
          }
          results.close();
        }

        if (m_logger.isInfoEnabled()) {
          m_logger.info("Finished getting group memberships for user " + dn +
              " --> " + ret.getGroups().size());
        }

      }
    } finally {
      if (results != null) {
        results.close();
      }
      if (ctx != null) {
        ctx.close();
      }
    }
    return ret;
  }

  public String getLDAPUrl() {
    return m_ldapURL;
  }

  public String getUserName() {
    return m_userName;
  }

  public String getNamingContext() {
    return m_namingContext;
  }

  public ADSIUserInfo[] getGroupMembers(String groupNameOrDN) throws Exception {
    return getGroupMembers(groupNameOrDN, true);
  }

  /**
   * Resolves the group first and then searches for its members. With recursive set, nested members
   * are included through the chain matching rule. Throws when the group cannot be found.
   */
  public ADSIUserInfo[] getGroupMembers(String groupNameOrDN,
                                        boolean recursive) throws Exception {
    ArrayList<ADSIUserInfo> ret = new ArrayList<ADSIUserInfo>();
    DirContext ctx = null;
    try {
      ctx = getADSIContext();
      String searchTerm = null;

      checkNamingContext();
      // A distinguished name is matched as such, an "@" selects a userPrincipalName lookup and
      // anything else is matched as sAMAccountName.
      if (isDistinguishedName(groupNameOrDN)) {
        searchTerm = "(distinguishedName=" + escapeFilterValue(groupNameOrDN) + ")";
      }
      else if (groupNameOrDN.contains("@") == false) {
        searchTerm = "(sAMAccountName=" + escapeFilterValue(groupNameOrDN) + ")";
      }
      else {
        searchTerm = "(userPrincipalName=" + escapeFilterValue(groupNameOrDN) + ")";
      }

      String searchBase = m_namingContext;
      SearchControls searchControls = new SearchControls();
      searchControls.setReturningAttributes(new String[] {
                                            "distinguishedName",
                                            "primaryGroupToken"});
      searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

      String matchingRuleChain = "";
      if (recursive) {
        matchingRuleChain = ":1.2.840.113556.1.4.1941:";
      }
      if (m_logger.isInfoEnabled()) {
        m_logger.info("Searching for group " + groupNameOrDN + " in AD ...");
      }

      NamingEnumeration<SearchResult> results = ctx.search(searchBase,
          searchTerm, searchControls);
      SearchResult sr;
      if ( (results != null) && (results.hasMore())) {
        sr = results.next();
      }
      else {
        throw new Exception("Cannot find group " + groupNameOrDN);
      }
      Attributes attributes = sr.getAttributes();
      String groupDN = (String) attributes.get("distinguishedName").get();
      // primaryGroupToken is the number that member accounts carry in primaryGroupID when this
      // group is their primary group.
      String groupRID = (String) attributes.get("primaryGroupToken").get();
      results.close();
      results = null;

      // The OR adds accounts whose primary group is this one, for example
      // "(|(memberOf:1.2.840.113556.1.4.1941:=CN=Staff,DC=corp)(primaryGroupID=513))".
      searchTerm = "(|(memberOf" +
          matchingRuleChain + "=" +
          escapeFilterValue(groupDN) + ")" +
          "(primaryGroupID=" + groupRID + "))";

      if (m_logger.isInfoEnabled()) {
        m_logger.info("Searching for members of group " + groupNameOrDN +
                    " in AD ...");
      }

      // Members are fetched with the full user attribute set so convertSearchResult can fill each
      // ADSIUserInfo.
      searchControls.setReturningAttributes(getDefaultUserProperties());
      results = ctx.search(searchBase, searchTerm, searchControls);

      while ( (results != null) && (results.hasMore())) {
        sr = results.next();
        ret.add(convertSearchResult(sr));
      }
      results.close();
      results = null;
    }
    finally {
      if (ctx != null) {
        ctx.close();
      }
    }
    return ret.toArray(new ADSIUserInfo[0]);
  }

  /**
   * Returns null when no account with that sAMAccountName exists.
   */
  public String getDistinguishedName(String samAccountName) throws Exception {
    String ret = null;
    ADSIUserInfo userInfo = getUserInfo(samAccountName, "sAMAccountName");
    if (userInfo != null) {
      ret = userInfo.getDistinguishedName();
    }
    return ret;
  }

  /**
   * A case-insensitive substring test: "cn=Admins,dc=corp" counts as a DN and "Admins" does not,
   * but any plain name containing "OU=", "DC=" or "CN=" also counts.
   */
  public boolean isDistinguishedName(String str) {
    boolean ret = false;
    if (str != null) {
      str = str.toUpperCase();
      if ( (str.contains("OU=")) || (str.contains("DC=")) ||
          (str.contains("CN="))) {
        ret = true;
      }
    }
    return ret;
  }

  public void setEnableExchange(boolean exchEnabled) {
    m_enableExchange = exchEnabled;
  }

  /**
   * Setting a non-empty value stops checkNamingContext from querying the server.
   */
  public void setNamingContext(String nc) {
    m_namingContext = nc;
  }

  public void setLDAPUrl(String url) {
    m_ldapURL = url;
  }

  public void setUserName(String userName) {
    m_userName = userName;
  }

  public void setPassword(String password) {
    m_password = password;
  }

}
