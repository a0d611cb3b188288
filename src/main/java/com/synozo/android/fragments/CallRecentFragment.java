/*
 * Shows the stored call log in a ListView built in code and reloads it from the database on every
 * resume. onAttach takes the host as the listener. onCreateView creates the list with an empty
 * adapter. onResume loads the calls, links each one to a chat window and hands them to the
 * adapter. The adapter reports row taps, info taps and deletes back through
 * CallRecentAdapterCallback. A delete removes the call from both the database and the adapter.
 */
package com.synozo.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.synozo.android.R;
import com.synozo.android.activities.ContactInfoActivity;
import com.synozo.android.adpaters.CallRecentAdapter;
import com.synozo.android.beans.RenvetoCall;
import com.synozo.android.dataholder.ApplicationStateData;
import com.synozo.android.db.DBAdapter;
import com.synozo.android.utils.ApplicationStateManagementUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jxmpp.util.XmppStringUtils;

/**
 * The recent calls of the local call log, newest first, read again each time the fragment shows.
 * A row calls back through the host's OnCallRecentFragmentListener; its info button opens the
 * contact.
 */
public class CallRecentFragment extends Fragment implements CallRecentAdapter.CallRecentAdapterCallback {

    public interface OnCallRecentFragmentListener {
        void onCallFragmentInteraction(RenvetoCall call);
    }

    private OnCallRecentFragmentListener listener;
    private CallRecentAdapter adapter;

    @Override
    public void onAttach(Context context) {
        // If the host does not implement the listener, the cast below throws ClassCastException
        // while the fragment attaches.
        super.onAttach(context);
        // The host activity must implement OnCallRecentFragmentListener.
        listener = (OnCallRecentFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        // The adapter starts empty. Rows arrive in onResume, which runs after this view is
        // created, so the adapter already exists by then.
        adapter = new CallRecentAdapter(getActivity(), R.layout.call_recent_list_item, new ArrayList<RenvetoCall>());
        // Routes row, info and delete events from the list items back to this fragment.
        adapter.setCallback(this);
        list.setAdapter(adapter);
        return list;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh list on each resume replaces the adapter's items, so calls stored while the
        // fragment was hidden show up when it returns.
        List<RenvetoCall> calls = DBAdapter.getInstance().getAllCalls();
        // The rows take their photo colour from the caller's chat window.
        for (RenvetoCall call : calls) {
            // parseBareJid drops any resource part of the handle, so calls from different devices
            // of the same contact map to one chat window.
            call.setChatWindow(ApplicationStateData.getInstance().getAddChatWindow(XmppStringUtils.parseBareJid(call.getHandle())));
        }
        adapter.setItemList(calls);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void rowClicked(int position, View v) {
        RenvetoCall call = adapter.getItem(position);
        // The null check keeps the listener from ever receiving a missing call.
        if (call != null) {
            listener.onCallFragmentInteraction(call);
        }
    }

    @Override
    public void infoClicked(int position, View v) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Needs both the item at this position and the chat window set on it in onResume to be
        // non-null. The contact's source JID is passed under the GROUP_JID key.
        map.put("GROUP_JID", adapter.getItem(position).getChatWindow().getSourceJid());
        ApplicationStateManagementUtility.launchActivity(getActivity(), ContactInfoActivity.class, map);
    }

    @Override
    public void delete(int position, View v) {
        RenvetoCall call = adapter.getItem(position);
        // Deletes the call from the database first, then removes that same object from the
        // adapter, so the list matches without a reload.
        DBAdapter.getInstance().delete(call);
        adapter.removeItem(call);
        adapter.notifyDataSetChanged();
    }
}
