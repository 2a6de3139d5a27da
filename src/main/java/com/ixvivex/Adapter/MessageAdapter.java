/*
 * A chat list adapter that keeps Message entries in a list that callers edit directly through
 * getList. Each message's type picks one of two row layouts, and getViewTypeCount and
 * getItemViewType report this, so ListView hands back only a recycled row of the same type.
 * getView shows a date line on a row only when its day differs from the previous message's day.
 */
package com.ixvivex.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixvivex.ImageItem.FeedItem.FeedCalendar;
import com.ixvivex.R;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class MessageAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Message> mList = new LinkedList<>();

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it does not stay with a message when items are
        // inserted or removed.
        return position;
    }

    public List<Message> getList() {
        return mList;
    }

    public MessageAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Message getItem(int position) {
        return mList.get(position);
    }

    @Override
    public int getViewTypeCount() {
        // One view type per MesType constant, two in all.
        return Message.MesType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).mType.ordinal();
    }

    @Override
    public View getView(int position, View contentView, ViewGroup viewGroup) {
        Message mes = getItem(position);
        MessageHolder holder;

        if (contentView == null) {

            // RECEIVED uses item_message and SENT uses item_message_my. Reuse is sound because
            // ListView passes back only a view of the same type.
            contentView = mInflater.inflate(getItemViewType(position) == Message.MesType.RECEIVED.ordinal()
                                                ? R.layout.item_message
                                                : R.layout.item_message_my, viewGroup, false);
            holder = new MessageHolder();

            holder.mTxtDate = (TextView) contentView.findViewById(R.id.txt_date);
            holder.mTxtMsg  = (TextView) contentView.findViewById(R.id.txt_message);

            contentView.setTag(holder);
        } else {
            holder = (MessageHolder) contentView.getTag();
        }

        // Reset first because a recycled row may have had its date hidden for an earlier message.
        holder.mTxtDate.setVisibility(View.VISIBLE);
        // Only the day-of-year field is compared, not the year. For example, if positions 4 and 5
        // share a day number, row 5 hides its date. Position 0 always shows its date.
        if (position != 0 && mes.mCal.get(Calendar.DAY_OF_YEAR) == getItem(position - 1).mCal.get(Calendar.DAY_OF_YEAR))
            holder.mTxtDate.setVisibility(View.GONE);

        // The text is set even when the date is hidden, so the row is correct if it becomes
        // visible again on reuse.
        holder.mTxtDate.setText(mes.mCal.getDateTime(FeedCalendar.FORMAT_WEEK));
        holder.mTxtMsg.setText(mes.mMsg);

        return contentView;
    }

    private class MessageHolder {
        private TextView mTxtDate;
        private TextView mTxtMsg;
    }


    public static class Message {

        public enum MesType {
            RECEIVED,
            SENT
        }

        private int          id;
        private String       mMsg;
        private MesType      mType;
        private FeedCalendar mCal;


        public FeedCalendar getCal() {
            return mCal;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality and hash use only id, so List.remove(Object) or contains match a message by
            // id whatever its text or type.
            return (obj instanceof Message) && id == ((Message) obj).id;
        }

        @Override
        public int hashCode() {
            return id;
        }

        public Message(int id, MesType type, String msg) {
            this.id = id;
            mMsg   = msg;
            mType  = type;
            // Each message gets its own new FeedCalendar; the constructor takes no date from the
            // caller.
            mCal   = new FeedCalendar();
        }
    }

}
