/*
 * Lists every MaskSource value as a row, and tapping one starts mask creation. For MY_MASK, its
 * own intent is opened only when category 0 already holds masks; otherwise CreateMaskController
 * starts directly with no source intent. For every other source, the source's intent is handed to
 * the controller. The controller is always started for result. A canceled result carrying
 * ACTION_REGISTRATION leads to a registration dialog.
 */
package it.tgs.facesmash.layout.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.tgs.facesmash.R;
import it.tgs.facesmash.activity.CreateMaskController;
import it.tgs.facesmash.activity.GoogleSearchActivity;
import it.tgs.facesmash.activity.LoginActivity;
import it.tgs.facesmash.bean.MaskSource;
import it.tgs.facesmash.facades.BusinessFacade;
import it.tgs.facesmash.layout.widget.recyclerview.OnRecyclerViewItemClick;
import it.tgs.facesmash.layout.widget.recyclerview.RecyclerViewAdapter;
import it.tgs.facesmash.utils.DialogUtils;

public class CreateMaskFragment extends Fragment implements OnRecyclerViewItemClick<MaskSource> {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.create_mask_fragment, container, false);

        RecyclerView categoryListView = (RecyclerView) root.findViewById(R.id.recycler_view);
        setupRecyclerView(categoryListView);
        return root;
    }

    @Override
    public void onItemClick(View view, MaskSource maskSource) {
        // Built for every source; the MY_MASK branch with no saved masks goes on without it.
        Intent intent = maskSource.getIntent(getActivity());
        if (maskSource == MaskSource.MY_MASK) {
            // Counts masks in category id 0, the same id both controller intents below carry.
            int myMaskCount = BusinessFacade.getMaskCountByCategoryId(getActivity(), 0L);
            if (myMaskCount == 0) {
                // With nothing saved yet, the listing step is skipped and the creator opens empty.
                startCreateMaskController(null);
            } else {
                // Started without a request code, so onActivityResult below gets nothing back from
                // it.
                startActivity(intent);
            }
        } else {
            // Other sources pass their intent so the controller can run it as the first step.
            startCreateMaskController(intent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel carrying ACTION_REGISTRATION offers registration, and login then returns to
        // this activity's class.
        if (CreateMaskController.CREATE_MASK_REQUEST_CODE == requestCode && resultCode == Activity.RESULT_CANCELED && data != null && GoogleSearchActivity.ACTION_REGISTRATION.equals(data.getAction())) {
            DialogUtils.showRegistrationDialog(getActivity(), LoginActivity.newIntent(getActivity(), new Intent(getActivity(), getActivity().getClass())));
        }
    }

    /**
     * A null intent selects newIntentFromCreate. Both paths use category 0, the custom-mask label
     * and the same request code, so their results are handled alike.
     */
    private void startCreateMaskController(Intent intent) {
        if (intent != null) {
            startActivityForResult(CreateMaskController.newIntentFromCreateWithIntent(getActivity(), 0L, getString(R.string.category_custom_mask), intent),
                    CreateMaskController.CREATE_MASK_REQUEST_CODE);
        } else {
            startActivityForResult(CreateMaskController.newIntentFromCreate(getActivity(), 0L, getString(R.string.category_custom_mask)),
                    CreateMaskController.CREATE_MASK_REQUEST_CODE);
        }
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setHasFixedSize(true);
        // One row per enum constant, in declaration order.
        MyMaskSourceAdapter adapter = new MyMaskSourceAdapter(getActivity(), MaskSource.values());
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
    }

    public static class MyMaskSourceAdapter extends RecyclerViewAdapter<MaskSource, MyMaskSourceAdapter.ViewHolder> {

        public MyMaskSourceAdapter(Context context, MaskSource[] maskSources) {
            super(context, maskSources, R.layout.mask_source_item);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(resId, parent, false);

            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
            ViewHolder vh = new ViewHolder(v);
            return vh;
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            MaskSource maskSource = items.get(position);
            // Icon and title come from the enum constant's own resource ids.
            holder.iconView.setImageResource(maskSource.getDrawableId());
            holder.titleView.setText(maskSource.getTitleResId());

            // A new tiled drawable is decoded per bind; REPEAT on both axes tiles the filigree
            // across the view instead of stretching it.
            BitmapDrawable tile = new BitmapDrawable(BitmapFactory.decodeResource(holder.filigreeView.getResources(), R.drawable.ic_filigree));
            tile.setTileModeX(Shader.TileMode.REPEAT);
            tile.setTileModeY(Shader.TileMode.REPEAT);
            holder.filigreeView.setBackground(tile);
            // Tagged so click handling can recover the MaskSource from the row view.
            holder.itemView.setTag(maskSource);
        }

        // Provide a reference to the views for each data item
        public static class ViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            ImageView iconView;
            View filigreeView;

            public ViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.title_view);
                iconView = (ImageView) itemView.findViewById(R.id.icon_view);
                filigreeView = itemView.findViewById(R.id.filigree_view);
            }

        }
    }
}
