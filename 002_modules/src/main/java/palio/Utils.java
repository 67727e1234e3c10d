package palio;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Checksums of addresses: a link that page code makes carries <code>_CheckSum</code>, appended
 * last, made of the rest of the link with the instance's secret.
 */
public final class Utils {

  /**
   * The optional leading ? or & is part of the match, so cutting the match out leaves the link
   * exactly as it was before the checksum was appended. The value ends at the next &.
   */
  private static final Pattern CHECKSUM = Pattern.compile("[?&]?_CheckSum=([^&]*)");

  private Utils() {
  }

  /** Returns the checksum of the text made with the instance's secret. */
  public static String HTTPcheckSum(Instance instance, String text) throws PalioException {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(instance.getSecret().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return HexFormat.of().formatHex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    } catch (GeneralSecurityException ex) {
      throw new PalioException(ex);
    }
  }

  /** Throws PalioException unless the text carries the checksum of the rest of it. */
  public static void HTTPverifyCheckSum(Instance instance, String text) throws PalioException {
    Matcher matcher = CHECKSUM.matcher(text);
    // find() takes the first _CheckSum only. For "page?x=1&_CheckSum=ab", "ab" must equal the
    // checksum of "page?x=1".
    if (!matcher.find()
        || !matcher.group(1).equals(HTTPcheckSum(instance, text.substring(0, matcher.start()) + text.substring(matcher.end())))) {
      throw new PalioException("Wrong checksum");
    }
  }
}
