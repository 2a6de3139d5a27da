/*
 * Holds one user's profile on top of the image data kept by ImageItem: identity, names, personal
 * and contact details, and a set of activity counters. It can travel between Android components as
 * a Parcelable. The constructors set only the names, user ID, image URL and the two type enums;
 * every other field is filled later through its setter. writeToParcel and the Parcel constructor
 * share one fixed layout: ImageItem's part first, then this class's fields, with the enums and the
 * recipient flag last. copyFrom reuses that layout to build a separate copy.
 */
package com.ixvivex.ImageItem;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixvivex.Api.Phone;

public class ProfileItem extends ImageItem {
    private String mUserID;
    private ProfileType mProfileType;
    private UserType mUserType;
    private String mName;
    private String mLastName;
    private String mStreet;
    private String mGender;
    /**
     * Stays 0 until setAge or a parcel sets it; nothing here derives it from mBirthday.
     */
    private int mAge;
    private String mBirthday;
    private String mLastLogin;
    private  String mDateRegister;
    private String mEducation;
    private String mProfession;
    /**
     * May be null; writeParcelable and readParcelable carry a null through a parcel as null.
     */
    private Phone mPhone;
    private String mCity;
    private String mNotes;
    /**
     * The counters are plain ints with no range checks. Each starts at 0 and changes only through
     * its setter or through parceling.
     */
    private int mCountGallery;
    private int mCountFriends;
    private int mCountFollowers;
    private int mCountAllOpen;
    private int mCountAllCreate;
    private int mCountTimeOpen;
    private int mCountTimeCreate;
    private int mCountGeoOpen;
    private int mCountGeoCreate;
    private int mCountCoin;
    private int mCountPoint;
    /**
     * Parceled as 1 or 0; on reading, any value other than 1 becomes false.
     */
    private boolean mIsRecipient;

    public boolean isRecipient() {
        return mIsRecipient;
    }

    public void setIsRecipient(boolean isRecipient) {
        mIsRecipient = isRecipient;
    }


    /**
     * Passes empty strings so the names and user ID start non-null. The other String fields, such
     * as mStreet or mCity, stay null until set.
     */
    public ProfileItem() {
        this("", "", "", "");
    }

    /**
     * The image URL goes to ImageItem with an empty second argument. New profiles default to the
     * MINE profile type and a physical user type until setProfileType or setUserType changes them.
     */
    public ProfileItem(String userID, String urlImage, String name, String lastName) {
        super(urlImage, "");
        mName = name;
        mUserID = userID;
        mLastName = lastName;
        setType(ItemType.OTHER);
        mProfileType = ProfileType.MINE;
        mUserType = UserType.physical;
    }

    public String getUserID() {
        return mUserID;
    }

    public ProfileType getProfileType() {
        return mProfileType;
    }

    public UserType getUserType() {
        return mUserType;
    }

    public String getName() {
        return mName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getStreet() {
        return mStreet;
    }

    public String getGender() {
        return mGender;
    }

    public int getAge() {
        return mAge;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public String getLastLogin() {
        return mLastLogin;
    }

    public String getDateRegister() {
        return mDateRegister;
    }

    public String getEducation() {
        return mEducation;
    }

    public String getProfession() {
        return mProfession;
    }

    public Phone getPhone() {
        return mPhone;
    }

    public String getCity() {
        return mCity;
    }

    public String getNotes() {
        return mNotes;
    }

    /**
     * String.format joins the parts with one space, and trim drops the space left by an empty
     * part: name "Ann" and last name "" give "Ann " and then "Ann". A null part is formatted as
     * the text "null".
     */
    public String getFullName() {
        return String.format("%s %s", mName, mLastName).trim();
    }

    public void setUserID(String userID) {
        mUserID = userID;
    }

    public int getCountGallery() {
        return mCountGallery;
    }

    public int getCountFriends() {
        return mCountFriends;
    }

    public int getCountFollowers() {
        return mCountFollowers;
    }

    public int getCountAllOpen() {
        return mCountAllOpen;
    }

    public int getCountAllCreate() {
        return mCountAllCreate;
    }

    public int getCountTimeOpen() {
        return mCountTimeOpen;
    }

    public int getCountTimeCreate() {
        return mCountTimeCreate;
    }

    public int getCountGeoOpen() {
        return mCountGeoOpen;
    }

    public int getCountGeoCreate() {
        return mCountGeoCreate;
    }

    public int getCountCoin() {
        return mCountCoin;
    }

    public int getCountPoint() {
        return mCountPoint;
    }

    /**
     * Must not be null when the item is parceled, since writeToParcel calls ordinal() on it; the
     * same holds for setUserType.
     */
    public void setProfileType(ProfileType profileType) {
        mProfileType = profileType;
    }

    public void setUserType(UserType userType) {
        mUserType = userType;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public void setStreet(String street) {
        mStreet = street;
    }

    public void setGender(String gender) {
        mGender = gender;
    }

    public void setAge(int age) {
        mAge = age;
    }

    public void setBirthday(String birthday) {
        mBirthday = birthday;
    }

    public void setLastLogin(String lastLogin) {
        mLastLogin = lastLogin;
    }

    public void setDateRegister(String dateRegister) {
        mDateRegister = dateRegister;
    }

    public void setEducation(String education) {
        mEducation = education;
    }

    public void setProfession(String profession) {
        mProfession = profession;
    }

    public void setPhone(Phone phone) {
        mPhone = phone;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public void setNotes(String notes) {
        mNotes = notes;
    }

    public void setCountGallery(int countGallery) {
        mCountGallery = countGallery;
    }

    public void setCountFriends(int countFriends) {
        mCountFriends = countFriends;
    }

    public void setCountFollowers(int countFollowers) {
        mCountFollowers = countFollowers;
    }

    public void setCountAllOpen(int countAllOpen) {
        mCountAllOpen = countAllOpen;
    }

    public void setCountAllCreate(int countAllCreate) {
        mCountAllCreate = countAllCreate;
    }

    public void setCountTimeOpen(int countTimeOpen) {
        mCountTimeOpen = countTimeOpen;
    }

    public void setCountTimeCreate(int countTimeCreate) {
        mCountTimeCreate = countTimeCreate;
    }

    public void setCountGeoOpen(int countGeoOpen) {
        mCountGeoOpen = countGeoOpen;
    }

    public void setCountGeoCreate(int countGeoCreate) {
        mCountGeoCreate = countGeoCreate;
    }

    public void setCountCoin(int countCoin) {
        mCountCoin = countCoin;
    }

    public void setCountPoint(int countPoint) {
        mCountPoint = countPoint;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, after ImageItem has read its
     * own part. A field added to one method must go at the same position in the other, or every
     * later read shifts and gets the wrong value.
     */
    protected ProfileItem(Parcel parcel) {
        super(parcel);
        mUserID = parcel.readString();
        mName = parcel.readString();
        mLastName = parcel.readString();
        mStreet = parcel.readString();
        mGender = parcel.readString();
        mAge = parcel.readInt();
        mBirthday = parcel.readString();
        mLastLogin = parcel.readString();
        mDateRegister = parcel.readString();
        mEducation = parcel.readString();
        mProfession = parcel.readString();
        mPhone = parcel.readParcelable(Phone.class.getClassLoader());
        mCity = parcel.readString();
        mNotes = parcel.readString();
        mCountGallery = parcel.readInt();
        mCountFriends = parcel.readInt();
        mCountFollowers = parcel.readInt();
        mCountAllOpen = parcel.readInt();
        mCountAllCreate = parcel.readInt();
        mCountTimeOpen = parcel.readInt();
        mCountTimeCreate = parcel.readInt();
        mCountGeoOpen = parcel.readInt();
        mCountGeoCreate = parcel.readInt();
        mCountCoin = parcel.readInt();
        mCountPoint = parcel.readInt();
        // The enums are stored by ordinal. Reordering or inserting their constants changes what
        // parcels decode to, and an out-of-range value throws ArrayIndexOutOfBoundsException.
        mProfileType = ProfileType.values()[parcel.readInt()];
        mUserType = UserType.values()[parcel.readInt()];
        mIsRecipient = parcel.readInt() == 1;
    }

    /**
     * Copies by writing this item into a fresh Parcel and reading it back through the Parcel
     * constructor, with flags 0 for a plain write. setDataPosition(0) rewinds to the start;
     * without it, reading would begin after the written data. The parcel is recycled only after
     * the copy is built.
     */
    public static ProfileItem copyFrom(ProfileItem item) {
        Parcel in = Parcel.obtain();
        item.writeToParcel(in, 0);
        in.setDataPosition(0);
        ProfileItem res = new ProfileItem(in);
        in.recycle();
        return res;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // ImageItem's fields must come first, because the Parcel constructor calls super(parcel)
        // before it reads anything of its own.
        super.writeToParcel(dest, flags);
        dest.writeString(mUserID);
        dest.writeString(mName);
        dest.writeString(mLastName);
        dest.writeString(mStreet);
        dest.writeString(mGender);
        dest.writeInt(mAge);
        dest.writeString(mBirthday);
        dest.writeString(mLastLogin);
        dest.writeString(mDateRegister);
        dest.writeString(mEducation);
        dest.writeString(mProfession);
        // Passes Phone's class loader on reading, so the nested Parcelable can be rebuilt.
        dest.writeParcelable(mPhone, flags);
        dest.writeString(mCity);
        dest.writeString(mNotes);
        dest.writeInt(mCountGallery);
        dest.writeInt(mCountFriends);
        dest.writeInt(mCountFollowers);
        dest.writeInt(mCountAllOpen);
        dest.writeInt(mCountAllCreate);
        dest.writeInt(mCountTimeOpen);
        dest.writeInt(mCountTimeCreate);
        dest.writeInt(mCountGeoOpen);
        dest.writeInt(mCountGeoCreate);
        dest.writeInt(mCountCoin);
        dest.writeInt(mCountPoint);
        // Written last, so they must also be read last.
        dest.writeInt(mProfileType.ordinal());
        dest.writeInt(mUserType.ordinal());
        dest.writeInt(mIsRecipient ? 1 : 0);
    }

    /**
     * Lets Parcel and Intent extras rebuild ProfileItem objects; createFromParcel just runs the
     * Parcel constructor.
     */
    public static final Parcelable.Creator<ProfileItem> CREATOR = new Creator<ProfileItem>() {
        @Override
        public ProfileItem createFromParcel(Parcel source) {
            return new ProfileItem(source);
        }

        @Override
        public ProfileItem[] newArray(int size) {
            // A negative size gives an empty array instead of throwing NegativeArraySizeException.
            return new ProfileItem[Math.max(size, 0)];
        }
    };

    /**
     * The declaration order is part of the parcel format, as ProfileType's is.
     */
    public enum UserType {
        physical, juridical, other
    }

    /**
     * Defaults to MINE in the constructors. Like UserType, it is parceled by ordinal, so new
     * constants must go at the end to keep existing values decoding the same.
     */
    public enum ProfileType {
        MINE, FRIEND, FRIEND_FAVORITE, FRIEND_INCOMING, FRIEND_OUTGOING,
        JURIDICAL, JURIDICAL_FOLLOWING, OTHER
    }
}
