package com.zenlerel;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class SampleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<String> items;

    public SampleAdapter(List<String> pItems) {

        items = pItems;
    }

    @Override
    public int getItemCount() {
        // Fixed count while the list has items; positions past the list end wrap in
        // onBindViewHolder. An empty list shows nothing.
        return items.isEmpty() ? 0 : 5632;
    }

    /**
     * Modulo makes the list repeat. With 3 items, position 4 shows items[1].
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ItemViewHolder) holder).text.setText(items.get(position % items.size()));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item2, parent, false));
    }

    protected class ItemViewHolder extends RecyclerView.ViewHolder {
        protected TextView text;

        public ItemViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.item_tview);
        }
    }
}
