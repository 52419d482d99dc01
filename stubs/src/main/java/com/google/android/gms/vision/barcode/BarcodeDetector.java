// Stand-in for Google Mobile Vision's BarcodeDetector (Play services' vision module doesn't run here):
// each frame's luminance is decoded with the served ZXing core, and the value is parsed into the
// Barcode parts that the app reads (URL, e-mail, phone, SMS, geo point, calendar event, contact).
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.Calendar;

/** Detects barcodes in frames. */
public final class BarcodeDetector extends Detector<Barcode> {

    private BarcodeDetector() {
    }

    @Override
    public boolean isOperational() {
        // Always true here, because decoding runs in-process with ZXing; Mobile Vision's detector
        // reports false until its native library is available on the device.
        return true;
    }

    /** The barcode in the frame, under id 0, or none. */
    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        // Decodes at most one barcode per frame and always stores it under id 0; Mobile Vision can
        // report several barcodes in one frame, each under its own id.
        SparseArray<Barcode> found = new SparseArray<>();
        ByteBuffer buffer = frame.getGrayscaleImageData();
        byte[] data = new byte[buffer.remaining()];
        buffer.duplicate().get(data);
        int width = frame.getMetadata().getWidth();
        int height = frame.getMetadata().getHeight();
        try {
            Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false))));
            found.put(0, toBarcode(result));
        } catch (ReaderException none) {
            // no barcode in this frame
        }
        return found;
    }

    /**
     * Sets only rawValue, displayValue and the one structured part ZXing parsed; format,
     * valueFormat and cornerPoints stay 0 or null, and wifi and driverLicense are never filled,
     * whereas Mobile Vision fills them from the detection.
     */
    private static Barcode toBarcode(Result result) {
        Barcode barcode = new Barcode();
        barcode.rawValue = result.getText();
        ParsedResult parsed = ResultParser.parseResult(result);
        barcode.displayValue = parsed.getDisplayResult();
        if (parsed instanceof URIParsedResult) {
            barcode.url = new Barcode.UrlBookmark();
            barcode.url.url = ((URIParsedResult) parsed).getURI();
            barcode.url.title = ((URIParsedResult) parsed).getTitle();
        } else if (parsed instanceof EmailAddressParsedResult) {
            EmailAddressParsedResult email = (EmailAddressParsedResult) parsed;
            barcode.email = new Barcode.Email();
            barcode.email.address = first(email.getTos());
            barcode.email.subject = email.getSubject();
            barcode.email.body = email.getBody();
        } else if (parsed instanceof TelParsedResult) {
            barcode.phone = new Barcode.Phone();
            barcode.phone.number = ((TelParsedResult) parsed).getNumber();
        } else if (parsed instanceof SMSParsedResult) {
            barcode.sms = new Barcode.Sms();
            barcode.sms.phoneNumber = first(((SMSParsedResult) parsed).getNumbers());
            barcode.sms.message = ((SMSParsedResult) parsed).getBody();
        } else if (parsed instanceof GeoParsedResult) {
            barcode.geoPoint = new Barcode.GeoPoint();
            barcode.geoPoint.lat = ((GeoParsedResult) parsed).getLatitude();
            barcode.geoPoint.lng = ((GeoParsedResult) parsed).getLongitude();
        } else if (parsed instanceof CalendarParsedResult) {
            CalendarParsedResult event = (CalendarParsedResult) parsed;
            barcode.calendarEvent = new Barcode.CalendarEvent();
            barcode.calendarEvent.summary = event.getSummary();
            barcode.calendarEvent.description = event.getDescription();
            barcode.calendarEvent.location = event.getLocation();
            barcode.calendarEvent.organizer = event.getOrganizer();
            barcode.calendarEvent.start = dateTime(event.getStartTimestamp());
            barcode.calendarEvent.end = dateTime(event.getEndTimestamp() < 0 ? event.getStartTimestamp() : event.getEndTimestamp());
        } else if (parsed instanceof AddressBookParsedResult) {
            barcode.contactInfo = contact((AddressBookParsedResult) parsed);
        }
        return barcode;
    }

    private static Barcode.ContactInfo contact(AddressBookParsedResult card) {
        Barcode.ContactInfo contact = new Barcode.ContactInfo();
        contact.name = new Barcode.PersonName();
        contact.name.formattedName = first(card.getNames());
        contact.organization = card.getOrg();
        contact.title = card.getTitle();
        contact.urls = card.getURLs();
        String[] numbers = card.getPhoneNumbers() == null ? new String[0] : card.getPhoneNumbers();
        contact.phones = new Barcode.Phone[numbers.length];
        for (int i = 0; i < numbers.length; i++) {
            contact.phones[i] = new Barcode.Phone();
            contact.phones[i].number = numbers[i];
        }
        String[] emails = card.getEmails() == null ? new String[0] : card.getEmails();
        contact.emails = new Barcode.Email[emails.length];
        for (int i = 0; i < emails.length; i++) {
            contact.emails[i] = new Barcode.Email();
            contact.emails[i].address = emails[i];
        }
        String[] addresses = card.getAddresses() == null ? new String[0] : card.getAddresses();
        contact.addresses = new Barcode.Address[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            contact.addresses[i] = new Barcode.Address();
            contact.addresses[i].addressLines = new String[] {addresses[i]};
        }
        return contact;
    }

    private static Barcode.CalendarDateTime dateTime(long millis) {
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(millis);
        Barcode.CalendarDateTime time = new Barcode.CalendarDateTime();
        time.year = at.get(Calendar.YEAR);
        time.month = at.get(Calendar.MONTH) + 1;
        time.day = at.get(Calendar.DAY_OF_MONTH);
        time.hours = at.get(Calendar.HOUR_OF_DAY);
        time.minutes = at.get(Calendar.MINUTE);
        time.seconds = at.get(Calendar.SECOND);
        return time;
    }

    private static String first(String[] values) {
        return values == null || values.length == 0 ? null : values[0];
    }

    /** Builds a BarcodeDetector. */
    public static class Builder {
        /**
         * The context is ignored, and this Builder offers no format filter, unlike Mobile Vision's
         * setBarcodeFormats.
         */
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
