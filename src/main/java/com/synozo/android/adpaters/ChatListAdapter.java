/*
 * Feeds a chat ListView from a list of messages, drawing each row through a delegate chosen by the
 * message's item type. Two lists are kept: messageList holds every message, while
 * messageListFiltered is what getCount, getItem and getPosition read. setChatFilter runs
 * ChatFilter, which rebuilds the shown list from messageList and keeps a date header ahead of the
 * first matching message under it. publishResults then recomputes avatar, name and spacing flags
 * through processMessageList and notifies either the callback or the adapter's observers. addItem,
 * updateItem and removeItem edit both lists directly, using the current filter type to decide what
 * the shown list gets.
 */
package com.synozo.android.adpaters;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.beans.ChatWindow;
import com.synozo.android.beans.RenvetoMessage;
import com.synozo.android.beans.ShareContactBean;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChatListAdapter extends ArrayAdapter<RenvetoMessage> implements Filterable {
	/**
	 * Backs getCount, getItem and getPosition; setData and publishResults replace it as a whole
	 * object.
	 */
	private List<RenvetoMessage> messageListFiltered;
	/**
	 * Holds every message regardless of the filter, and is the source ChatFilter reads from.
	 */
	private List<RenvetoMessage> messageList;
	private List<String> sectionList;
	private ArrayList sectionListFiltered;
	private ChatWindow.ChatType chatType;

	private boolean isMoreMode;
	/**
	 * Keyed by item type; getView picks the delegate with the value getItemViewType returns.
	 */
	private SparseArray<DelegateAdapter> delegateAdapterMap;
	private WeakReference<Context> mContext;
	private int layoutID;

	/**
	 * toAdd knows CHAT_FILTER_ALL, CHAT_FILTER_FLAG, CHAT_FILTER_MEDIA and CHAT_FILTER_LOCATION;
	 * any other string matches no message, so filtering with it yields an empty shown list.
	 */
	private String chatFilterType = "CHAT_FILTER_ALL";
	private ChatFilter chatFilter;
	/**
	 * Held only while the ALL branch of performFiltering reads messageList.
	 */
	private Object mLock = new Object();
	private ChatListAdapterCallback callback;

	private class ViewHolder {
		TextView message;
		TextView name;
		ImageView photo;
	}

	/**
	 * The caller's list goes to ArrayAdapter but is copied into two separate lists here, so later
	 * changes to the caller's list don't reach getCount. Delegates get the callback field's
	 * current value, which is null here unless initDelegateAdapters is called again after
	 * setCallback.
	 */
	public ChatListAdapter(Context context, int resource, List<RenvetoMessage> messageList, List<String> sectionList, ChatWindow.ChatType chatType) {
		super(context, resource, messageList);
		this.messageList = new ArrayList<RenvetoMessage>();
		this.messageListFiltered = new ArrayList<RenvetoMessage>();
		if (messageList != null) {
			this.messageList.addAll(messageList);
			this.messageListFiltered.addAll(messageList);
		}
		layoutID = resource;
		mContext = new WeakReference<Context>(context);

		this.sectionList = new ArrayList<String>();
		this.sectionListFiltered = new ArrayList<String>();
		if (sectionList != null) {
			this.sectionList.addAll(sectionList);
			this.sectionListFiltered.addAll(sectionList);
		}
		this.chatType = chatType;
		initDelegateAdapters();
	}

	/**
	 * Each call builds a fresh set of delegates holding the callback value at that moment; several
	 * types share the InlineMessageDelegateAdapter class.
	 */
	public void initDelegateAdapters() {
		delegateAdapterMap = new SparseArray<DelegateAdapter>();
		delegateAdapterMap.put(ListViewItem.UNREAD_MESSAGE, new InlineMessageDelegateAdapter(mContext, callback));
		delegateAdapterMap.put(ListViewItem.CHAT_MESSAGE_SEND, new ChatMessageSendDelegateAdapter(callback));
		delegateAdapterMap.put(2, new InlineMessageDelegateAdapter(mContext, callback));
		delegateAdapterMap.put(ListViewItem.CHAT_MESSAGE_RCV, new ChatMessageRcvDelegateAdapter(callback));
		delegateAdapterMap.put(4, new DateHeaderDelegateAdapter());
		delegateAdapterMap.put(ListViewItem.CHAT_MESSAGE_SEND_AUDIO, new ChatMessageSendAudioDelegateAdapter(mContext, callback));
		delegateAdapterMap.put(ListViewItem.CHAT_MESSAGE_RCV_AUDIO, new ChatMessageRcvdAudioDelegateAdapter(mContext, callback));
		delegateAdapterMap.put(ListViewItem.CHAT_MESSAGE_SEND_LOCATION, new ChatMessageSendLocationDelegateAdapter(mContext, callback));
		delegateAdapterMap.put(ListViewItem.postHeader, new InlineMessageDelegateAdapter(mContext, callback));
		delegateAdapterMap.put(ListViewItem.CHAT_MESSAGE_SEND_PHOTO, new ChatMessageSendImageDelegateAdapter(mContext, callback));
		delegateAdapterMap.put(ListViewItem.CHAT_MESSAGE_RCV_PHOTO, new ChatMessageRcvImageDelegateAdapter(callback));
		delegateAdapterMap.put(ListViewItem.CHAT_MESSAGE_SEND_CONTACT, new ChatMessageSendContactDelegateAdapter(callback));
		delegateAdapterMap.put(ListViewItem.CHAT_MESSAGE_RCV_CONTACT, new ChatMessageRcvContactDelegateAdapter(callback));
		delegateAdapterMap.put(ListViewItem.CHAT_MESSAGE_SEND_POST, new ChatMessageSendPostDelegateAdapter(mContext, callback));
		delegateAdapterMap.put(ListViewItem.CHAT_MESSAGE_RCV_POST, new ChatMessageRcvPostDelegateAdapter(mContext, callback));
		delegateAdapterMap.put(ListViewItem.CHAT_MESSAGE_RCV_LOCATION, new ChatMessageRcvLocationDelegateAdapter(mContext, callback));
		delegateAdapterMap.put(ListViewItem.CHAT_MESSAGE_SEND_VIDEO, new ChatMessageSendVideoDelegateAdapter(mContext, callback));
		delegateAdapterMap.put(ListViewItem.CHAT_MESSAGE_RCV_VIDEO, new ChatMessageRcvVideoDelegateAdapter(callback));
		// NoteMessage is the highest key, so getViewTypeCount must return at least ListViewItem.SIZE.
		delegateAdapterMap.put(ListViewItem.NoteMessage, new InlineMessageDelegateAdapter(mContext, callback));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Needs the held context to be a live Activity: the cast throws on any other Context.
		LayoutInflater inflater = ((Activity) mContext.get()).getLayoutInflater();
		// A type with no delegate leaves convertView as passed, so the returned view may be null.
		DelegateAdapter delegateAdapter = delegateAdapterMap.get(getItemViewType(position));
		if (delegateAdapter != null) {
			// groupPosition is always 0 because this list has no groups.
			convertView = delegateAdapter.getView(0, position, convertView, parent, inflater, getItem(position), chatType, isMoreMode);
		}
		return convertView;
	}

	/**
	 * Unlike the constructor, a non-null list is kept by reference and both fields point to that
	 * same object; null leaves two empty, separate lists. The filter is not re-run and observers
	 * are not notified.
	 */
	public void setData(List<RenvetoMessage> data, ArrayList<String> heading) {
		sectionList = new ArrayList<String>();
		sectionListFiltered = new ArrayList<String>();
		if (heading != null) {
			sectionList = new ArrayList<String>(heading);
			sectionListFiltered = new ArrayList<String>(heading);
		}
		messageList = new ArrayList<RenvetoMessage>();
		messageListFiltered = new ArrayList<RenvetoMessage>();
		if (data != null) {
			messageList = data;
			messageListFiltered = data;
		}
	}

	/**
	 * position indexes the shown list, so it lines up with ListView positions.
	 */
	public void setSelected(int position, boolean isSelected) {
		messageListFiltered.get(position).setSelected(isSelected);
	}

	public boolean isHeader(int position) {
		return isHeader(getItem(position));
	}

	/*
	 * To check item is header
	 */
	public boolean isHeader(ListViewItem item) {
		// Types 0 and 4 count as headers; 4 is the type mapped to DateHeaderDelegateAdapter.
		if (item.getItemType() == 4 || item.getItemType() == 0) {
			return true;
		} else {
			return false;
		}
	}

	public void setMoreMode(boolean isMoreMode) {
		this.isMoreMode = isMoreMode;
	}

	public boolean isMoreMode() {
		return this.isMoreMode;
	}

	/**
	 * Scans only the shown list, so selected messages hidden by the filter are left out. Clearing
	 * the avatar bitmap changes the shared contact on the message itself.
	 */
	public List<RenvetoMessage> getSelectedMessagesList() {
		List<RenvetoMessage> selectedMessageList = new ArrayList<RenvetoMessage>();
		for (RenvetoMessage chatMessage : messageListFiltered) {
			if (chatMessage.isSelected()) {
				if (chatMessage.getSharedContact() != null) {
					chatMessage.getSharedContact().setAvatarBitmap(null);
				}
				selectedMessageList.add(chatMessage);
			}
		}
		return selectedMessageList;
	}

	public void setCallback(ChatListAdapterCallback callback) {
		this.callback = callback;
	}

	public String getChatFilter() {
		return chatFilterType;
	}

	/**
	 * The type is stored before filtering, so addItem and updateItem already use it while the
	 * asynchronous Filter run is pending.
	 */
	public void setChatFilter(String chatFilter) {
		chatFilterType = chatFilter;
		getFilter().filter(chatFilter);
	}

	@Override
	public Filter getFilter() {
		if (chatFilter == null) {
			chatFilter = new ChatFilter();
		}
		return chatFilter;
	}

	/*
	 * Remove the item from both lists (messageListFiltered, messageList),
	 * together with a date header that is left as the last entry.
	 */
	public void removeItem(RenvetoMessage chatMessage) {
		// After the message leaves the shown list, a header left as its last entry is removed
		// along with its date string in sectionListFiltered.
		messageListFiltered.remove(chatMessage);
		if (this.getCount() > 0 && isHeader(this.getCount() - 1)) {
			String header = RenvetoManager.getDateHeader(this.messageListFiltered.get(this.getCount() - 1), mContext.get());
			sectionListFiltered.remove(header);
			messageListFiltered.remove(this.getCount() - 1);
		}
		// The full list gets the same trim, but only when the last index is above 0: [header, msg]
		// minus msg leaves [header] at index 0, which stays. When both fields are one list, the
		// first pass has already removed the message and header.
		messageList.remove(chatMessage);
		int position = this.messageList.size() - 1;
		if (position > 0 && isHeader(messageList.get(position))) {
			String header = RenvetoManager.getDateHeader(this.messageList.get(position), mContext.get());
			sectionList.remove(header);
			messageList.remove(position);
		}
	}

	public List<String> getSectionList() {
		return sectionList;
	}

	public void addSection(String dateHeader) {
		// Adds only to sectionList; sectionListFiltered is not updated.
		sectionList.add(dateHeader);
	}

	public void addItem(RenvetoMessage chatMessage) {
		// Every new message goes into the full list whatever the filter.
		messageList.add(chatMessage);
		// Under CHAT_FILTER_ALL, toAdd is false. When both fields share one list (after setData or
		// a published ALL filter), the message is already visible and is not added twice;
		// separate lists (as built by the constructor) get it added here.
		if (toAdd(chatFilterType, chatMessage)
				|| (messageListFiltered != messageList && chatFilterType.equals("CHAT_FILTER_ALL"))) {
			messageListFiltered.add(chatMessage);
		}
	}

	public void updateItem(RenvetoMessage chatMessage) {
		// Removing and re-inserting at the same index keeps the order while putting this instance
		// in the slot of the equal element that indexOf found, e.g. index 3 before and after.
		int posisiton = messageList.indexOf(chatMessage);
		if (posisiton > -1 && posisiton < messageList.size()) {
			messageList.remove(chatMessage);
			messageList.add(posisiton, chatMessage);
		}
		// The shown list is changed here only under a non-ALL filter the message passes. A message
		// not already shown gives -1 and is not inserted; the <= lets the last element go back at
		// the end.
		if (toAdd(chatFilterType, chatMessage)) {
			posisiton = messageListFiltered.indexOf(chatMessage);
			messageListFiltered.remove(chatMessage);
			if (posisiton > -1 && posisiton <= messageListFiltered.size()) {
				messageListFiltered.add(posisiton, chatMessage);
			}
		}
	}

	@Override
	public int getViewTypeCount() {
		return delegateAdapterMap == null ? 1 : ListViewItem.SIZE;
	}

	@Override
	public int getCount() {
		return messageListFiltered.size();
	}

	@Override
	public int getItemViewType(int position) {
		// The type comes straight from the message, so it must stay below getViewTypeCount for the
		// ListView to accept it.
		return getItem(position).getItemType();
	}

	@Override
	public RenvetoMessage getItem(int position) {
		return messageListFiltered.get(position);
	}

	@Override
	public int getPosition(RenvetoMessage item) {
		return messageListFiltered.indexOf(item);
	}

	/**
	 * Returns true only for a non-ALL type whose property the message has: FLAG needs isFlag,
	 * MEDIA a media object, LOCATION a location; ALL and unknown types give false.
	 */
	private boolean toAdd(String chatFilterType, RenvetoMessage chatMessage) {
		if (chatFilterType.equals("CHAT_FILTER_ALL")) {
			return false;
		} else if (chatFilterType.equals("CHAT_FILTER_FLAG") && chatMessage.isFlag()) {
			return true;
		} else if (chatFilterType.equals("CHAT_FILTER_MEDIA") && chatMessage.getMedia() != null) {
			return true;
		} else if (chatFilterType.equals("CHAT_FILTER_LOCATION") && chatMessage.getRenvetoLocation() != null) {
			return true;
		}
		return false;
	}

	/**
	 * Row events that delegates forward to the screen, plus notifyData, which publishResults calls
	 * in place of notifyDataSetChanged.
	 */
	public interface ChatListAdapterCallback {
		void notifyData();

		void onOpionClick(View convertView, int groupPosition, int position, RenvetoMessage message);

		void onNameClick(View convertView, int groupPosition, int position, RenvetoMessage message);

		void onOpionLongClick(View view);

		void onProgressChanged(int progress);

		void onAudioPlay(RenvetoMessage chatMessage, int groupPosition, int position);

		void onAudioPause(RenvetoMessage chatMessage, int groupPosition, int position);

		void downloadMedia(RenvetoMessage chatMessage, final int groupPosition, final int position);

		void invite(ShareContactBean sharedContact);

		void sendMessage(String jitid);

		void saveContact(ShareContactBean sharedContact);

	}

	private class ChatFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			// prefix.equals uses the CharSequence's own equals, so this is true when prefix is a
			// String with that text, as setChatFilter passes.
			if (prefix == null || prefix.equals("CHAT_FILTER_ALL")) {
				synchronized (mLock) {
					// Hands back messageList itself, so after publishing, both fields are one
					// list.
					results.values = messageList;
					results.count = messageList.size();
				}
			} else {
				final List<RenvetoMessage> source = new ArrayList<RenvetoMessage>(messageList);

				final List<RenvetoMessage> values = new ArrayList<RenvetoMessage>();
				RenvetoMessage sectionHeader = null;
				for (RenvetoMessage item : source) {
					// Type 4 rows are held as the pending header, never added alone. A later
					// matching message adds it first when its date string equals the header body;
					// e.g. [H "Today", unflagged m1, flagged m2] under FLAG gives [H, m2]. Headers
					// with no match under them are dropped.
					if (item.getItemType() == 4) {
						sectionHeader = item;
						continue;
					}
					if (toAdd(prefix.toString(), item)) {
						String dateHeader = RenvetoManager.getDateHeader(item, mContext.get());
						if (sectionHeader != null && dateHeader.equals(sectionHeader.getBody())) {
							values.add(sectionHeader);
							sectionHeader = null;
						}

						values.add(item);
					}
				}

				// Assign the data to the FilterResults
				results.values = values;
				results.count = values.size();
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread, replacing the shown list and recomputing its grouping flags.
			messageListFiltered = (List<RenvetoMessage>) results.values;
			processMessageList(messageListFiltered);

			// With a callback set, notifying the adapter is left to the callback.
			if (callback != null) {
				callback.notifyData();
			} else {
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Walks the list comparing each message with the one before it; the first item is compared
	 * with a fresh RenvetoMessage. Same sender: name hidden, the previous message loses its
	 * avatar, and sameDuration is set if under 60,000 ms apart. E.g. A at 0 s, A at 30 s, B at 40
	 * s: the second A hides its name, takes the avatar from the first A and has sameDuration; B
	 * shows its name and the second A keeps its avatar.
	 */
	private List<RenvetoMessage> processMessageList(List<RenvetoMessage> list) {

		RenvetoMessage previousBean = new RenvetoMessage();
		for (RenvetoMessage chatMessage : list) {
			chatMessage.setShowAvatar(true);
			chatMessage.setSameDuration(false);
			chatMessage.setShowAvatar(true);
			if (previousBean != null) {
				if (chatMessage.getFrom().equals(previousBean.getFrom())) {
					chatMessage.setShowUserName(false);
					previousBean.setShowAvatar(false);
					chatMessage.setShowAvatar(true);
					if (chatMessage.getTimeStamp() - previousBean.getTimeStamp() < 60 * 1000) {
						chatMessage.setSameDuration(true);
					} else {
						chatMessage.setSameDuration(false);
					}
				} else {
					chatMessage.setShowUserName(true);
					previousBean.setShowAvatar(true);
				}
			}
			previousBean = chatMessage;
		}
		return list;
	}

}
