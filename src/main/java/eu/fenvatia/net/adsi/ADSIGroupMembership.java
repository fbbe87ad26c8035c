/*
 * Holds one group membership as a common name and a distinguished name; both start null until the
 * caller sets them.
 */
package eu.fenvatia.net.adsi;

public class ADSIGroupMembership
{
  private String m_commonName;
  private String m_distinguishedName;

  public String getCommonName() {
    return m_commonName;
  }

  public void setCommonName(String commonName) {
    m_commonName = commonName;
  }

  public String getDistinguishedName() {
    return m_distinguishedName;
  }

  public void setDistinguishedName(String distinguishedName) {
    m_distinguishedName = distinguishedName;
  }
}
