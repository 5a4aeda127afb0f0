package kd.bos.permission.util;

import kd.bos.exception.KDBizException;

/**
 * Stand-in for the host platform's phone number check, as its callers use it (for a mobile
 * number): a "+", a country code and 5 to 15 digits, or else a mainland mobile number (11 digits
 * starting with 1); spaces and "-" are allowed between.
 */
public class PhoneValidator {

    private final String phone;

    public PhoneValidator(String phone, boolean mobile) {
        this.phone = phone;
    }

    /** Throws a business exception when the number is not valid. */
    public void check() {
        String plain = phone == null ? "" : phone.replaceAll("[\\s-]", "");
        if (!plain.matches("\\+\\d{1,4}\\d{5,15}|1\\d{10}")) {
            throw new KDBizException("Invalid phone number: " + phone);
        }
    }
}
