package kd.bos.permission.util;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the host platform's phone number check: a number with an optional "+" and country
 * code, then 5 to 15 digits (spaces and "-" allowed between), with the mobile flag a mainland
 * mobile number (11 digits starting with 1) when no country code is given.
 */
public class PhoneValidator {

    private final String phone;
    private final boolean mobile;

    public PhoneValidator(String phone, boolean mobile) {
        this.phone = phone;
        this.mobile = mobile;
    }

    /** Throws a business exception when the number is not valid. */
    public void check() {
        String plain = phone == null ? "" : phone.replaceAll("[\\s-]", "");
        boolean valid = plain.startsWith("+") ? plain.matches("\\+\\d{1,4}\\d{5,15}")
                : mobile ? plain.matches("1\\d{10}") : plain.matches("\\d{5,15}");
        if (!valid) {
            throw new KDBizException("Invalid phone number: " + phone);
        }
    }
}
