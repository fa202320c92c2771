/*
 * Shows mask categories in a pull-to-refresh list and opens MaskListActivity for the tapped
 * category. The list is built from BusinessFacade queries, keeping only categories that have at
 * least one mask. Pulling to refresh runs SetupModelsTask. On success the list is rebuilt with a
 * new adapter. Without an internet connection an alert dialog is shown, and any other error shows
 * a toast. The nested adapter loads each category's image with Glide, shows its description, and
 * tags the row view with its Category.
 */
package it.tgs.facesmash.layout.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import it.tgs.facesmash.R;
import it.tgs.facesmash.activity.MaskListActivity;
import it.tgs.facesmash.bean.Category;
import it.tgs.facesmash.facades.BusinessFacade;
import it.tgs.facesmash.layout.widget.recyclerview.OnRecyclerViewItemClick;
import it.tgs.facesmash.layout.widget.recyclerview.RecyclerViewAdapter;
import it.tgs.facesmash.service.SetupModelsTask;
import it.tgs.facesmash.utils.DialogUtils;
import it.tgs.library.service.exception.InternetConnectionNotAvailable;
import it.tgs.library.util.Log;
import it.tgs.library.util.ToastUtils;

import java.util.ArrayList;

public class CategoryListFragment extends Fragment implements OnRecyclerViewItemClick<Category>, SwipeRefreshLayout.OnRefreshListener {

    private SwipeRefreshLayout swipeLayout;
    private RecyclerView categoryListView;

    public CategoryListFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_category_list, container, false);

        swipeLayout = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        // Colors the refresh spinner cycles through while the task runs.
        swipeLayout.setColorSchemeResources(
                R.color.purple,
                R.color.purple_25,
                R.color.purple_05);

        categoryListView = (RecyclerView) root.findViewById(R.id.recycler_view);
        setupRecyclerView(categoryListView);
        return root;
    }

    @Override
    public void onRefresh() {
        refreshCategoriesAndModels();
    }

    @Override
    public void onItemClick(View view, Category category) {
        Log.d("CategoryListFragment.onItemClick", "category:" + category);
        // Only the category id travels to the next screen, inside the intent built by
        // MaskListActivity.
        startActivity(MaskListActivity.newIntentFromCategoryId(getActivity(), category.getId()));
    }

    /**
     * Used both on first creation and after a successful refresh; each call replaces the layout
     * manager and adapter instead of updating the existing adapter.
     */
    private void setupRecyclerView(RecyclerView recyclerView) {
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(recyclerView.getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        // Tells RecyclerView that adapter content changes do not alter its own size, letting it
        // skip relayout of itself.
        recyclerView.setHasFixedSize(true);
        ArrayList<Category> categoryList = new ArrayList<>();
        Category[] categories = BusinessFacade.getCategoriesByType(getActivity(), Category.Type.MASK);
        for (Category category : categories) {
            // One count query per category; with counts 5, 0 and 2, only the first and third
            // become rows.
            int count = BusinessFacade.getMaskCountByCategoryId(getActivity(), category.getId());
            if (count > 0) {
                categoryList.add(category);
            }
        }
        CategoryListAdapter adapter = new CategoryListAdapter(getActivity(), categoryList);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    private void refreshCategoriesAndModels() {
        // The task reports its outcome through onPostExecute: null means success, otherwise the
        // error it hit.
        new SetupModelsTask(getActivity()) {
            @Override
            protected void onPostExecute(Throwable throwable) {
                Log.d("CategoryListFragment.refreshCategoriesAndMasks", "onPostExecute.throwable:" + throwable);
                // The task's own post-processing runs before this fragment reacts to the result.
                super.onPostExecute(throwable);
                // Stops the spinner in every outcome; a refresh may also be triggered without the
                // spinner showing, hence the check.
                if (swipeLayout.isRefreshing()) {
                    swipeLayout.setRefreshing(false);
                }
                if (throwable == null) {
                    ToastUtils.show(getActivity(), R.string.setup_model_task_success);
                    // Rebuilds the list so categories and counts loaded by the task appear.
                    setupRecyclerView(categoryListView);
                } else if (throwable instanceof InternetConnectionNotAvailable) {
                    DialogUtils.showInternetAlert(getActivity());
                } else {
                    ToastUtils.show(getActivity(), R.string.service_fail);
                }
            }
        }.execute();
    }

    /**
     * Binds Category items to rows inflated from popular_cat_item, the layout id handed to the
     * base adapter as resId.
     */
    public static class CategoryListAdapter extends RecyclerViewAdapter<Category, CategoryListAdapter.ViewHolder> {

        public CategoryListAdapter(Context context, ArrayList<Category> categories) {
            super(context, categories, R.layout.popular_cat_item);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(resId, parent, false);

            // The adapter itself receives clicks and long clicks for every row; the tag set while
            // binding ties a row back to its Category.
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Category category = items.get(position);
            Log.d("CategoryListAdapter", "item:" + category);
            // Loads the image asynchronously, fades it in, and falls back to the "not found"
            // drawable if loading fails.
            Glide
                    .with(context)
                    .load(category.getImageUrl())
                    .crossFade()
                    .error(R.drawable.ic_categ_no_found)
                    .into(holder.iconView);
            holder.titleView.setText(category.getDescription());
            // Rewritten on every bind because recycled rows are reused for other positions.
            holder.itemView.setTag(category);
        }

        // Provide a reference to the views for each data item
        public static class ViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            ImageView iconView;

            public ViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.title_view);
                iconView = (ImageView) itemView.findViewById(R.id.icon_view);
            }

        }
    }
}
