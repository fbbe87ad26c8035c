/*
 * Holds one user's mail data: home server name, mailbox GUID, primary address and proxy addresses.
 * The primary address and the proxy list start empty, not null.
 */
package eu.fenvatia.net.adsi;

import java.util.ArrayList;
import java.util.List;

public class ADSIExchangeInfo
{
  private String m_homeServerName;
  private String m_mailboxGuid;
  private String m_primaryEmail = "";
  private List<String> m_proxyAddresses = new ArrayList<String>();

  public String getHomeServerName() {
    return m_homeServerName;
  }

  public void setHomeServerName(String homeServerName) {
    m_homeServerName = homeServerName;
  }

  public String getMailboxGuid() {
    return m_mailboxGuid;
  }

  public void setMailboxGuid(String mailboxGuid) {
    m_mailboxGuid = mailboxGuid;
  }

  public String getPrimaryEmail() {
    return m_primaryEmail;
  }

  /**
   * Takes a proxyAddresses value such as "SMTP:John.Doe@corp.example.com" and keeps the address
   * without its prefix.
   */
  public void setPrimaryEmail(String proxyAddress) {
    // Keeps the text after the first colon: for "smtp:a@b" indexOf gives 4, so substring(5) is
    // "a@b". With no colon indexOf is -1, so the whole value stays.
    m_primaryEmail = proxyAddress.substring(proxyAddress.indexOf(':') + 1);
  }

  public List<String> getProxyAddresses() {
    return m_proxyAddresses;
  }

  public void addProxyAddress(String proxyAddress) {
    m_proxyAddresses.add(proxyAddress);
  }
}
