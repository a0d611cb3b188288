/*
 * Lets the user write an answer to a post, submit it to the server, and return that answer to the
 * calling screen when the request succeeds. onCreateSub reads the post ID and title from the
 * launching intent, and initViews wires up the answer field and the submit button. A click
 * validates the text, disables the button, and stores the trimmed answer and a timestamp in
 * fields. It then runs AnswerPostTask, which passes these values to PostAnswerBAL with this
 * activity as the HandleServerResponse callback. Success sends the stored answer and date back
 * through setResult, while failure re-enables the button.
 */
package com.synozo.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.R;
import com.synozo.android.bal.PostAnswerBAL;
import com.synozo.android.generic.HandleServerResponse;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;

public class AnswerPostActivity extends QuickActionBarActivity implements HandleServerResponse {
    private static final String TAG = AnswerPostActivity.class.getCanonicalName();
    /**
     * These are keys looked up inside the HashMap carried under the "id" extra, not names of
     * extras themselves.
     */
    public static final String POST_ID = "POST_ID";
    public static final String POST_TITLE = "POST_TITLE";

    private EditText answerText;
    private TextView titleText;
    private Button answerButton;

    private String postId;
    private String postTitle;
    /**
     * Set on each submit click and read back in onSuccessResult, so the result carries the same
     * text and time that were sent.
     */
    private String answer;
    private Date answerDate;

    @Override
    public void onCreateSub(Bundle savedInstanceState) {
        super.onCreateSub(savedInstanceState);
        super.setHideKeyboard(false);
        setContentView(R.layout.post_answer_layout);
        setActionBarTitle(getString(R.string.ask_a_neighbor));
        initViews();
        Intent intent = getIntent();
        // The "id" extra is expected to be a HashMap<String, String>; when it is absent or null,
        // postId and postTitle stay null and the title is left unset.
        if (null != intent && intent.hasExtra("id")
                && null != intent.getExtras().get("id")) {
            // A failure while reading the map, such as a cast error for another extra type, is
            // caught here and leaves whichever fields were already set.
            try {
                HashMap<String, String> map = (HashMap<String, String>) intent
                        .getExtras().get("id");
                if (map.containsKey(POST_ID)) {
                    // String.valueOf turns a null map value into the text "null" rather than a
                    // null reference.
                    postId = String.valueOf(map.get(POST_ID));
                }
                if (map.containsKey(POST_TITLE)) {
                    postTitle = String.valueOf(map.get(POST_TITLE));
                    titleText.setText(postTitle);
                }
            } catch (Exception e) {

            }
        }
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.tvTitle);
        titleText.setMovementMethod(new ScrollingMovementMethod());
        answerText = (EditText) findViewById(R.id.etAnswer);
        // Focus and the soft keyboard are requested 200 ms later through a Handler, so this runs
        // after onCreateSub has returned; SHOW_FORCED opens the keyboard without a user tap.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                answerText.setFocusableInTouchMode(true);
                answerText.requestFocus();
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                im.showSoftInput(answerText, InputMethodManager.SHOW_FORCED);
            }
        }, 200);

        answerButton = (Button) findViewById(R.id.btnAnswer);
        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFieldsValid(AnswerPostActivity.this)) {
                    showProgressDialog();

                    // Disabling the button blocks duplicate submissions while a request is
                    // pending; only onFailureResult enables it again, since success finishes the
                    // activity.
                    answerButton.setEnabled(false);
                    // Trimmed the same way as the check in isFieldsValid, so leading and trailing
                    // spaces are not sent.
                    answer = answerText.getText().toString().trim();
                    answerDate = new Date();

                    new AnswerPostTask(AnswerPostActivity.this, postId, answer, answerDate, AnswerPostActivity.this).execute();
                }
            }
        });

    }

    @Override
    public void setActionBarTitle(final String title) {
        TextView titleTV = (TextView) findViewById(R.id.titleText);
        titleTV.setText(title);
        findViewById(R.id.rightButtonParent).setVisibility(View.INVISIBLE);
        ((Button) findViewById(R.id.leftButton))
                .setBackgroundResource(R.drawable.cross_top_icon);
    }

    @Override
    public void onSuccessResult(BaseResponse response, Object requestObject) {
        hideProgressDialog();
        Intent intent = new Intent();
        // The caller receives the trimmed answer and the Date recorded at click time, passed as a
        // Serializable extra.
        intent.putExtra("ANSWER_ADDED", answer);
        intent.putExtra("ANSWER_DATE", answerDate);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object requestObject) {
        super.onFailureResult(errorCode, requestObject);
        answerButton.setEnabled(true);
        hideProgressDialog();
    }

    public boolean isFieldsValid(Context context) {

        // An answer must contain some non-whitespace text
        if (answerText.getText().toString().trim().isEmpty()) {
            AlertDialogAndNotificationUtility.showToastMessage(context, getString(R.string.enter_answer));
            return false;
        }
        return true;
    }

    /**
     * A static nested class holds no implicit reference to the activity; the post values and
     * callback are held through WeakReferences and the Context directly.
     */
    private static class AnswerPostTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private WeakReference<String> wPostId;
        private WeakReference<String> wAnswer;
        private WeakReference<Date> wAnswerDate;
        private WeakReference<HandleServerResponse> wHandleServerResponse;

        AnswerPostTask(Context context, String postId, String answer, Date answerDate, HandleServerResponse handleServerResponse) {
            this.wPostId = new WeakReference<String>(postId);
            this.wAnswer = new WeakReference<String>(answer);
            this.wAnswerDate = new WeakReference<Date>(answerDate);
            this.context = context;
            this.wHandleServerResponse = new WeakReference<HandleServerResponse>(handleServerResponse);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(final Void... voids) {

            String postId = wPostId.get();
            String answer = wAnswer.get();
            Date answerDate = wAnswerDate.get();
            HandleServerResponse handleServerResponse = wHandleServerResponse.get();

            // The server call starts on the background thread; its outcome reaches the activity
            // only through the HandleServerResponse callback, since onPostExecute adds nothing.
            new PostAnswerBAL(this.context, handleServerResponse).postServerRequest(postId, answer, answerDate);

            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            super.onPostExecute(result);

        }
    }
}
