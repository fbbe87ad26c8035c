package eu.fenvatia.net.adsi;

import java.util.List;

public class ADSITools
{
  /**
   * Position of each byte of an objectGUID's text form in its stored form, and back: the first
   * three groups are stored in reverse byte order, the rest in order.
   */
  private static final int[] GUID_BYTE_ORDER =
      {3, 2, 1, 0, 5, 4, 7, 6, 8, 9, 10, 11, 12, 13, 14, 15};

  public static boolean isEmptyString(String str) {
    return (str == null) || (str.length() == 0);
  }

  public static String join(List<String> list, String separator) {
    return String.join(separator, list);
  }

  /**
   * Gives the text of an objectGUID's 16 bytes in braces, e.g.
   * "{39c672ae-c18e-4597-b1b4-df872bb071f4}".
   */
  public static String convertGuid(byte[] guid) {
    StringBuilder sb = new StringBuilder("{");
    for (int i = 0; i < GUID_BYTE_ORDER.length; i++) {
      if ((i == 4) || (i == 6) || (i == 8) || (i == 10)) {
        sb.append('-');
      }
      sb.append(String.format("%02x", guid[GUID_BYTE_ORDER[i]] & 0xff));
    }
    return sb.append('}').toString();
  }

  /**
   * Gives a GUID's text without braces as its 16 bytes in stored order, each as a filter escape,
   * e.g. "\ae\72\c6\39..." for "39c672ae-...".
   */
  public static String encodeGuid(String guid) {
    String hex = guid.replace("-", "");
    StringBuilder sb = new StringBuilder();
    for (int pos : GUID_BYTE_ORDER) {
      sb.append('\\').append(hex, pos * 2, pos * 2 + 2);
    }
    return sb.toString();
  }
}
