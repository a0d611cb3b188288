/*
 * Presents a dialog where the user builds a post search from keywords, a search scope, a sort
 * order, an amount range and a category, and hands the result to the host activity. onCreateView
 * binds the views, fills both spinners, and pre-fills the fields and default categories from the
 * arguments bundle. The category button opens a nested category dialog whose callback rewrites the
 * selected categories, the button label and which fields are visible. Search reads every field
 * into a PostSearch, passes it to the SearchDialogListener that onAttach takes from the activity,
 * then dismisses; every dismissal goes through onDismiss, which sends onSearchCancel, so the host
 * receives that after a search or a cancel too.
 */
package com.synozo.android.views.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.renveto.posting.clientapi.beans.request.FindPostRequest;
import com.synozo.android.R;
import com.synozo.android.beans.PostCategory;
import com.synozo.android.beans.PostSearch;
import com.synozo.android.utils.AlertDialogAndNotificationUtility;

import java.math.BigDecimal;

public class CustomSearchDialogFragment extends DialogFragment {

    /**
     * Used as the fragment tag when the nested category dialog is shown.
     */
    private static final String TAG = CustomSearchDialogFragment.class.getCanonicalName();
    private EditText keywordsText;
    private PostCategory selectedPostCategory;
    private PostCategory selectedSubPostCategory;
    /**
     * Categories taken from the arguments; reset returns the selection to these, and either may be
     * null.
     */
    private PostCategory defaultPostCategory;
    private PostCategory defaultSubPostCategory;
    private EditText minAmountText;
    private EditText maxAmountText;

    private Button categoryButton;

    private Button cancelButton;
    private View cancelButtonParent;

    private View amountParent;

    private View resetButton;
    private View searchButton;
    private Spinner searchInSpinner;
    private Spinner sortingSpinner;
    private View spinnerSortingParent;


    private String keywords;
    /**
     * Spinner positions kept as decimal strings, e.g. the third entry is "2".
     */
    private String searchIn;
    private String sorting;
    /**
     * Parsed amount bounds; -1 means no bound was entered or the text did not parse.
     */
    double minAmount;
    double maxAmount;

    /**
     * Assigned from the host activity in onAttach.
     */
    SearchDialogListener mListener;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.post_search_dialog_layout, container, false);

        this.keywordsText = (EditText) view.findViewById(R.id.tvKeyword);
        this.minAmountText = (EditText) view.findViewById(R.id.tvMinAmount);
        this.maxAmountText = (EditText) view.findViewById(R.id.tvMaxAmount);
        this.amountParent = view.findViewById(R.id.amountParent);
        this.cancelButton = (Button) view.findViewById(R.id.btnCancel);
        this.cancelButtonParent = view.findViewById(R.id.btnCancelParent);
        this.categoryButton = (Button) view.findViewById(R.id.btnCategory);
        this.resetButton = view.findViewById(R.id.btnReset);
        this.searchButton = view.findViewById(R.id.btnSearch);
        this.searchInSpinner = (Spinner) view.findViewById(R.id.spinnerSearchIn);
        this.sortingSpinner = (Spinner) view.findViewById(R.id.spinnerSorting);
        this.spinnerSortingParent = view.findViewById(R.id.spinnerSortingParent);

        // Spinner selections are set from enum ordinals below and sent back as positions, so the
        // entries of SearchInOptions and SortingOptions must stay in the same order as SearchScope
        // and SortOrder.
        String[] searchIn = getResources().getStringArray(R.array.SearchInOptions);
        ArrayAdapter<String> searchInAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, searchIn);
        searchInSpinner.setAdapter(searchInAdapter);

        // Create an ArrayAdapter using the string array and a default spinner layout
        String[] sorting = getResources().getStringArray(R.array.SortingOptions);
        ArrayAdapter<String> sortingAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, sorting);
        sortingSpinner.setAdapter(sortingAdapter);

        this.resetButton.setOnClickListener(new OnResetClickListener());
        this.searchButton.setOnClickListener(new OnSearchClickListener());
        this.categoryButton.setOnClickListener(new OnCategoryClickListener());
        this.cancelButton.setOnClickListener(new OnCancelClickListener());
        // Both the cancel button and its parent view cancel, so a tap on either one closes the
        // dialog.
        this.cancelButtonParent.setOnClickListener(new OnCancelClickListener());

        // Asks for the soft keyboard to be shown when the dialog opens.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        Bundle args = getArguments();

        // Each key is optional and an absent key leaves that field at its layout default; the
        // selected categories start equal to the defaults so reset can return to them.
        if(args != null) {
            if (args.containsKey("POST_CATEGORY")) {
                this.defaultPostCategory = (PostCategory) args.getSerializable("POST_CATEGORY");
                this.selectedPostCategory = this.defaultPostCategory;
            }

            if (args.containsKey("POST_SUB_CATEGORY")) {
                this.defaultSubPostCategory = (PostCategory) args.getSerializable("POST_SUB_CATEGORY");
                this.selectedSubPostCategory = this.defaultSubPostCategory;
            }

            if (args.containsKey("POST_KEYWORDS")) {
                String keywords = args.getString("POST_KEYWORDS");
                if(keywords != null) {
                    keywordsText.setText(keywords);
                }
            }

            if (args.containsKey("POST_SORT_ORDER")) {
                FindPostRequest.SortOrder sortOrder = (FindPostRequest.SortOrder) args.getSerializable("POST_SORT_ORDER");
                if(sortOrder != null) {
                    // The saved sort order selects the spinner entry at its ordinal; any exception
                    // from setSelection is ignored and the spinner keeps its first entry.
                    try {
                        this.sortingSpinner.setSelection(sortOrder.ordinal());
                    } catch (Exception e) {
                    }
                }
            }

            if (args.containsKey("POST_SEARCH_IN")) {
                FindPostRequest.SearchScope searchScope = ((FindPostRequest.SearchScope) args.getSerializable("POST_SEARCH_IN"));
                if(searchScope != null) {
                    try {
                        this.searchInSpinner.setSelection(searchScope.ordinal());
                    } catch (Exception e) {
                    }
                }
            }

            if (args.containsKey("POST_MIN_AMOUNT")) {
                double minAmount = args.getDouble("POST_MIN_AMOUNT");
                // Zero or negative amounts leave the field blank. The shortest decimal form of the
                // value is shown without trailing zeros: 25.0 shows as "25" and 0.1 as "0.1".
                if(minAmount > 0) {
                    this.minAmountText.setText(BigDecimal.valueOf(minAmount).stripTrailingZeros().toPlainString());
                }
            }

            if (args.containsKey("POST_MAX_AMOUNT")) {
                double maxAmount = args.getDouble("POST_MAX_AMOUNT");
                if(maxAmount > 0) {
                    this.maxAmountText.setText(BigDecimal.valueOf(maxAmount).stripTrailingZeros().toPlainString());
                }
            }
        }

        // When neither category was given this installs an "All" placeholder as the selected
        // category, so the search button only refuses when a sub-category is set without a
        // category.
        setCategoryText();

        if(selectedPostCategory != null) {
            // Check-in and non-amount categories hide the amount range and the sorting choice.
            if (selectedPostCategory.getType() == PostCategory.POST_CATEGORY_TYPE_CHECKIN || selectedPostCategory.getType() == PostCategory.POST_CATEGORY_TYPE_NON_AMOUNT) {
                amountParent.setVisibility(View.GONE);
                spinnerSortingParent.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Builds the search from the current field values; nothing happens without a listener, and
     * with no category a toast asks for one and the dialog stays open.
     */
    private class OnSearchClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if(mListener != null) {
                if(selectedPostCategory == null) {
                    AlertDialogAndNotificationUtility.showToastMessage(getContext(), getString(R.string.select_post_category));
                    return;
                }

                keywords = keywordsText.getText().toString();
                // Positions rather than labels are sent, e.g. the first sorting entry gives "0".
                searchIn = String.valueOf(searchInSpinner.getSelectedItemPosition());
                sorting = String.valueOf(sortingSpinner.getSelectedItemPosition());
                // A blank field, or text that is not a number, is sent as -1.
                if(!minAmountText.getText().toString().trim().isEmpty()) {
                    try {
                        // Example: "12.5" gives 12.5 and "abc" gives -1, while a typed negative
                        // such as "-5" is kept as -5.
                        minAmount = Double.parseDouble(minAmountText.getText().toString());
                    } catch (NumberFormatException e) {
                        minAmount = -1;
                    }
                } else {
                    minAmount = -1;
                }

                if(!maxAmountText.getText().toString().trim().isEmpty()) {
                    try {
                        maxAmount = Double.parseDouble(maxAmountText.getText().toString());
                    } catch (NumberFormatException e) {
                        maxAmount = -1;
                    }
                } else {
                    maxAmount = -1;
                }

                PostSearch search = new PostSearch();
                search.setKeywords(keywords);
                search.setSearchIn(searchIn);
                search.setSortingOrder(sorting);
                search.setMinAmount(minAmount);
                search.setMaxAmount(maxAmount);
                search.setPostCategory(selectedPostCategory);
                search.setSubPostCategory(selectedSubPostCategory);

                // dismiss below also runs onDismiss, so the host then receives onSearchCancel
                // after this call.
                mListener.onSearch(search);

                dismiss();
            }
        }
    }

    /**
     * Opens the category picker with its show-all option enabled, seeding it with the current
     * selection when there is one.
     */
    private class OnCategoryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            CustomCategoryDialogFragment categoryDialogFragment = new CustomCategoryDialogFragment();
            categoryDialogFragment.setShowAll(true);

            // With no selection the picker gets no arguments, so it starts without a preselected
            // category.
            if(selectedPostCategory != null) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("POST_CATEGORY", selectedPostCategory);
                bundle.putSerializable("POST_SUB_CATEGORY", selectedSubPostCategory);
                categoryDialogFragment.setArguments(bundle);
            }

            categoryDialogFragment.show(fm, TAG);
            // The picker's callback writes both categories back into this dialog, then updates the
            // button label and the visibility of the amount and sorting fields.
            categoryDialogFragment.setmListener(new CustomCategoryDialogFragment.CategoryDialogListener() {
                @Override
                public void onSubCategoryClick(PostCategory selectedPostCategory, PostCategory selectedSubPostCategory) {
                    CustomSearchDialogFragment.this.selectedPostCategory = selectedPostCategory;
                    CustomSearchDialogFragment.this.selectedSubPostCategory = selectedSubPostCategory;

                    // A category with the id ALL_CATEGORY_ID, like the placeholder built in
                    // setCategoryText, labels the button with the plain "All" string instead of
                    // the two titles.
                    if(CustomSearchDialogFragment.this.selectedPostCategory.getId().equals("ALL_CATEGORY_ID")) {
                        categoryButton.setText(getString(R.string.all));
                    } else {
                        categoryButton.setText(String.format(getString(R.string.post_category_button_text), selectedPostCategory.getTitle(), selectedSubPostCategory.getTitle()));
                    }

                    if(CustomSearchDialogFragment.this.selectedPostCategory != null) {
                        if (CustomSearchDialogFragment.this.selectedPostCategory.getType() == PostCategory.POST_CATEGORY_TYPE_CHECKIN) {
                            amountParent.setVisibility(View.GONE);
                            spinnerSortingParent.setVisibility(View.GONE);
                        } else if (CustomSearchDialogFragment.this.selectedPostCategory.getType() == PostCategory.POST_CATEGORY_TYPE_NON_AMOUNT) {
                            amountParent.setVisibility(View.GONE);
                            spinnerSortingParent.setVisibility(View.GONE);
                        } else {
                            amountParent.setVisibility(View.VISIBLE);
                            spinnerSortingParent.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onCategoryDialogDismiss() {}
            });
        }
    }

    /**
     * Labels the category button from the selection: with both set it formats the category and
     * sub-category titles, with only the category it uses "All" as the second part, with only the
     * sub-category it shows that title alone, and with neither it installs the "All" placeholder
     * as the selected category. Example: category "Cars" with no sub-category gives
     * post_category_button_text formatted with "Cars" and the "All" string.
     */
    private void setCategoryText() {
        if (this.selectedPostCategory == null || this.selectedSubPostCategory == null) {
            if (this.selectedPostCategory != null) {
                categoryButton.setText(String.format(getString(R.string.post_category_button_text), this.selectedPostCategory.getTitle(), getString(R.string.all)));
            } else if(this.selectedSubPostCategory != null) {
                categoryButton.setText(this.selectedSubPostCategory.getTitle());
            } else {
                selectedPostCategory = new PostCategory();
                selectedPostCategory.setCategoryId("ALL_CATEGORY_ID");
                selectedPostCategory.setTitle(getString(R.string.all));
                categoryButton.setText(getString(R.string.all));
            }
        } else {
            categoryButton.setText(String.format(getString(R.string.post_category_button_text), this.selectedPostCategory.getTitle(), selectedSubPostCategory.getTitle()));
        }
    }

    /**
     * Removes the title bar and makes the window background transparent, so only the inflated
     * layout draws.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    /**
     * The host activity must implement SearchDialogListener; otherwise attaching fails with a
     * ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            this.mListener = (SearchDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement SearchDialogListener");
        }
    }

    /**
     * Runs on every dismissal, including after a search and after the cancel button, telling the
     * host the dialog closed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(mListener != null) {
            this.mListener.onSearchCancel();
        }
    }

    /**
     * Clears the text fields, returns both spinners to their first entry and the categories to the
     * argument defaults, relabels the button, then tells the host with removeSearch false; the
     * dialog stays open.
     */
    private class OnResetClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            keywordsText.setText("");
            minAmountText.setText("");
            maxAmountText.setText("");
            // If the defaults are null, setCategoryText below installs the "All" placeholder
            // again.
            selectedSubPostCategory = defaultSubPostCategory;
            selectedPostCategory = defaultPostCategory;
            searchInSpinner.setSelection(0);
            sortingSpinner.setSelection(0);
            setCategoryText();
            mListener.onSearchReset(false);
        }
    }

    /**
     * The host gets onSearchCancel here and once more from onDismiss when dismiss runs.
     */
    private class OnCancelClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if(mListener != null) {
                mListener.onSearchCancel();
            }
            dismiss();
        }
    }

    /**
     * Implemented by the host activity to receive the built search, cancellations and resets.
     */
    public interface SearchDialogListener {
        void onSearchCancel();
        void onSearch(PostSearch search);
        void onSearchReset(boolean removeSearch);
    }
}
