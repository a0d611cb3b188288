/*
 * Reads everything from the launching Intent in onCreateSub, fills in the label, the limit counter
 * and the text box, and returns the edited text only when Save is pressed. Leaving any other way
 * finishes with no result data, which Android reports to the caller as RESULT_CANCELED.
 */
package com.synozo.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.synozo.android.R;

/**
 * Edits one text field (a status, a name, a group or broadcast subject). Takes the text in
 * EDIT_STATUS, the screen title in EDIT_TITILE, an optional label in EDIT_FIELD_NAME and an
 * optional length limit in EDIT_TEXT_COUNT; Save returns the text under EDIT_FIELD_KEY.
 */
public class InfoEditActivity extends QuickActionBarActivity {

	public static final String EDIT_FIELD_KEY = "EDIT_FIELD";

	private EditText editField;

	@Override
	public void onCreateSub(Bundle savedInstanceState) {
		super.onCreateSub(savedInstanceState);
		setContentView(R.layout.info_edit_layout);
		Intent intent = getIntent();
		setActionBarTitle(intent.getStringExtra("EDIT_TITILE"), null);

		TextView fieldName = (TextView) findViewById(R.id.tvFieldName);
		String name = intent.getStringExtra("EDIT_FIELD_NAME");
		if (name != null) {
			fieldName.setText(name);
		} else {
			fieldName.setVisibility(View.GONE);
		}

		editField = (EditText) findViewById(R.id.etEditField);
		final TextView count = (TextView) findViewById(R.id.tvCount);
		// When EDIT_TEXT_COUNT is absent the value defaults to 0, and 0 or less means no limit and
		// no counter.
		final int maxLength = intent.getIntExtra("EDIT_TEXT_COUNT", 0);
		if (maxLength > 0) {
			editField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
			// The watcher is added before setText below, so filling the box already runs
			// afterTextChanged and shows the starting count; for example, a limit of 139 with a
			// 5-character status shows 134.
			editField.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int before, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					count.setText(String.valueOf(maxLength - s.length()));
				}
			});
		} else {
			count.setVisibility(View.GONE);
		}
		String text = intent.getStringExtra("EDIT_STATUS");
		editField.setText(text == null ? "" : text);
		// Places the cursor after the existing text instead of at the start.
		editField.setSelection(editField.length());

		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is returned exactly as typed, with no trimming, even when it is
				// unchanged.
				setResult(RESULT_OK, new Intent().putExtra(EDIT_FIELD_KEY, editField.getText().toString()));
				finish();
			}
		});
	}
}
