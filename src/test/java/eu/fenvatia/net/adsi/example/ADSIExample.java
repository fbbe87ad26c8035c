/*
 * Command-line demo that prints what ADSIConnection returns for one account and one group, with
 * the mail option on. It prints the naming context and NetBIOS name. If the lookup finds the
 * account, it prints the account's fields, groups and mail data. It then prints the group's
 * members.
 */
package eu.fenvatia.net.adsi.example;

import eu.fenvatia.net.adsi.ADSIConnection;
import eu.fenvatia.net.adsi.ADSIGroupMembership;
import eu.fenvatia.net.adsi.ADSIUserInfo;

/**
 * Example of a calling application. Arguments: LDAP URL, bind user, password, account, group.
 */
public class ADSIExample
{
  public static void main(String[] args) throws Exception {
    // Fewer than five arguments end in ArrayIndexOutOfBoundsException, some of them only after
    // earlier output.
    ADSIConnection connection = new ADSIConnection(args[0], args[1], args[2]);
    // Set before getUserInfo so the returned user carries mail data.
    connection.setEnableExchange(true);
    System.out.println("Default naming context: " + connection.getDefaultNamingContext());
    System.out.println("NetBIOS domain name: " + connection.getNetbiosName());

    ADSIUserInfo user = connection.getUserInfo(args[3]);
    if (user == null) {
      System.out.println("No account " + args[3] + " found");
    }
    else {
      System.out.println("Account " + user.getSAMAccountName() + ": " + user.getCommonName() +
          " (" + user.getGivenName() + " " + user.getSurName() + "), " + user.getUserName());
      System.out.println("  e-mail " + user.getEmail() + ", phone " + user.getPhone());
      System.out.println("  GUID " + user.getObjectGuid() + ", active " + user.isActive() +
          ", primary group id " + user.getPrimaryGroupID());
      for (ADSIGroupMembership group : user.getGroups()) {
        System.out.println("  group " + group.getCommonName() + " (" +
            group.getDistinguishedName() + ")");
      }
      System.out.println("  Exchange: home server " +
          user.getExchangeInfo().getHomeServerName() + ", mailbox GUID " +
          user.getExchangeInfo().getMailboxGuid() + ", proxy addresses " +
          user.getExchangeInfo().getProxyAddresses());
      // Looks the account up again, to show getDistinguishedName's result beside the fields above.
      System.out.println("  distinguished name " + connection.getDistinguishedName(args[3]));
    }

    System.out.println("Members of " + args[4] + ":");
    // Runs whether or not the account was found; an unknown group throws and ends main.
    for (ADSIUserInfo member : connection.getGroupMembers(args[4], true)) {
      System.out.println("  " + member.getCommonName() + " (" + member.getDistinguishedName() +
          ")");
    }
  }
}
