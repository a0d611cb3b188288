/*
 * Backs an expandable chat list in which each group is a header string and its children are that
 * header's messages. It keeps a full header list and map plus a filtered pair, and the list
 * displays the filtered pair. Messages arrive through the constructor, setData or addItem. addItem
 * writes the full map under mLock and also inserts into the filtered map at once when the message
 * passes the current filter. setcFilter starts ChatFilter, which builds a new filtered map on a
 * worker thread, marks same-sender runs through processMessageList, then swaps in the result and
 * notifies either the callback or the list. Child rows are drawn by delegate adapters chosen by
 * each message's item type.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.synozo.android.R;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoMessage;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ExpandableChatListAdapter extends BaseExpandableListAdapter implements Filterable {

    /**
     * Held while the full map is read on the filter thread and while addItem writes to it.
     */
    private final Object mLock = new Object();
    /**
     * Current filter key: addItem tests new messages against it and setcFilter changes it; toAdd
     * recognises four CHAT_FILTER_* strings, and any other value matches nothing except through
     * the null case in performFiltering.
     */
    private String cFilter = "CHAT_FILTER_ALL";
    private ChatFilter chatfilter;
    /**
     * The plain header list and messageMap hold every message; the Filtered pair is what getGroup,
     * getChild and the count methods read, and its header order must match its map keys.
     */
    private List<String> listDateHeaders = new ArrayList<String>();
    private List<String> listDateHeadersFiltered = new ArrayList<String>();
    LinkedHashMap<String, List<RenvetoMessage>> messageMap;
    LinkedHashMap<String, List<RenvetoMessage>> messageMapFiltered;
    private List<ListViewItem> messageList;
    private int layoutID;
    private WeakReference<Context> mContext;
    /**
     * Maps a message's item type to the delegate that draws its row; filled by
     * initDelegateAdapters.
     */
    private SparseArray<DelegateAdapter> delegateAdapterMap;
    private ChatWindow.ChatType chatType;

    private ExpandableChatListAdapterCallback callback;
    private boolean moreMode;
    /**
     * Creates the filter on first use and returns the same instance afterwards.
     */
    @Override
    public Filter getFilter() {
        if (chatfilter == null)
            chatfilter = new ChatFilter();
        return chatfilter;
    }



    private class ChatFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence filterString) {
            FilterResults results = new FilterResults();

            // A null or all key copies nothing: the result is the full map object itself, so after
            // publishing, messageMapFiltered and messageMap refer to the same map until another
            // filter or setData replaces it.
            if (filterString == null || filterString.equals("CHAT_FILTER_ALL")) {
                synchronized (mLock) {
                    results.values = messageMap;
                    results.count = messageMap.size();
                }
            } else {
                LinkedHashMap<String, List<RenvetoMessage>> filteredMap = new LinkedHashMap<String, List<RenvetoMessage>>();
                synchronized (mLock) {
                // Header order follows the LinkedHashMap and headers with no matching message are
                // dropped; a day holding three messages of which one has media becomes a
                // one-message group under CHAT_FILTER_MEDIA.
                for (Map.Entry<String, List<RenvetoMessage>> entry : messageMap.entrySet()) {
                    List<RenvetoMessage> filterTypeList = new ArrayList<RenvetoMessage>();
                    for (RenvetoMessage message : entry.getValue()) {
                        if (toAdd(filterString.toString(), message))
                            filterTypeList.add(message);
                    }
                    if (filterTypeList.size() > 0)
                        filteredMap.put(entry.getKey(), filterTypeList);
                }
                }
                results.values = filteredMap;
                results.count = filteredMap.size();
            }
            return results;

        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering; processMessageList then sets the name,
            // avatar and timing flags of every kept message.
            messageMapFiltered = (LinkedHashMap<String, List<RenvetoMessage>>) results.values;
            messageMapFiltered = processMessageList(messageMapFiltered);

            // Headers are rebuilt from the new map's keys so that group positions line up with the
            // filtered map.
            listDateHeadersFiltered.clear();
            listDateHeadersFiltered.addAll(messageMapFiltered.keySet());
            // When a callback is set, refreshing the list is left to it and notifyDataSetChanged
            // is not called here.
            if (callback != null)
                callback.notifyData();
            else
                notifyDataSetChanged();
        }
    }

    /**
     * Copies the headers and map entries into both the full and filtered collections, so later
     * changes to the caller's list or map leave the adapter alone; the per-header message lists
     * themselves are shared by reference.
     */
    public ExpandableChatListAdapter(Context context, int layoutID, List<String> listDateHeaders, LinkedHashMap<String, List<RenvetoMessage>> listDataChild, ChatWindow.ChatType chatType) {
        if (listDateHeaders != null) {
            this.listDateHeaders.addAll(listDateHeaders);
            this.listDateHeadersFiltered.addAll(listDateHeaders);
        }
        this.messageMap = new LinkedHashMap<String, List<RenvetoMessage>>();
        this.messageMapFiltered = new LinkedHashMap<String, List<RenvetoMessage>>();
        if (listDataChild != null) {
            this.messageMap.putAll(listDataChild);
            this.messageMapFiltered.putAll(listDataChild);
        }
        this.layoutID = layoutID;
        this.mContext = new WeakReference<Context>(context);
        initDelegateAdapters();
        this.chatType = chatType;
    }


    /**
     * Item types 0 and 2 share one inline-message delegate and type 4 uses the date-header
     * delegate; getChildView returns convertView unchanged for any other type.
     */
    public void initDelegateAdapters() {

        delegateAdapterMap = new SparseArray<DelegateAdapter>();
        delegateAdapterMap.put(0, new InlineMessageDelegateAdapter());
        delegateAdapterMap.put(4, new DateHeaderDelegateAdapter());
        delegateAdapterMap.put(2, new InlineMessageDelegateAdapter());
    }


    /**
     * Replaces both header lists and both maps with fresh copies and resets the filtered view to
     * all messages regardless of cFilter; it sends no change notification and does not take mLock.
     */
    public void setData(List<String> headers, LinkedHashMap<String, List<RenvetoMessage>> dataChild) {
        this.listDateHeaders = new ArrayList<>();
        this.listDateHeadersFiltered = new ArrayList<>();
        if (headers != null) {
            this.listDateHeaders.addAll(headers);
            this.listDateHeadersFiltered.addAll(headers);
        }
        this.messageMap = new LinkedHashMap<>();
        this.messageMapFiltered = new LinkedHashMap<>();
        if (dataChild != null) {
            this.messageMap.putAll(dataChild);
            this.messageMapFiltered.putAll(dataChild);
        }
    }

    /**
     * Appends a message under a header, creating the header at the end of the full list when new;
     * a message equal to one already under that header is not added again.
     */
    public void addItem(String headerTitle, RenvetoMessage message) {
        synchronized (mLock) {
        if (!messageMap.containsKey(headerTitle)) {
            messageMap.put(headerTitle, new Vector<>());
            listDateHeaders.add(headerTitle);
        }

        if (!messageMap.get(headerTitle).contains(message)) {
            messageMap.get(headerTitle).add(message);
        }
        }

        // The filtered side is updated at once, outside the lock, only when the message passes
        // cFilter.
        if (toAdd(cFilter, message)) {
            if (!listDateHeadersFiltered.contains(headerTitle)) {
                listDateHeadersFiltered.add(headerTitle);
            }

            if (!messageMapFiltered.containsKey(headerTitle)) {
                messageMapFiltered.put(headerTitle, new Vector<>());
            }
            // An equal message already shown is replaced in place so its position is kept: for [a,
            // b, c] and a new object equal to b, ind is 1, b is removed and the new object is
            // reinserted at 1, giving [a, new, c].
            if (messageMapFiltered.get(headerTitle).contains(message)) {
                int ind = messageMapFiltered.get(headerTitle).indexOf(message);
                messageMapFiltered.get(headerTitle).remove(message);
                messageMapFiltered.get(headerTitle).add(ind, message);
            } else
                messageMapFiltered.get(headerTitle).add(message);
        }
    }

    /**
     * Acts on the filtered map and filtered headers; when the last message under a header goes,
     * the header leaves both so group positions stay aligned.
     */
    public void removeItem(String headerTitle, RenvetoMessage message) {
        if (messageMapFiltered.get(headerTitle).contains(message))
            messageMapFiltered.get(headerTitle).remove(message);
        if (messageMapFiltered.get(headerTitle).size() == 0) {
            messageMapFiltered.remove(headerTitle);
            listDateHeadersFiltered.remove(headerTitle);
        }
    }

    /**
     * Positions here index the full header list and full map, not the filtered ones; the int
     * argument removes by index.
     */
    public void removeChild(int groupPosition, int childPosition) {
        messageMap.get(listDateHeaders.get(groupPosition)).remove(childPosition);
    }

    /**
     * ALL passes every message, FLAG needs isFlag, MEDIA a non-null media and LOCATION a non-null
     * location; any other key passes nothing.
     */
    private boolean toAdd(String filterString, RenvetoMessage message) {
        if (filterString.equals("CHAT_FILTER_ALL")) return true;
        if (filterString.equals("CHAT_FILTER_FLAG") && message.isFlag())
            return true;
        if (filterString.equals("CHAT_FILTER_MEDIA") && message.getMedia() != null)
            return true;
        if (filterString.equals("CHAT_FILTER_LOCATION") && message.getRenvetoLocation() != null)
            return true;
        return false;
    }

    public String getcFilter() {
        return cFilter;
    }

    /**
     * The key is stored synchronously so addItem uses it at once, while the visible map changes
     * only when the asynchronous filter publishes.
     */
    public void setcFilter(String cFilter) {
        this.cFilter = cFilter;
        getFilter().filter(cFilter);
    }

    public void setMoreMode(boolean moreMode) {
        this.moreMode = moreMode;
    }

    public boolean isMoreMode() {
        return moreMode;
    }

    /**
     * Positions refer to the filtered view.
     */
    public void setSelected(int groupPosition, int childPosition, boolean isSelected) {
        messageMapFiltered.get(getGroup(groupPosition)).get(childPosition).setSelected(isSelected);
    }

    // Marks consecutive messages from the same sender so that user name and avatar are shown only once per run.
    private LinkedHashMap<String, List<RenvetoMessage>> processMessageList(LinkedHashMap<String, List<RenvetoMessage>> messageMap) {
        for (List<RenvetoMessage> messageList : messageMap.values()) {
            // Each group starts with a fresh empty message as predecessor, so runs never carry
            // over from one group to the next.
            RenvetoMessage previousMessage = new RenvetoMessage();
            for (RenvetoMessage message : messageList) {

                message.setShowAvatar(true);
                message.setSameDuration(false);
                message.setShowAvatar(true);
                if (previousMessage != null) {
                    // For a same-sender message the name is hidden and the previous message loses
                    // its avatar, so only the last message of a run keeps one; sameDuration is set
                    // when the gap is under a minute, e.g. 30,000 ms apart sets it and 60,000 ms
                    // does not.
                    if (message.getFrom().equals(previousMessage.getFrom())) {

                        message.setShowUserName(false);
                        previousMessage.setShowAvatar(false);
                        message.setShowAvatar(true);
                        if ((message.getTimeStamp() - previousMessage.getTimeStamp()) < DateUtils.MINUTE_IN_MILLIS)
                            message.setSameDuration(true);
                        else
                            message.setSameDuration(false);
                    } else {
                        message.setShowUserName(true);
                        previousMessage.setShowAvatar(true);
                    }
                }
                previousMessage = message;
            }
        }
        return messageMap;
    }


    @Override
    public int getGroupCount() {
        if (messageMapFiltered == null)
            return 0;
        return messageMapFiltered.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // An out-of-range position makes getGroup return null, which yields zero children.
        if (messageMapFiltered == null || messageMapFiltered.size() <= 0 || getGroup(groupPosition) == null)
            return 0;
        return messageMapFiltered.get(getGroup(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Positions outside the filtered header list give null rather than throwing.
        if (groupPosition >= 0 && groupPosition < listDateHeadersFiltered.size())
            return listDateHeadersFiltered.get(groupPosition);
        else
            return null;
    }

    @Override
    public ListViewItem getChild(int groupPosition, int childPosition) {
        return messageMapFiltered.get(getGroup(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so ids shift whenever filtered
        // content changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        String headerTitle = (String) getGroup(groupPosition);

        // Group rows are inflated once and reused; only the header text is rebound.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) mContext.get().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.date_message_list_row, null);
        }
        ((TextView) convertView.findViewById(R.id.inlineMessageText)).setText(headerTitle);
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // The stored context is cast to Activity to take its layout inflater.
        LayoutInflater layoutInflater = ((Activity) mContext.get()).getLayoutInflater();
        View view;
        // The delegate is picked by the child's item type and also receives the chat type and the
        // more-mode flag.
        DelegateAdapter delegateAdapter = delegateAdapterMap.get(getChild(groupPosition, childPosition).getItemType());
        if (delegateAdapter != null)
            view = delegateAdapter.getView(groupPosition, childPosition, convertView, parent, layoutInflater, getChild(groupPosition, childPosition), chatType, isMoreMode());
        else
            view = convertView;
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setCallback(ExpandableChatListAdapterCallback callback) {
        this.callback = callback;
    }

    /**
     * Lets the host take over refreshes through notifyData and receive row events; within this
     * class only notifyData is called.
     */
    public interface ExpandableChatListAdapterCallback {
        void notifyData();

        void onAudioPlay(RenvetoMessage opionMessage, int groupPosition, int childPosition);

        void onAudioPause(RenvetoMessage opionMessage, int groupPosition, int childPosition);

        void onProgressChanged(int progress);

        void onOpionLongClick(View view);

        void onOpionClick(View view, int groupPosition, int childPosition, RenvetoMessage message);
    }

    private class ViewHolder {

        ImageView photo;
        TextView name;
        TextView message;
    }

    /**
     * Collects the selected messages of the visible map grouped by header, clearing each visible
     * message's selection as it goes, so an immediate second call returns an empty map.
     */
    public LinkedHashMap getSelectedMessages() {
        LinkedHashMap<String, List<RenvetoMessage>> selectedMessages = new LinkedHashMap<>();
        for (Map.Entry<String, List<RenvetoMessage>> entry : messageMapFiltered.entrySet()) {
            List<RenvetoMessage> filterTypeList = new ArrayList<RenvetoMessage>();
            for (RenvetoMessage message : entry.getValue()) {
                if (message.isSelected())
                    filterTypeList.add(message);
                message.setSelected(false);
            }
            if (filterTypeList.size() > 0)
                selectedMessages.put(entry.getKey(), filterTypeList);
        }
        return selectedMessages;
    }

    /**
     * Same scan as getSelectedMessages flattened into one list in header order; it also clears
     * each visible message's selection.
     */
    public List<RenvetoMessage> getSelectedMessagesList() {
        List<RenvetoMessage> selectedMessages = new ArrayList<>();
        for (Map.Entry<String, List<RenvetoMessage>> entry : messageMapFiltered.entrySet()) {
            for (RenvetoMessage message : entry.getValue()) {
                if (message.isSelected())
                    selectedMessages.add(message);
                message.setSelected(false);
            }
        }
        return selectedMessages;
    }
}
