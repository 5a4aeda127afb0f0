package kd.scm.pds.common.util;

import java.security.SecureRandom;
import java.util.Set;

/**
 * Random codes.
 */
public class RandomUtils {

    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A random code of digits and capital letters, of the length, that the set does not hold yet (it is added to it). */
    public static String generateRandomCode(int length, Set<String> existSet) {
        String code;
        do {
            StringBuilder text = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                // 36 characters, so length 6 allows 36^6 = 2,176,782,336 codes.
                text.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
            }
            code = text.toString();
        } while (!existSet.add(code));
        return code;
    }
}
