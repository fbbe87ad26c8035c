/*
 * Holds the attributes read for one directory account, all as strings apart from the primary group
 * id and the active flag. Each scalar field has a plain getter and setter. The group list and the
 * mail info object are created with the instance and only handed out, so callers fill them through
 * the returned objects. Timestamps and the GUID are kept as the text given, with no parsing or
 * checks.
 */
package eu.fenvatia.net.adsi;

import java.util.ArrayList;
import java.util.List;

public class ADSIUserInfo
{
  private String m_commonName;
  private String m_distinguishedName;
  private String m_email;
  private String m_surName;
  private String m_givenName;
  private String m_sAMAccountName;
  private String m_phone;
  /**
   * Zero until set, since an int field defaults to 0.
   */
  private int m_primaryGroupID;
  private String m_userName;
  private String m_modifyTimestamp;
  private String m_whenCreated;
  private String m_whenUpdated;
  /**
   * Kept as text; nothing here checks its format.
   */
  private String m_objectGuid;
  /**
   * Starts true, so an account counts as active unless the caller sets it false.
   */
  private boolean m_active = true;
  /**
   * Never null and never replaced, since there is no setter.
   */
  private List<ADSIGroupMembership> m_groups = new ArrayList<ADSIGroupMembership>();
  /**
   * Also created up front with no setter, so getExchangeInfo() never returns null and callers
   * write into the returned object.
   */
  private ADSIExchangeInfo m_exchangeInfo = new ADSIExchangeInfo();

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

  public String getEmail() {
    return m_email;
  }

  public void setEmail(String email) {
    m_email = email;
  }

  public String getSurName() {
    return m_surName;
  }

  public void setSurName(String surName) {
    m_surName = surName;
  }

  public String getGivenName() {
    return m_givenName;
  }

  public void setGivenName(String givenName) {
    m_givenName = givenName;
  }

  public String getSAMAccountName() {
    return m_sAMAccountName;
  }

  public void setSAMAccountName(String sAMAccountName) {
    m_sAMAccountName = sAMAccountName;
  }

  public String getPhone() {
    return m_phone;
  }

  public void setPhone(String phone) {
    m_phone = phone;
  }

  public int getPrimaryGroupID() {
    return m_primaryGroupID;
  }

  public void setPrimaryGroupID(int primaryGroupID) {
    m_primaryGroupID = primaryGroupID;
  }

  public String getUserName() {
    return m_userName;
  }

  public void setUserName(String userName) {
    m_userName = userName;
  }

  public String getModifyTimestamp() {
    return m_modifyTimestamp;
  }

  public void setModifyTimestamp(String modifyTimestamp) {
    m_modifyTimestamp = modifyTimestamp;
  }

  public String getWhenCreated() {
    return m_whenCreated;
  }

  public void setWhenCreated(String whenCreated) {
    m_whenCreated = whenCreated;
  }

  public String getWhenUpdated() {
    return m_whenUpdated;
  }

  public void setWhenUpdated(String whenUpdated) {
    m_whenUpdated = whenUpdated;
  }

  public String getObjectGuid() {
    return m_objectGuid;
  }

  public void setObjectGuid(String objectGuid) {
    m_objectGuid = objectGuid;
  }

  public boolean isActive() {
    return m_active;
  }

  public void setActive(boolean active) {
    m_active = active;
  }

  /**
   * The user's groups; the list is live, so the caller's changes stay.
   */
  public List<ADSIGroupMembership> getGroups() {
    return m_groups;
  }

  public ADSIExchangeInfo getExchangeInfo() {
    return m_exchangeInfo;
  }
}
