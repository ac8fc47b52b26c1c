/*
 * Keeps the rows in a private list and leaves the row views to subclass hooks. onCreateViewHolder
 * wraps whatever createView returns, and onBindViewHolder hands the item at that position to
 * bindView. Item ids and view types come from bindItemId and bindItemViewType, which are given
 * only a position, not the item. addAll reports only the appended range, while removeAll reports a
 * full data change.
 */
package com.ua.lordevo.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A RecyclerView adapter over a list of items; subclasses make and fill the row views.
 */
abstract class RecyclerViewListAdapter<T>(protected val context: Context) :
    RecyclerView.Adapter<RecyclerViewListAdapter.RecyclerviewViewHolder>() {

    private val items = ArrayList<T>()

    abstract fun createView(context: Context, viewGroup: ViewGroup, viewType: Int): View

    abstract fun bindView(item: T?, viewHolder: RecyclerviewViewHolder)

    abstract fun bindItemId(position: Int): Int

    abstract fun bindItemViewType(position: Int): Int

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerviewViewHolder {
        return RecyclerviewViewHolder(createView(context, parent, viewType))
    }

    override fun onBindViewHolder(holder: RecyclerviewViewHolder, position: Int) {
        bindView(items[position], holder)
    }

    override fun getItemCount(): Int = items.size

    /**
     * Widens the subclass's Int id to Long; RecyclerView uses item ids only when stable ids are
     * enabled.
     */
    override fun getItemId(position: Int): Long = bindItemId(position).toLong()

    override fun getItemViewType(position: Int): Int = bindItemViewType(position)

    /**
     * Appends the rows in the order given.
     */
    fun addAll(list: List<T>) {
        // The start is read before appending. With 3 rows and 2 added, positions 3 and 4 are
        // reported as inserted.
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun removeAll() {
        items.clear()
        notifyDataSetChanged()
    }

    class RecyclerviewViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun getView(id: Int): View? = itemView.findViewById(id)
    }
}
