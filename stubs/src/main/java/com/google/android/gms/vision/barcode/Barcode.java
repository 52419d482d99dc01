// Stand-in for Google Mobile Vision's Barcode: the decoded value of a barcode with its structured
// parts (URL, e-mail, contact, event, ...), as public fields.
package com.google.android.gms.vision.barcode;

import android.graphics.Point;

/** One detected barcode. Fields for parts the barcode doesn't hold are null. */
public class Barcode {

    public int format;
    public int valueFormat;
    public String rawValue;
    public String displayValue;
    public Point[] cornerPoints;
    public Email email;
    public Phone phone;
    public Sms sms;
    public WiFi wifi;
    public UrlBookmark url;
    public GeoPoint geoPoint;
    public CalendarEvent calendarEvent;
    public ContactInfo contactInfo;
    public DriverLicense driverLicense;

    /** An e-mail address with an optional subject and body. */
    public static class Email {
        public int type;
        public String address;
        public String subject;
        public String body;
    }

    /** A phone number and its type. */
    public static class Phone {
        public int type;
        public String number;
    }

    /** An SMS to send. */
    public static class Sms {
        public String message;
        public String phoneNumber;
    }

    /** Wi-Fi network settings. */
    public static class WiFi {
        public String ssid;
        public String password;
        public int encryptionType;
    }

    /** A URL with its title. */
    public static class UrlBookmark {
        public String title;
        public String url;
    }

    /** A geographic point in degrees. */
    public static class GeoPoint {
        public double lat;
        public double lng;
    }

    /** A date and time of a calendar event, with the text it was read from. */
    public static class CalendarDateTime {
        public int year;
        public int month;
        public int day;
        public int hours;
        public int minutes;
        public int seconds;
        public String rawValue;
    }

    /** A calendar event. */
    public static class CalendarEvent {
        public String summary;
        public String description;
        public String location;
        public String organizer;
        public String status;
        public CalendarDateTime start;
        public CalendarDateTime end;
    }

    /** A person's name in parts. */
    public static class PersonName {
        public String formattedName;
        public String pronunciation;
        public String prefix;
        public String first;
        public String middle;
        public String last;
        public String suffix;
    }

    /** A postal address. */
    public static class Address {
        public int type;
        public String[] addressLines;
    }

    /** A contact card (vCard, MeCard). */
    public static class ContactInfo {
        public PersonName name;
        public String organization;
        public String title;
        public Phone[] phones;
        public Email[] emails;
        public String[] urls;
        public Address[] addresses;
    }

    /** The data of a driver's license barcode. */
    public static class DriverLicense {
        public String documentType;
        public String firstName;
        public String middleName;
        public String lastName;
        public String gender;
        public String addressStreet;
        public String addressCity;
        public String addressState;
        public String addressZip;
        public String licenseNumber;
        public String issueDate;
        public String expiryDate;
        public String birthDate;
        public String issuingCountry;
    }
}
