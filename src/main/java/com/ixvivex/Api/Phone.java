/*
 * Holds a phone number as a country code and a national number, both strings without the plus
 * sign, and renders it in one of three formats. A Phone can be built from separate parts or parsed
 * from "+code.number" text. As a Parcelable it writes code then number to a Parcel and is rebuilt
 * from them in that same order.
 */
package com.ixvivex.Api;

import android.os.Parcel;
import android.os.Parcelable;

//Класс для работы с телефонными номерами
public class Phone implements Parcelable {
    private String mCode;
    private String mNumber;
    /**
     * These are instance fields, so each Phone carries its own copy of them.
     */
    public final String CHAR_PLUS = "+";
    public final String CHAR_DOT = ".";

    public enum PhoneFormat {
        FORMAT_PLUS_DOT, // +код.номер
        FORMAT_PLUS_BRACE, // +код (XXX) XXX-XX-XX  aka international format
        FORMAT_PLUS_SPACE // +код номер
    }

    /**
     * Must read in the same order that writeToParcel writes.
     */
    protected Phone(Parcel parcel) {
        mCode = parcel.readString();
        mNumber = parcel.readString();
    }

    public static final Creator<Phone> CREATOR = new Creator<Phone>() {
        @Override
        public Phone createFromParcel(Parcel source) {
            return new Phone(source);
        }

        @Override
        public Phone[] newArray(int size) {
            return new Phone[size];
        }
    };

    public Phone() { }
    /**
     *  Конструктор, установка номера из строки.
     *  Номер разбирается в зависимости от формата.
     **/
    public Phone(PhoneFormat format, String fullPhone) throws PhoneFormatException {
        setPhone(format, fullPhone);
    }
    /*
    (CharSequence) - что-то от String, StringBuilder и StringBuffer. Общий тип.
     */
    public Phone(CharSequence code, CharSequence number) {
        setPhone(code, number);
    }

    public String getCode() {
        return mCode;
    }

    public String getNumber() {
        return mNumber;
    }

    @Override
    public String toString() {
        return toString(PhoneFormat.FORMAT_PLUS_DOT);
    }

    /**
     * Example for FORMAT_PLUS_BRACE: code "7" with number "9161234567" gives "+7 (916) 123-45-67";
     * a number shorter than 10 characters, such as "12345", gives "+7 12345".
     */
    public String toString(PhoneFormat format) {
        String res;
        switch (format) {
            case FORMAT_PLUS_BRACE:
                res = CHAR_PLUS + mCode;
                if (mNumber.length() < 10)
                    res += " " + mNumber; //короткие номера выводятся без скобок
                else {
                    // The first three digits go in parentheses and the next three follow. Pairs
                    // joined by hyphens come after them, and the final substring takes whatever is
                    // left.
                    int i = 3;
                    res += " (" + (mNumber.substring(0, i)) + ") ";
                    res += mNumber.substring(i, i + i);
                    i += i;
                    while (i < mNumber.length() - 2) {
                        res += "-" + mNumber.substring(i, i + 2);
                        i += 2;
                    }
                    res += "-" + mNumber.substring(i, mNumber.length());
                }
                break;
            case FORMAT_PLUS_DOT:
                // Example: code "7" with number "9161234567" gives "+7.9161234567".
                res = CHAR_PLUS + mCode + CHAR_DOT + mNumber;
                break;
            case FORMAT_PLUS_SPACE:
            // Any format not handled above falls back to the space form.
            default:
                res = CHAR_PLUS + mCode + " " + mNumber;
        }
        return res;
    }

    /**
     * Being a non-static inner class, it needs an enclosing Phone instance, which setPhone
     * supplies.
     */
    public class PhoneFormatException extends Exception {
        public PhoneFormatException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Only FORMAT_PLUS_DOT is parsed: "+7.9161234567" loses its plus and splits on the dot into
     * code "7" and number "9161234567". Other formats leave both fields unchanged and throw
     * nothing.
     */
    public void setPhone(PhoneFormat format, String fullPhone) throws PhoneFormatException {
        try {
            switch (format) {
                case FORMAT_PLUS_DOT:
                    fullPhone = fullPhone.replaceAll("\\+", ""); //"\\+" - экранирование, т.к. + спецсимвол в регулярных выражениях
                    String[] array = fullPhone.split("\\.");
                    mCode = array[0];
                    mNumber = array[1];
                    break;
            }
        } catch (Exception e) {
            // Any failure becomes this checked exception, for example text with no dot, where
            // array[1] is out of bounds, or a null string.
            throw new PhoneFormatException("Invalid value for format phone");
        }
    }

    /**
     *  Установка телефона
     * @param number Телефонный номер.
     **/
    public void setPhone(CharSequence code, CharSequence number) {
        // Concatenation converts any CharSequence through toString, and a null argument becomes
        // the text "null".
        mCode = "" + code; //при таком способе не требуется приведение типов
        mNumber = "" + number;
    }

    @Override
    public int describeContents() {
        // Returns 0 because only two strings are written and there are no file descriptors.
        return 0;
    }

    /**
    Запись в Parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the reading constructor.
        dest.writeString(mCode);
        dest.writeString(mNumber);
    }
}
