/*
 * Feeds chat messages to an Android list, one row per ChatMessage, each row a single TextView
 * styled by the kind of message. getCount and getItem read the list passed to the constructor
 * directly, so that list is where rows come from. The two bubble backgrounds are decoded once and
 * reused by every row, and getView recycles rows through a ViewHolder kept in each row's tag.
 */
package org.bellalia.common.ui.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.bellalia.common.ChatMessage;
import org.bellalia.common.R;

public class ChatAwesomeAdapter extends ArrayAdapter<ChatMessage> {
    private Context mContext;
    private ArrayList<ChatMessage> mMessages;

    /**
     * Decoded once in the constructor rather than on each bind, so scrolling does no bitmap
     * decoding; the same drawable object is set on many rows.
     */
    private final BitmapDrawable chat_speech_bubble_greenDrawable;
    private final BitmapDrawable chat_speech_bubble_orangeDrawable;

    public ChatAwesomeAdapter(Context context, ArrayList<ChatMessage> messages) {
        // The layout passed up is never used for rows, because getView inflates its own.
        super(context, android.R.layout.simple_list_item_1, messages);
        mContext = context;
        mMessages = messages;
        Bitmap chat_speech_bubble_greenBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.chat_speech_bubble_green);
        chat_speech_bubble_greenDrawable = new BitmapDrawable(context.getResources(),chat_speech_bubble_greenBitmap);
        Bitmap chat_speech_bubble_orangeBitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.chat_speech_bubble_orange);
        chat_speech_bubble_orangeDrawable = new BitmapDrawable(context.getResources(),chat_speech_bubble_orangeBitmap);
}

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Get the data item for this position
        ChatMessage chat = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // A null convertView means no row is free for reuse: inflate one without attaching it,
        // since the list attaches the returned view itself, and cache its TextView in the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.chat_sms_row, parent, false);

            viewHolder.message = (TextView) convertView.findViewById(R.id.message_text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.message.setText(chat.getMessage());
        // The cast holds only while message_text sits inside a LinearLayout; the gravity set below
        // acts as its layout gravity in that parent.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewHolder.message.getLayoutParams();

        // Status messages have no bubble; otherwise own messages go right in green, others left in orange
        if(chat.isStatusMessage()) {
            // Rows are recycled, so each branch sets background, gravity and text colour; a
            // skipped setting would keep the look of the message the row showed before.
            viewHolder.message.setBackgroundDrawable(null);
            lp.gravity = Gravity.LEFT;
            viewHolder.message.setTextColor(getContext().getResources().getColor(R.color.chattextFieldColor));
        } else {
            if(chat.isMine()) {
                viewHolder.message.setBackground(chat_speech_bubble_greenDrawable);
                lp.gravity = Gravity.RIGHT;
            } else {
                viewHolder.message.setBackground(chat_speech_bubble_orangeDrawable);
                lp.gravity = Gravity.LEFT;
            }
            // Setting the params back makes the TextView lay out again with the new gravity.
            viewHolder.message.setLayoutParams(lp);
            viewHolder.message.setTextColor(getContext().getResources().getColor(R.color.chattextColor));
        }

        return convertView;
    }

    /**
     * Lets a recycled row skip the findViewById lookup.
     */
    private static class ViewHolder {
        TextView message;
    }
}
