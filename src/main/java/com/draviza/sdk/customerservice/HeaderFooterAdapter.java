/*
 * Presents one RecyclerView list made of header views, then data items of type M, then footer
 * views, with adapter positions counted in that order. getItemViewType and onBindViewHolder split
 * a position into these three ranges using the current sizes of headerViews and items. Headers and
 * footers sit in FrameLayout holders that onCreateViewHolder builds and fillContainer refills.
 * Item positions are shifted by the header count and handed to the subclass's createItemViewHolder
 * and bindItemViewHolder. The add, insert and remove methods change the lists and report matching
 * positions to RecyclerView; direct changes to the lists are not reported.
 */
package com.draviza.sdk.customerservice;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView Adapter
 * 每个adapter都有一个headerView容器集合和footerView容器集合。Header和Footer都放在继承RecyclerView.ViewHolder的容器里，
 * 在onCreateViewHolder创建容器，然后在onBindViewHolder中把Header和Footer的view绑定到容器。
 */

public abstract class HeaderFooterAdapter<M> extends RecyclerView.Adapter {
    /**
     * View type codes from getItemViewType; onCreateViewHolder builds a container for TYPE_HEADER
     * and TYPE_FOOTER and passes any other type to createItemViewHolder.
     */
    public static final int TYPE_HEADER = 1;
    public static final int TYPE_FOOTER = 2;
    public static final int TYPE_ITEM = 3;
    private final String tag = getClass().getSimpleName();
    /**
     * setItems swaps this reference for the caller's list, so both share one list; getItems and
     * getItemList return this same list.
     */
    protected List<M> items = new ArrayList<>();
    //Header容器
    protected List<View> headerViews = new ArrayList<>();
    //Footer容器
    protected List<View> footerViews = new ArrayList<>();

    public HeaderFooterAdapter() {
    }

    /**
     * The position is already relative to items, with the header count subtracted, so it indexes
     * items directly.
     */
    public abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    @NonNull
    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    /**
     * The constructor casts itemView to FrameLayout, which holds because onCreateViewHolder only
     * passes FrameLayout containers.
     */
    public class ContainerViewHolder extends RecyclerView.ViewHolder {
        FrameLayout container;

        public ContainerViewHolder(View view) {
            super(view);
            container = (FrameLayout) view;
        }
    }

    /**
     * A View may have only one parent, or addView throws IllegalStateException, so the view is
     * first detached by clearing its current parent. That parent may be another recycled
     * container. Both branches leave the container holding just this view; the first also removes
     * a header or footer it showed before.
     */
    private void fillContainer(ContainerViewHolder holder, View view) {
        if(holder.container.getChildCount()>0){
            holder.container.removeAllViews();
            if(view.getParent()!=null){
                ((ViewGroup)view.getParent()).removeAllViews();
            }
            holder.container.addView(view);
        }else{
            if(view.getParent()!=null){
                ((ViewGroup)view.getParent()).removeAllViews();
            }
            holder.container.addView(view);
        }
    }

    /**
     * 添加Header
     *
     * @param view 每个Header对象
     */
    public void addHeader(View view) {
        // Duplicates are ignored; a new header goes after the existing ones, so its position is
        // the new last header index, e.g. 0 for the first.
        if (!headerViews.contains(view)) {
            headerViews.add(view);
            notifyItemInserted(headerViews.size() - 1);
        }
    }

    public List<M> getItems() {
        return items;
    }

    /**
     * 移除footer
     *
     * @param view 每个footer对象
     */
    public void removeFooter(View view) {
        if (footerViews.contains(view)) {
            // Position = headers + items + index among footers; e.g. 2 headers, 5 items, second
            // footer gives 2 + 5 + 1 = 8.
            int index = headerViews.size() + items.size() + footerViews.indexOf(view);
            notifyItemRemoved(index);
            footerViews.remove(view);
            if(view.getParent() != null) {
                ((ViewGroup)view.getParent()).removeView(view);
            }
        }
    }

    public void removeHeader(View view){
        if(headerViews.contains(view)){
            // Headers start at position 0, so the list index is the adapter position.
            int index = headerViews.indexOf(view);
            notifyItemRemoved(index);
            headerViews.remove(view);
            if(view.getParent() != null) {
                ((ViewGroup)view.getParent()).removeView(view);
            }
        }
    }
    public void showFooter(View view){
        if(footerViews.contains(view)){
            view.setVisibility(View.VISIBLE);
        }else{
            addFooter(view);
        }
    }

    @Override
    public int getItemCount() {
        return headerViews.size() + items.size() + footerViews.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example with 2 headers, 3 items and 1 footer: positions 0–1 are headers, 2–4 are items,
        // 5 is the footer (5 >= 2 + 3).
        if (position < headerViews.size()) {
            return TYPE_HEADER;
        }
        if (position >= headerViews.size() + items.size()) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    /**
     * 1、当调用notifyDataSetChanged()和notifyItemInsert()等方法时
     * 2、快速滑动时，view重新进入当前屏幕范围内
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (position < headerViews.size()) {
            View headerView = headerViews.get(position);
            fillContainer((ContainerViewHolder) holder, headerView);
        } else if (position >= headerViews.size() + items.size()) {
            // For the example above, position 5 gives footer index 5 - 3 - 2 = 0.
            View footerView = footerViews.get(position - items.size() - headerViews.size());
            fillContainer((ContainerViewHolder) holder, footerView);
        }
        else {

            bindItemViewHolder(holder, position - headerViews.size());
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == TYPE_HEADER || viewType == TYPE_FOOTER) {
            // Containers are full width and wrap content, so each row's height follows the view
            // placed in it.
            FrameLayout container = new FrameLayout(parent.getContext());
            container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new ContainerViewHolder(container);
        } else {
            return createItemViewHolder(parent, viewType);
        }
    }

    public void hideFooter(View view) {
        if (footerViews.contains(view)) {
            // INVISIBLE keeps the footer's row and space; positions do not change.
            view.setVisibility(View.INVISIBLE);
        }
    }

    public int getDataCount() {
        return items.size();
    }

    public void removeItem(int position) {
        // Only positions in [headers, headers + items - 1] are accepted; with 2 headers and 3
        // items, position 4 removes items[2].
        if(position > headerViews.size() - 1 && position <= headerViews.size() + items.size() - 1
        ) {
            items.remove(position - headerViews.size());
            notifyItemRemoved(position);
        }
    }

    public int getHeaderCount() {
        return headerViews.size();
    }

    public int getFooterCount() {
       return footerViews.size();
    }

    public List<M> getItemList(){
        return items;
    }

    public void insertHeader(View view, int index) {
        // index may equal the header count, which appends after the existing headers.
        if(index >= 0 && index <= headerViews.size()) {
            if (!headerViews.contains(view)) {
                headerViews.add(index,view);
                notifyItemInserted(index);
            }
        }
    }

    public void addFooter(View view) {
        if (!footerViews.contains(view)) {
            footerViews.add(view);
            // The new footer is last, so its position is the new total minus one: 2 headers, 3
            // items, 1 footer gives 5.
            notifyItemInserted(headerViews.size() + items.size() + footerViews.size() - 1);
        }else {
            // A footer that is already present is only made visible again, which undoes
            // hideFooter.
            view.setVisibility(View.VISIBLE);
        }
    }

    public M getItem(int pos) {
        return items.get(pos);
    }

    public void setItems(List<M> items) {
        // A null argument keeps the current list but still triggers a full refresh.
        if (items != null) {
            this.items = items;
        }
        notifyDataSetChanged();
    }

    public void addItem(int index, M item) {
        // The index is relative to items, not adapter positions; List.add throws
        // IndexOutOfBoundsException outside 0..size.
        items.add(index, item);
        notifyDataSetChanged();
    }

    public void clearItems() {
        items.clear();
    }
}
