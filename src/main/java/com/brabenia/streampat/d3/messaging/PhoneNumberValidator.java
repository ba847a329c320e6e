package com.brabenia.streampat.d3.messaging;

/** Holds a phone number as entered. */
public class PhoneNumberValidator {

    private final String phoneNumber;

    public PhoneNumberValidator(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /** The number in international form: a plus sign followed by its digits. */
    public String formatInternational() {
        return "+" + phoneNumber.replaceAll("[^0-9]", "");
    }
}
