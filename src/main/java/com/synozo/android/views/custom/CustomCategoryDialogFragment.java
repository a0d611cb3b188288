/*
 * Shows a two-level category picker in a dialog: parent categories in one list and, once a parent
 * with children is tapped, its subcategories in another. Arguments may carry a preselected
 * category and subcategory, which set the title and mark both lists when the dialog opens. Parent
 * categories come from RenvetoManager with this fragment as the server callback, and a successful
 * response rebuilds the lists. A final choice is reported through CategoryDialogListener and
 * closes the dialog; each dismissal also calls onCategoryDialogDismiss when a listener is set.
 */
package com.synozo.android.views.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.renveto.clientapi.bean.BaseResponse;
import com.renveto.clientapi.bean.ErrorCode;
import com.synozo.android.R;
import com.synozo.android.activities.RenvetoManager;
import com.synozo.android.adpaters.PostCategoryAdapter;
import com.synozo.android.adpaters.PostSubCategoryAdapter;
import com.synozo.android.beans.PostCategory;
import com.synozo.android.generic.HandleServerResponse;

import java.util.ArrayList;
import java.util.List;

public class CustomCategoryDialogFragment extends DialogFragment implements HandleServerResponse {
    /**
     * Id given to the synthetic "All" parent item; picking it reports that item with a null
     * subcategory.
     */
    public static final String ALL_CATEGORY_ID = "ALL_CATEGORY_ID";
    CategoryDialogListener mListener;
    private TextView title;
    private ImageView backButton;
    /**
     * Set when a preselected category arrives in the arguments; populateCategories then restores
     * the selection in both lists.
     */
    private boolean update;
    private PostCategory selectedSubPostCategory;
    private PostCategory selectedPostCategory;
    private ListView categoryListView;
    private ListView subCategoryListView;
    private PostCategoryAdapter postCategoryAdapter;
    private PostSubCategoryAdapter postSubCategoryAdapter;
    /**
     * Both flags are read when the lists are built and when subcategories are fetched, so they
     * take effect only if set before then.
     */
    private Boolean showAll = false;
    private Boolean showAllSubCategory = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("POST_CATEGORY")) {
                selectedPostCategory = (PostCategory) bundle.getSerializable("POST_CATEGORY");
                update = true;
            }
            if (bundle.containsKey("POST_SUB_CATEGORY")) {
                selectedSubPostCategory = (PostCategory) bundle.getSerializable("POST_SUB_CATEGORY");
            }
        }
        View view = inflater.inflate(R.layout.category_dialog_layout, container, false);
        title = view.findViewById(R.id.tvTitle);
        backButton = view.findViewById(R.id.btnBack);
        categoryListView = view.findViewById(R.id.lvCategory);
        subCategoryListView = view.findViewById(R.id.lvSubCategory);
        // Title choice: the "All" id, or a category with no subcategory or with one sharing its
        // id, keeps the default text; a distinct subcategory gives the formatted parent-and-sub
        // text; a null id shows the category's own title.
        String text = getString(R.string.Category);
        if (selectedPostCategory != null) {
            String categoryId = selectedPostCategory.getCategoryId();
            if (categoryId != null) {
                if (categoryId.equals(ALL_CATEGORY_ID)) {
                    text = getString(R.string.Category);
                } else if (selectedSubPostCategory != null && !categoryId.equals(selectedSubPostCategory.getCategoryId())) {
                    text = String.format(getString(R.string.post_category_button_text), selectedPostCategory.getTitle(), selectedSubPostCategory.getTitle());
                }
            } else {
                text = selectedPostCategory.getTitle();
            }
        }
        title.setText(text);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomCategoryDialogFragment.this.dismiss();
            }
        });

        categoryListView.setOnItemClickListener(new CustomCategoryDialogFragment.OnListItemClicked());
        subCategoryListView.setOnItemClickListener(new CustomCategoryDialogFragment.OnSubListItemClicked());
        populateCategories();
        return view;
    }

    private void populateCategories() {
        // This fragment is passed as the callback, so onSuccessResult can call back here to
        // rebuild both adapters.
        List<PostCategory> categoryItems = RenvetoManager.getParentCategoryList(getContext(), this);
        if (isShowAll()) {
            PostCategory postCategory = new PostCategory();
            postCategory.setCategoryId(ALL_CATEGORY_ID);
            postCategory.setTitle(getString(R.string.category_all));
            // The synthetic "All" entry goes to index 0, ahead of the real categories.
            categoryItems.add(0, postCategory);
        }
        postCategoryAdapter = new PostCategoryAdapter(getActivity(), categoryItems);
        categoryListView.setAdapter(postCategoryAdapter);
        if (update) {
            postCategoryAdapter.setSelected(selectedPostCategory);
            postCategoryAdapter.notifyDataSetChanged();
        }
        // The subcategory list starts empty unless a preselection exists; otherwise it fills when
        // a parent is tapped.
        postSubCategoryAdapter = new PostSubCategoryAdapter(getActivity(), new ArrayList<PostCategory>());
        subCategoryListView.setAdapter(postSubCategoryAdapter);
        if (update) {
            postSubCategoryAdapter.setCategoryItems(getSubCategories(selectedPostCategory));
            postSubCategoryAdapter.setSelected(selectedSubPostCategory);
            postSubCategoryAdapter.notifyDataSetChanged();
            if (selectedSubPostCategory != null) {
                // Scrolls each list so the preselected item is in view.
                subCategoryListView.setSelection(postSubCategoryAdapter.getPosition(selectedSubPostCategory.getCategoryId()));
            }
            if (selectedPostCategory != null) {
                categoryListView.setSelection(postCategoryAdapter.getPosition(selectedPostCategory.getCategoryId()));
            }

        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public Boolean isShowAll() {
        return showAll;
    }

    public void setShowAll(Boolean showAll) {
        this.showAll = showAll;
    }

    public Boolean isShowAllSubCategory() {
        return showAllSubCategory;
    }

    public void setShowAllSubCategory(Boolean showAllSubCategory) {
        this.showAllSubCategory = showAllSubCategory;
    }

    @Override
    public void onFailureResult(ErrorCode errorCode, Object tag) {

    }

    @Override
    public void onSuccessResult(BaseResponse baseResponse, Object tag) {
        // isAdded prevents a rebuild after the fragment has left its activity, when getString
        // would throw.
        if (isAdded()) {
            populateCategories();
        }
    }

    /**
     * With showAllSubCategory, an "All" item copying the parent's id, icon and type is put first,
     * so choosing it selects the parent itself.
     */
    private List<PostCategory> getSubCategories(PostCategory postCategory) {
        List<PostCategory> itemList = RenvetoManager.getSubCategoryList(postCategory.getCategoryId());
        if (showAllSubCategory) {
            PostCategory postCategory1 = new PostCategory();
            postCategory1.setCategoryId(postCategory.getCategoryId());
            postCategory1.setTitle(getString(R.string.category_all));
            postCategory1.setIcon(postCategory.getIcon());
            postCategory1.setType(postCategory.getType());
            itemList.add(0, postCategory1);
        }
        return itemList;
    }

    /**
     * The listener hears onSubCategoryClick before dismiss, and the dismissal then reaches
     * onDismiss, which sends onCategoryDialogDismiss.
     */
    private void categorySelected() {
        selectedPostCategory = postCategoryAdapter.getSelectedItem();
        if (mListener != null) {
            mListener.onSubCategoryClick(selectedPostCategory, selectedSubPostCategory);
        }
        CustomCategoryDialogFragment.this.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onCategoryDialogDismiss();
        }
    }

    public void setmListener(CategoryDialogListener mListener) {
        this.mListener = mListener;
    }

    /**
     * The activity becomes the listener only when the fragment's tag equals the activity's
     * canonical class name; otherwise only setmListener supplies one. An activity that does not
     * implement the interface gets a ClassCastException naming it.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            if (getTag().equals(activity.getClass().getCanonicalName())) {
                mListener = (CategoryDialogListener) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement CategoryDialogListener");
        }
    }

    public class OnListItemClicked implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            PostCategory postCategory = (PostCategory) parent.getItemAtPosition(position);
            postCategoryAdapter.setSelected(postCategory);
            postCategoryAdapter.notifyDataSetChanged();
            title.setText(postCategory.getTitle());

            // Choosing "All" clears the subcategory and finishes at once without showing
            // subcategories.
            if (postCategory.getId().equals(ALL_CATEGORY_ID)) {
                selectedSubPostCategory = null;
                if (mListener != null) {
                    mListener.onSubCategoryClick(postCategory, selectedSubPostCategory);
                }
                CustomCategoryDialogFragment.this.dismiss();
            } else {
                List<PostCategory> items = getSubCategories(postCategory);
                // A parent with no subcategories, or whose only item is the "All" copy sharing its
                // id, becomes the final choice with itself as subcategory; otherwise the sub list
                // is filled and scrolled to its top.
                if (items.size() == 0 || (items.size() == 1 && items.get(0).getId().equals(postCategory.getId()))) {
                    selectedSubPostCategory = postCategory;
                    categorySelected();
                } else {
                    postSubCategoryAdapter.setCategoryItems(getSubCategories(postCategory));
                    postSubCategoryAdapter.notifyDataSetChanged();
                    subCategoryListView.setSelection(0);
                }
            }
        }
    }

    public class OnSubListItemClicked implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Any tap in the sub list ends the dialog with that item as subcategory and the
            // adapter's selected parent as category.
            selectedSubPostCategory = (PostCategory) parent.getItemAtPosition(position);
            categorySelected();
        }
    }

    /**
     * Callbacks for the final choice and for each dismissal, including one from the back button.
     */
    public interface CategoryDialogListener {
        void onCategoryDialogDismiss();

        void onSubCategoryClick(PostCategory postCategory, PostCategory subPostCategory);
    }
}
