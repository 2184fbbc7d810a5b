/*
 * Converts a wrapped Date to and from one text pattern ending in a literal Z, so parse accepts
 * only text shaped like what toLexical writes, and toString gives that same text.
 */
package com.galvofen.support.xsd;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * An xsd:dateTime, in UTC to the millisecond.
 */
public class XsdDateTime {

    public static final String XSD_DATE_TIME = "http://www.w3.org/2001/XMLSchema#dateTime";

    private final Date _date;

    public XsdDateTime(Date date) {
        _date = date;
    }

    /** @throws IllegalArgumentException when the text is no xsd:dateTime this class writes */
    public static XsdDateTime parse(String lexical) {
        try {
            return new XsdDateTime(format().parse(lexical));
        } catch (ParseException e) {
            // The message is the rejected text itself, and the parse error is kept as the cause.
            throw new IllegalArgumentException(lexical, e);
        }
    }

    public Date toDate() {
        return _date;
    }

    public String toLexical() {
        return format().format(_date);
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat keeps mutable state and must
     * not be shared between threads; the zone is set to UTC so that the Z it writes is true.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @Override
    public String toString() {
        return toLexical();
    }
}
