/*
 * Integration tests for ADSIConnection against a live directory, reached with the URL, bind user
 * and password read from a properties file. Most tests open their own connection through
 * connect(). They then check naming contexts, NetBIOS lookups, user lookups by several kinds of
 * name, group memberships and members, the mail fields and the DN helpers. Expected values such as
 * the domain DN and account names are tied to the fixture data in that directory, so changing the
 * fixture means changing the constants here. The last two tests build no connection from the
 * settings.
 */
package eu.fenvatia.net.adsi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

import org.junit.jupiter.api.Test;

/**
 * Runs against the test domain controller of testdc/start, whose settings are in
 * testdc/testdc.properties.
 */
public class ADSIConnectionTest
{
  /**
   * Must match the test directory's default naming context; USERS and JDOE are built from it, so
   * one change moves all three.
   */
  private static final String DOMAIN = "DC=corp,DC=example,DC=com";
  private static final String USERS = "CN=Users," + DOMAIN;
  private static final String JDOE = "CN=John Doe," + USERS;

  /**
   * The path is resolved against the process's working directory; a missing file fails the test
   * with an IOException.
   */
  private static Properties settings() throws Exception {
    Properties props = new Properties();
    try (Reader in = new FileReader("testdc/testdc.properties")) {
      props.load(in);
    }
    return props;
  }

  /**
   * Builds a fresh connection on each call; a property absent from the file reaches the
   * constructor as null.
   */
  private static ADSIConnection connect() throws Exception {
    Properties props = settings();
    return new ADSIConnection(props.getProperty("url"), props.getProperty("user"),
        props.getProperty("password"));
  }

  /**
   * Collects common names into a sorted set, so the assertions ignore order and duplicates.
   */
  private static TreeSet<String> names(List<ADSIGroupMembership> groups) {
    TreeSet<String> ret = new TreeSet<String>();
    for (ADSIGroupMembership group : groups) {
      ret.add(group.getCommonName());
    }
    return ret;
  }

  /**
   * Same for user arrays, the form in which getGroupMembers results arrive here.
   */
  private static TreeSet<String> names(ADSIUserInfo[] users) {
    TreeSet<String> ret = new TreeSet<String>();
    for (ADSIUserInfo user : users) {
      ret.add(user.getCommonName());
    }
    return ret;
  }

  @Test
  public void namingContexts() throws Exception {
    ADSIConnection conn = connect();
    assertEquals(DOMAIN, conn.getDefaultNamingContext());
    assertEquals("CN=Configuration," + DOMAIN, conn.getConfigurationNamingContext());
    assertEquals("CN=Schema,CN=Configuration," + DOMAIN,
        conn.getNamingContext("schemaNamingContext"));
    // With no context set, checkNamingContext is expected to leave getNamingContext equal to the
    // default one.
    conn.checkNamingContext();
    assertEquals(DOMAIN, conn.getNamingContext());

    // A new connection, so this half checks that a context set before checkNamingContext is kept
    // by it.
    conn = connect();
    conn.setNamingContext(USERS);
    conn.checkNamingContext();
    assertEquals(USERS, conn.getNamingContext());
  }

  @Test
  public void netbiosName() throws Exception {
    ADSIConnection conn = connect();
    // The lookup accepts no argument, a DNS name or a domain DN; an unknown domain yields an empty
    // string, not null.
    assertEquals("CORP", conn.getNetbiosName());
    assertEquals("CORP", conn.getNetbiosName("corp.example.com"));
    assertEquals("CORP", conn.getNetbiosName(DOMAIN));
    assertEquals("", conn.getNetbiosName("other.example.com"));
    assertEquals("", conn.getNetbiosName("DC=other,DC=example,DC=com"));
  }

  @Test
  public void userInfo() throws Exception {
    ADSIConnection conn = connect();
    ADSIUserInfo user = conn.getUserInfo("jdoe");
    assertEquals("John Doe", user.getCommonName());
    assertEquals(JDOE, user.getDistinguishedName());
    assertEquals("John", user.getGivenName());
    assertEquals("Doe", user.getSurName());
    assertEquals("jdoe", user.getSAMAccountName());
    assertEquals("jdoe@corp.example.com", user.getUserName());
    assertEquals("jdoe@example.com", user.getEmail());
    assertEquals("+1 555 0100", user.getPhone());
    assertEquals(conn.PRIMARYGROUP_DOMAIN_USERS, user.getPrimaryGroupID());
    assertTrue(user.isActive());
    // Expects lowercase hex in braces, grouped 8-4-4-4-12.
    assertTrue(user.getObjectGuid().matches("\\{[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}\\}"));
    // Only the trailing Z of each timestamp text is checked.
    assertTrue(user.getWhenCreated().endsWith("Z"));
    assertTrue(user.getWhenUpdated().endsWith("Z"));
    assertTrue(user.getModifyTimestamp().endsWith("Z"));
    assertEquals(new TreeSet<String>(Arrays.asList("Sales", "Staff")), names(user.getGroups()));
    // With the exchange option left off, the proxy list is expected to be empty.
    assertTrue(user.getExchangeInfo().getProxyAddresses().isEmpty());
  }

  @Test
  public void userFoundByEachKindOfName() throws Exception {
    ADSIConnection conn = connect();
    // A domain-prefixed name, a user principal name and a value of a named attribute all resolve
    // to the same account.
    assertEquals(JDOE, conn.getUserInfo("CORP\\jdoe").getDistinguishedName());
    assertEquals(JDOE, conn.getUserInfo("jdoe@corp.example.com").getDistinguishedName());
    assertEquals(JDOE, conn.getUserInfo("+1 555 0100", "telephoneNumber").getDistinguishedName());

    // The GUID text that getUserInfo returns is also accepted as a lookup key.
    String guid = conn.getUserInfo("jdoe").getObjectGuid();
    assertEquals(JDOE, conn.getUserInfo(guid).getDistinguishedName());
    // The directory itself reads the GUID's text in an extended DN, so the text is as AD shows it.
    Properties props = settings();
    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, props.getProperty("url"));
    env.put(Context.SECURITY_PRINCIPAL, props.getProperty("user"));
    env.put(Context.SECURITY_CREDENTIALS, props.getProperty("password"));
    InitialDirContext ctx = new InitialDirContext(env);
    // Strips the braces, since the extended DN takes the bare text: "{a-b}" becomes "a-b".
    String guidText = guid.substring(1, guid.length() - 1);
    assertEquals("jdoe", ctx.getAttributes("<GUID=" + guidText + ">").get("sAMAccountName").get());
    ctx.close();
  }

  @Test
  public void userNotFoundOrDisabled() throws Exception {
    ADSIConnection conn = connect();
    // Names of each kind that match no account give null rather than throwing; a disabled account
    // is still returned, with isActive false.
    assertNull(conn.getUserInfo("nobody"));
    assertNull(conn.getUserInfo("nobody@corp.example.com"));
    assertNull(conn.getUserInfo("{00000000-0000-0000-0000-000000000000}"));
    ADSIUserInfo asmith = conn.getUserInfo("asmith");
    assertEquals("Anna Smith", asmith.getCommonName());
    assertFalse(asmith.isActive());
  }

  @Test
  public void groupsComeFromTheGivenBasesOnly() throws Exception {
    ADSIConnection conn = connect();
    // Memberships are collected only under the bases passed as the third argument, and a null
    // second argument is accepted.
    assertTrue(conn.getUserInfo("jdoe", null, Arrays.asList("CN=Builtin," + DOMAIN))
        .getGroups().isEmpty());
    assertEquals(new TreeSet<String>(Arrays.asList("Sales", "Staff")),
        names(conn.getUserInfo("jdoe", null, Arrays.asList(USERS)).getGroups()));
  }

  @Test
  public void namingContextSetByTheCallerIsKept() throws Exception {
    // A lookup outside the context set by the caller finds nothing, and getUserInfo must not
    // replace that context with the default.
    ADSIConnection conn = connect();
    conn.setNamingContext("CN=Builtin," + DOMAIN);
    assertNull(conn.getUserInfo("jdoe"));
    assertEquals("CN=Builtin," + DOMAIN, conn.getNamingContext());
  }

  @Test
  public void exchangeData() throws Exception {
    ADSIConnection conn = connect();
    conn.setEnableExchange(true);
    ADSIUserInfo user = conn.getUserInfo("jdoe");
    ADSIExchangeInfo exchange = user.getExchangeInfo();
    assertEquals("John.Doe@corp.example.com", user.getEmail());
    assertEquals("John.Doe@corp.example.com", exchange.getPrimaryEmail());
    // The list keeps the stored prefixes and excludes the primary address, which appears only
    // through getPrimaryEmail.
    assertEquals(new TreeSet<String>(Arrays.asList("smtp:jd@corp.example.com",
        "X500:/o=Corp/ou=Users/cn=jdoe")), new TreeSet<String>(exchange.getProxyAddresses()));
    assertEquals("/o=Corp/ou=Exchange/cn=Configuration/cn=Servers/cn=MAIL01",
        exchange.getHomeServerName());
    assertEquals("8f3b2c1a-4d5e-4f60-9a7b-1c2d3e4f5a6b", exchange.getMailboxGuid());
  }

  @Test
  public void groupMembers() throws Exception {
    ADSIConnection conn = connect();
    // With false, the test account drops out of the result while the Sales group stays; the group
    // can be named by common name or by DN.
    assertEquals(new TreeSet<String>(Arrays.asList("John Doe", "Sales")),
        names(conn.getGroupMembers("Staff")));
    assertEquals(new TreeSet<String>(Arrays.asList("Sales")),
        names(conn.getGroupMembers("Staff", false)));
    assertEquals(new TreeSet<String>(Arrays.asList("John Doe", "Sales")),
        names(conn.getGroupMembers("CN=Staff," + USERS)));
  }

  @Test
  public void groupMembersByPrimaryGroupAndUnknownGroup() throws Exception {
    ADSIConnection conn = connect();
    // Accounts are expected here through their primary group, including the disabled one.
    TreeSet<String> members = names(conn.getGroupMembers("Domain Users", false));
    assertTrue(members.contains("John Doe"));
    assertTrue(members.contains("Anna Smith"));
    // An unknown group throws, and the message names the group.
    Exception ex = assertThrows(Exception.class, () -> conn.getGroupMembers("NoSuchGroup"));
    assertTrue(ex.getMessage().contains("NoSuchGroup"));
  }

  @Test
  public void distinguishedName() throws Exception {
    ADSIConnection conn = connect();
    assertEquals(JDOE, conn.getDistinguishedName("jdoe"));
    // Returns null, not an empty string, when no account matches.
    assertNull(conn.getDistinguishedName("nobody"));
  }

  @Test
  public void extractNameFromDn() {
    // A comma inside the name survives, as in the second case; null, an empty value, a lone RDN
    // and text without CN= all give an empty string, never null.
    assertEquals("Group A", ADSIConnection.extractNameFromDn("CN=Group A,OU=Sales,DC=x"));
    assertEquals("Doe, John", ADSIConnection.extractNameFromDn("CN=Doe, John,OU=Sales,DC=x"));
    assertEquals("", ADSIConnection.extractNameFromDn(null));
    assertEquals("", ADSIConnection.extractNameFromDn("CN="));
    assertEquals("", ADSIConnection.extractNameFromDn("CN=Group A"));
    assertEquals("", ADSIConnection.extractNameFromDn("Group A"));
  }

  @Test
  public void isDistinguishedName() {
    ADSIConnection conn = new ADSIConnection();
    // Any case of cn=, ou= or dc= marks a DN, and a dc= after a comma counts too; null gives
    // false.
    assertTrue(conn.isDistinguishedName("cn=John Doe"));
    assertTrue(conn.isDistinguishedName("OU=Sales"));
    assertTrue(conn.isDistinguishedName("x,dc=corp"));
    assertFalse(conn.isDistinguishedName("jdoe"));
    assertFalse(conn.isDistinguishedName(null));
  }
}
