/*
 * Shows the answer options of one examination question and marks the picked one right or wrong
 * against answer. One selection index, -1 until a row is tapped, decides every row's colours. A
 * tap stores the row position, redraws the whole list, then passes the picked option's id to the
 * listener set through setOnItemClickListener.
 */
package com.elmevex.royalq.transaction.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.ExaminationBean

import io.dcloud.baselib.util.OtherUtils

/**
 * answer is compared with each option's id, not its position, so the correct option can sit in any
 * row.
 */
class ExaminationOptionAdapter(val mContext: Context, val list: List<ExaminationBean.Answer>, val answer: Int) :
    RecyclerView.Adapter<ExaminationOptionAdapter.ViewHolder>() {

    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)

    private var onItemClickListener: OnItemClickListener? = null

    /**
     * Position of the tapped row, or -1 while nothing is picked.
     */
    private var selection: Int = -1

    inner class ViewHolder : RecyclerView.ViewHolder {
        constructor(view: View) : super(view)
    }

    interface OnItemClickListener {
        /**
         * Receives the id of the tapped option, not its row position.
         */
        fun onItemClick(userAnswer: Int)
    }


    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val itemLayoutView: View =
            mInflater.inflate(R.layout.item_examination_answer, parent, false)

        return ViewHolder(itemLayoutView)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entity = list[position]

        // Option label: A., B., C., ...
        holder.itemView.findViewById<TextView>(R.id.tv_option_no).text =
            "${(65 + position).toChar()}."
        holder.itemView.findViewById<TextView>(R.id.tv_option).text = entity.option

        // The picked row gets green text and the right icon when its id equals answer, otherwise
        // red text and the wrong icon.
        if (selection == position) {
            if (entity.id == answer){
                holder.itemView.findViewById<TextView>(R.id.tv_option_no).setTextColor(ContextCompat.getColor(mContext,R.color.color_19A45F))
                holder.itemView.findViewById<TextView>(R.id.tv_option).setTextColor(ContextCompat.getColor(mContext,R.color.color_19A45F))
                holder.itemView.findViewById<ImageView>(R.id.iv_option_check).setImageResource(R.drawable.ic_checked_right)
            }else{
                holder.itemView.findViewById<TextView>(R.id.tv_option).setTextColor(ContextCompat.getColor(mContext,R.color.color_F0636C))
                holder.itemView.findViewById<TextView>(R.id.tv_option_no).setTextColor(ContextCompat.getColor(mContext,R.color.color_F0636C))
                holder.itemView.findViewById<ImageView>(R.id.iv_option_check).setImageResource(R.drawable.ic_checked_wrong)
            }
        } else {
            // Once an option has been picked, highlight the correct one
            if (selection != -1 && entity.id == answer) {
                holder.itemView.findViewById<TextView>(R.id.tv_option_no).setTextColor(ContextCompat.getColor(mContext,R.color.color_19A45F))
                holder.itemView.findViewById<TextView>(R.id.tv_option).setTextColor(ContextCompat.getColor(mContext,R.color.color_19A45F))
                holder.itemView.findViewById<ImageView>(R.id.iv_option_check).setImageResource(R.drawable.bg_stroke_circle_19a45f_shape)
            }else{
                // Each branch sets both colours and the icon, so a recycled row never keeps the
                // look of the row it showed before.
                holder.itemView.findViewById<TextView>(R.id.tv_option_no).setTextColor(ContextCompat.getColor(mContext,R.color.text_2))
                holder.itemView.findViewById<TextView>(R.id.tv_option).setTextColor(ContextCompat.getColor(mContext,R.color.text_2))
                holder.itemView.findViewById<ImageView>(R.id.iv_option_check).setImageResource(R.drawable.bg_stroke_circle_acacac_shape)
            }

        }


        holder.itemView.setOnClickListener {
            // Taps that OtherUtils.isFastClick reports as too quick are dropped before the
            // selection changes.
            if (OtherUtils.isFastClick()){
                return@setOnClickListener
            }
            selection = position
            // A full refresh is needed because one tap changes the old pick, the new pick and the
            // correct row; a later tap on another row moves the selection again.
            notifyDataSetChanged()
            onItemClickListener?.onItemClick(list[position].id)
        }
    }
}
