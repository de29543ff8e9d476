/*
 * Holds one postal address's fields and gathers static helpers for the contact sync. The helpers
 * give Notes item names per address type, store per-user Google ids on a Notes document, clean up
 * text, compare timestamps with a tolerance, and map phone types to and from Google schema URIs.
 * Others detect the operating system and copy the system HTTP proxy into the settings. The helpers
 * keep no state of their own; only the address fields belong to instances.
 */
package Contacts;

import Syncronization.Settings.Settings;

import com.google.gdata.data.DateTime;
import com.google.gdata.data.extensions.StructuredPostalAddress;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import lotus.domino.Document;
import lotus.domino.NotesException;

public class ContactUtil {
  public String country;
  public String postcode;
  public String region;
  public String city;
  public String street;
  public String formattedAddress;

  /**
   * Leaves formattedAddress null; only the StructuredPostalAddress constructor fills it in.
   */
  public ContactUtil(String country, String postcode, String region, String city,
                     String street) {
    this.country = country;
    this.postcode = postcode;
    this.region = region;
    this.city = city;
    this.street = street;
  }

  /**
   * Each missing part becomes an empty string rather than null.
   */
  public ContactUtil(StructuredPostalAddress address) {
    country = address.hasCountry() ? address.getCountry().getValue() : "";
    postcode = address.hasPostcode() ? address.getPostcode().getValue() : "";
    region = address.hasRegion() ? address.getRegion().getValue() : "";
    city = address.hasCity() ? address.getCity().getValue() : "";
    street = address.hasStreet() ? address.getStreet().getValue() : "";
    formattedAddress = address.hasFormattedAddress() ? address.getFormattedAddress().getValue() : "";
  }

  /**
   * Each array lists Notes item names in the same order as the first constructor's parameters:
   * country, postcode, region, city, street. A new map is built on every call.
   */
  static HashMap<ContactTypes.AddressType, String[]> addressFieldNames() {
    HashMap<ContactTypes.AddressType, String[]> addressMap;
    addressMap = new HashMap<>();
    addressMap.put(ContactTypes.AddressType.Work, new String[]{"OfficeCountry", "OfficeZip", "OfficeState",
                                                         "OfficeCity", "OfficeStreetAddress"});
    addressMap.put(ContactTypes.AddressType.Home, new String[]{"Country", "Zip", "State", "City",
                                                         "StreetAddress"});
    addressMap.put(ContactTypes.AddressType.Other, new String[]{"OtherCountry", "OtherZip", "OtherState",
                                                          "OtherCity", "OtherStreetAddress"});
    return addressMap;
  }

  /**
   * Stores the Google id and URI on the Notes document as multi-valued items, one value per IMAP
   * user in the form "<user> - <value>", so several accounts can each keep their own pair. Does
   * nothing when settings is null.
   */
  public static void storeGoogleContactIds(Settings settings, Document doc, String contactId,
                                           String contactUri) throws NotesException {
    if (settings == null) {
      return;
    }

    HashMap<String, String> itemNames = new HashMap<>();
    itemNames.put("GoogleContactId", contactId);
    itemNames.put("GoogleContactUri", contactUri);

    // values copied from another document are dropped
    ArrayList<String> unids = new ArrayList<>(doc.getItemValue("GoogleContactUnid"));
    // The document's own universal id in GoogleContactUnid marks the id items as belonging to it.
    // A missing or different id means they came from another document.
    if (unids.size() <= 0 || !unids.get(0).equals(doc.getUniversalID())) {
      for (Map.Entry<String, String> entry : itemNames.entrySet()) {
        doc.removeItem(entry.getKey());
      }
    }

    // Recording the current id lets the next call keep the stored values.
    doc.replaceItemValue("GoogleContactUnid", doc.getUniversalID());
    for (Map.Entry<String, String> entry : itemNames.entrySet()) {
      ArrayList<String> oldvalues = new ArrayList<>(doc.getItemValue(entry.getKey()));
      ArrayList<String> newvalues = new ArrayList<>();
      // Example: for user "u", old values ["u - a", "v - b"] and new id "c" give ["v - b", "u -
      // c"]. This user's old value is replaced and the others are kept.
      for (String value : oldvalues) {
        if (!value.startsWith(settings.getImapUser() + " - ")) {
          newvalues.add(value);
        }
      }
      newvalues.add(settings.getImapUser() + " - " + entry.getValue());
      doc.replaceItemValue(entry.getKey(), new Vector<>(newvalues));
    }
  }

  // replaces control characters and strips leading and trailing line breaks
  public static String sanitizeText(String text, String replaceTo) {
    // Null or empty input is returned as is.
    if (isBlank(text)) {
      return text;
    }
    // Each listed character is replaced wherever it occurs. Every entry maps to replaceTo except
    // one, which maps to an apostrophe.
    HashMap<String, String> hex2char = new HashMap<>();
    hex2char.put(String.valueOf((char)0x01), replaceTo);
    hex2char.put(String.valueOf((char)0x02), replaceTo);
    hex2char.put(String.valueOf((char)0x04), replaceTo);
    hex2char.put(String.valueOf((char)0x07), replaceTo);
    hex2char.put(String.valueOf((char)0x10), replaceTo);
    hex2char.put(String.valueOf((char)0x0C), replaceTo);
    hex2char.put(String.valueOf((char)0x15), replaceTo);
    hex2char.put(String.valueOf((char)0x17), replaceTo);
    hex2char.put(String.valueOf((char)0x19), replaceTo);
    hex2char.put(String.valueOf((char)0x1B), replaceTo);
    hex2char.put(String.valueOf((char)0x1C), replaceTo);
    hex2char.put(String.valueOf((char)0x1D), replaceTo);
    hex2char.put(String.valueOf((char)0x1E), replaceTo);
    hex2char.put(String.valueOf((char)0x1F), replaceTo);
    hex2char.put(String.valueOf((char)0x92), "'");

    String result = text;
    for (Map.Entry<String, String> entry : hex2char.entrySet()) {
      if (result.contains(entry.getKey())) {
        result = result.replace(entry.getKey(), entry.getValue());
      }
    }

    // If every character is a line break, start stays 0 and finish stays at the last index, so the
    // text comes back unchanged; "\n\n" stays "\n\n".
    int start = 0;
    int finish = result.length() - 1;
    for (int i = 0; i < result.length(); i++) {
      String ch = result.substring(i, i + 1);
      if (ch.equals("\n") || ch.equals("\r")) {
        continue;
      } else {
        start = i;
        break;
      }
    }
    if (start > 0) {
      result = result.substring(start);
    }
    // The loop runs down to index 0, so "\r\nab\n" becomes "ab" and "a\n" becomes "a".
    for (int i = result.length() - 1; i >= 0; i--) {
      String ch = result.substring(i, i + 1);
      if (ch.equals("\n") || ch.equals("\r")) {
        continue;
      } else {
        finish = i;
        break;
      }
    }
    if (finish < result.length() - 1) {
      result = result.substring(0, finish + 1);
    }
    return result;
  }

  /**
   * Cleans each element in order; a null vector gives null, not an empty list.
   */
  static ArrayList<String> sanitizeAll(Vector<String> source, String replaceTo) {
    if (source == null) {
      return null;
    }
    ArrayList<String> return_list = new ArrayList<>();
    for (int i = 0; i < source.size(); i++) {
      return_list.add(sanitizeText(source.get(i), replaceTo));
    }
    return return_list;
  }

  /**
   * Only the plain space is collapsed; tabs and other whitespace pass through. Example: "a   b  c"
   * becomes "a b c". A single leading or trailing space remains.
   */
  public static String collapseSpaces(String input) {
    if (isBlank(input)) {
      return input;
    }
    StringBuilder result = new StringBuilder();
    boolean lastIsSpace = false;
    for (int i = 0; i < input.length(); i++) {
      String ch = input.substring(i, i + 1);
      boolean isSpace = ch.equals(" ");
      if (lastIsSpace && isSpace) {
        continue;
      }
      result.append(ch);
      lastIsSpace = isSpace;
    }
    return result.toString();
  }

  /**
   * No values gives an empty string, and null entries are appended as "null". Example: join(", ",
   * "a", "b") gives "a, b".
   */
  public static String join(String delimiter, String... values) {
    StringBuilder result = new StringBuilder();
    if (values.length > 0) {
      result.append(values[0]);
      for (int i = 1; i < values.length; i++) {
        result.append(delimiter);
        result.append(values[i]);
      }
    }
    return result.toString();
  }

  /**
   * Whitespace-only strings are not blank here; only null and empty strings are.
   */
  public static boolean isBlank(String value) {
    return value == null || value.isEmpty();
  }

  static boolean sameTimeAsDateTime(DateTime time, java.util.Date date) {
    return withinTolerance(time.getValue(), date.getTime());
  }

  static boolean sameTime(java.util.Date date1, java.util.Date date2) {
    return withinTolerance(date1.getTime(), date2.getTime());
  }

  // timestamps up to five seconds apart count as equal
  private static boolean withinTolerance(Long time1, Long time2) {
    // Example: 10000 and 15000 differ by exactly 5000 and still match; 10000 and 15001 do not.
    return Math.abs(time1 - time2) <= 5000;
  }

  /**
   * Unknown or null URIs map to Other, and the match is exact and case-sensitive.
   */
  static PhoneTypes.Types toPhoneType(String uri) {
    if (uri != null) {
      if (uri.equals("http://schemas.google.com/g/2005#work")) {
        return PhoneTypes.Types.Work;
      } else if (uri.equals("http://schemas.google.com/g/2005#home")) {
        return PhoneTypes.Types.Home;
      } else if (uri.equals("http://schemas.google.com/g/2005#mobile")) {
        return PhoneTypes.Types.Cell;
      } else if (uri.equals("http://schemas.google.com/g/2005#work_fax")) {
        return PhoneTypes.Types.WorkFax;
      } else if (uri.equals("http://schemas.google.com/g/2005#pager")) {
        return PhoneTypes.Types.Pager;
      } else if (uri.equals("http://schemas.google.com/g/2005#home_fax")) {
        return PhoneTypes.Types.HomeFax;
      } else if (uri.equals("http://schemas.google.com/g/2005#assistant")) {
        return PhoneTypes.Types.Assistant;
      }
    }
    return PhoneTypes.Types.Other;
  }

  /**
   * Inverse of toPhoneType. Other and any unlisted type give the #other URI, and a null argument
   * throws NullPointerException at the switch.
   */
  static String phoneTypeToUri(PhoneTypes.Types phoneType) {
    switch (phoneType) {
      case Work:
        return "http://schemas.google.com/g/2005#work";
      case Home:
        return "http://schemas.google.com/g/2005#home";
      case Cell:
        return "http://schemas.google.com/g/2005#mobile";
      case WorkFax:
        return "http://schemas.google.com/g/2005#work_fax";
      case Pager:
        return "http://schemas.google.com/g/2005#pager";
      case HomeFax:
        return "http://schemas.google.com/g/2005#home_fax";
      case Assistant:
        return "http://schemas.google.com/g/2005#assistant";
      default:
        return "http://schemas.google.com/g/2005#other";
    }
  }

  /**
   * Matches the os.name property case-insensitively. Any name other than Windows or Mac OS X
   * counts as Linux, and a missing property falls back to Windows.
   */
  public static Settings.CurrentOS.System currentOperatingSystem() {
    String OS = System.getProperty("os.name");
    if (OS != null) {
      if (OS.toLowerCase().contains("windows")) {
        return Settings.CurrentOS.System.WINDOWS;
      } else if (OS.toLowerCase().contains("mac os x")) {
        return Settings.CurrentOS.System.MAC;
      } else {
        return Settings.CurrentOS.System.LINUX;
      }
    }
    return Settings.CurrentOS.System.WINDOWS;
  }

  /**
   * Turns on system proxy lookup for the whole JVM and asks the default selector which proxy it
   * would use for a Gmail HTTP URL. It copies the first HTTP proxy that has a socket address into
   * the settings. Returns false and leaves the settings untouched when only direct or non-HTTP
   * entries come back.
   */
  public static boolean configureSystemProxy(Settings settings, boolean secure) {
    boolean configured = false;
    System.setProperty("java.net.useSystemProxies", "true");

    ProxySelector defaultProxySelector = ProxySelector.getDefault();
    Iterator<Proxy> proxies;
    try {
      proxies = defaultProxySelector.select(new URI("http://mail.google.com")).iterator();

      while (proxies.hasNext()) {
        Proxy proxy = proxies.next();
        if (proxy.type() == Proxy.Type.HTTP
            && proxy.address() instanceof InetSocketAddress) {
          InetSocketAddress addr = (InetSocketAddress) proxy.address();
          settings.setProxyServer(addr.getHostName());
          settings.setProxyPort(String.valueOf(addr.getPort()));
          configured = true;
          break;
        }
      }
    } catch (URISyntaxException e) {
      e.printStackTrace();
    }
    return configured;
  }
}
