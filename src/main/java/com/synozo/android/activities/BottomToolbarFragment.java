package com.synozo.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.synozo.android.R;
import com.synozo.android.generic.IMainToolBarBottom;
import com.synozo.android.utils.ApplicationStateManagementUtility;
import com.synozo.android.views.custom.CircularTextView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BottomToolbarFragment extends Fragment implements IMainToolBarBottom {
    private static String TAG = BottomToolbarFragment.class.getSimpleName();
    public interface BottomToolbarListener{
        public void selectOption();
    }
    private BottomToolbarListener listener;
    private View rootView;

    private ImageButton homeBtn;
    private ImageButton searchBtn;
    private ImageButton newPostBtn;
    private ImageButton chatsBtn;
    private View chatsBtnParent;
    private CircularTextView countText;
    private ImageButton myPostsBtn;

    private View[] bottomOptions;

    private int msgCount;
    private BroadcastReceiver msgCountReceiver;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.toolbar_bottom, container, false);
        initViews();

        msgCount=IncomingMessage.getUnreadMessageCount();

        if(msgCount>0){
            countText.setText(String.valueOf(msgCount));
            countText.setVisibility(View.VISIBLE);
        }

        msgCountReceiver=new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onMsgCountReciever(context, intent);
            }
        };

        return rootView;
    }

    private void onMsgCountReciever(Context context, Intent intent) {
        Bundle data=intent.getExtras();
        if(data!=null){
            msgCount=(Integer) data.get("WIVA_MESSAGE_COUNT");

            if(msgCount>0){
                countText.setText(String.valueOf(msgCount));
                countText.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try{
            listener=(BottomToolbarListener) context;
        }catch(ClassCastException e){

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(msgCountReceiver, new IntentFilter("com.synozo.message.count"));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(msgCountReceiver);
    }

    private void initViews() {
        homeBtn=(ImageButton) rootView.findViewById(R.id.btnHome);
        searchBtn=(ImageButton) rootView.findViewById(R.id.btnSearch);
        newPostBtn=(ImageButton) rootView.findViewById(R.id.btnNewPost);
        chatsBtn=(ImageButton) rootView.findViewById(R.id.btnChats);
        chatsBtnParent=(View) rootView.findViewById(R.id.btnChatsParent);
        countText=(CircularTextView) rootView.findViewById(R.id.tvCount);
        myPostsBtn=(ImageButton) rootView.findViewById(R.id.btnMyPosts);

        bottomOptions=new View[]{
            homeBtn,
            searchBtn,
            newPostBtn,
            chatsBtn,
            myPostsBtn
        };

        homeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOptionSelected(v);
                launchActivityNoTransition(getContext(), LocalPostingActivity.class, null);
                getActivity().finish();
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOptionSelected(v);
                launchActivityNoTransition(getContext(), MyPostsActivity.class, MyPostsActivity.MY_FAVORITES);
                getActivity().finish();
            }
        });

        newPostBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOptionSelected(v);
                launchActivityNoTransition(getContext(), NewLocalPostActivity.class,null);
                getActivity().finish();
            }
        });

        chatsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChats(v);
            }
        });

        chatsBtnParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChats(v);
            }
        });

        myPostsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setOptionSelected(v);
                launchActivityNoTransition(getContext(), MyPostsActivity.class, MyPostsActivity.MY_POSTS);
                getActivity().finish();
            }
        });
    }

    private void onChats(View v){
        setOptionSelected(v);
        launchActivityNoTransition(getContext(), RenvetoMainActivity.class, null);
        getActivity().finish();
    }

    private void launchActivityNoTransition(Context context, Class<?> activity, Serializable params){
        Intent intent = new Intent();
        Map<String, Serializable> renvetoContactsIntentPutExtra = new HashMap<String, Serializable>();
        renvetoContactsIntentPutExtra.put("id", params);

        for (String key : renvetoContactsIntentPutExtra.keySet())
        {
            intent.putExtra(key, renvetoContactsIntentPutExtra.get(key));
        }
        ApplicationStateManagementUtility.launchActivityTransition(context, activity, intent, ApplicationStateManagementUtility.NO_ANIMATION);
    }

    @Override
    public void allPosts(View view) {

    }

    @Override
    public void searchPosts(View view) {
        setOptionSelected(view);
    }

    @Override
    public void newPost(View view) {
        setOptionSelected(view);
    }

    @Override
    public void openChats(View view) {
        setOptionSelected(view);
    }

    @Override
    public void myPosts(View view) {
        setOptionSelected(view);
    }

    public void setOptionSelected(View view){
        for(View v : bottomOptions){
            v.setSelected(false);
        }
        view.setSelected(true);
    }

    public void setHomeBtn(){
        setOptionSelected(homeBtn);
    }

    public void setSearchBtn(){
        setOptionSelected(searchBtn);
    }

    public void setNewPostBtn(){
        setOptionSelected(newPostBtn);
    }

    public void setChatsBtn(){
        setOptionSelected(chatsBtn);
    }

    public void setMyPostsBtn(){
        setOptionSelected(myPostsBtn);
    }
}
