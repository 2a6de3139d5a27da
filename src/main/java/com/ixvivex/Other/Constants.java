/*
 * Gathers app-wide intent keys, activity request codes, notification IDs and ViewPager tab
 * indexes. It also holds mutable static fields that let screens share flags and data without
 * passing them explicitly.
 */
package com.ixvivex.Other;

import com.ixvivex.ImageItem.ProfileItem;

import java.util.HashSet;

public class Constants
{
    //intents
    public static final String EXTRA_LAST_CALLER = "caller";

    //activity request codes(int)
    public static final int REQUEST_CODE_FEED_CONTENT = 100;
    public static final int REQUEST_CODE_MAP = 101;
    public static final int REQUEST_CODE_ACTIVITY_BALANCE = 102;
    public static final int REQUEST_STOCK_CODE_MAP = 103;

    //notifications ID(int)
    public static final int NOTIFICATION_ID_CHAT = 0;
    /**
     * Each notification kind gets its own ID; 1 is not assigned in this list.
     */
    public static final int NOTIFICATION_ID_PUSH_FALL_POST = 2;
    public static final int NOTIFICATION_ID_PUSH_TYPE_FRIENDS = 3;
    public static final int NOTIFICATION_ID_PUSH_FALL_MAP = 4;
    public static final int NOTIFICATION_ID_PUSH_IMAGE = 5;

    //ViewPager Tab ID(int)
    public static final int TAB_ONE = 0;
    public static final int TAB_TWO = 1;
    public static final int TAB_THREE = 2;

    /**
     * These statics live only as long as the process; they start false (or 0 for the feed ID) and
     * are not saved, so a process restart restores the defaults.
     */
    public static boolean fragmentMapIsPrevToActivityCapsule = false;

    public static boolean backPressedFromActivityChatOpenedByPush = false;

    public static boolean chatPushArrived = false;

    public static boolean backPressedFromActivityFeedContentOpenedByPush = false;

    public static boolean commentOrLikePushArrived = false;

    public static long activityFeedContentFeedId;

    //временное хранилище для выбранных контактов
    public static HashSet<ProfileItem> recipientList;
}
