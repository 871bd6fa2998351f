/*
 * Shows a numbered list of exam questions, each with its own nested option list driven by
 * ExaminationOptionAdapter in a non-scrolling layout manager. Picking an option stores it on that
 * question's bean. The adapter then rechecks the whole list and reports through OnRightCallback
 * whether every question is answered correctly.
 */
package com.elmevex.royalq.transaction.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmevex.royalq.R
import com.elmevex.royalq.module.ExaminationBean

import io.dcloud.component.common.widget.NoScrollLinearManager

class ExaminationAdapter(
    val mContext: Context,
    val list:List<ExaminationBean>): RecyclerView.Adapter<ExaminationAdapter.ViewHolder>() {
    private val mInflater: LayoutInflater = LayoutInflater.from(mContext)
    /**
     * Has to be set before rows are bound, because rows bound while it is null get no option click
     * listener.
     */
    private var callback: OnRightCallback? = null

    fun setOnRightCallback(callback: OnRightCallback){
        this.callback = callback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = mInflater.inflate(R.layout.item_examination, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val bean = list[position]
        // Prefixes the 1-based number, so position 0 shows "1、" before the question text.
        holder.itemView.findViewById<TextView>(R.id.tv_question).text = (position + 1).toString()+"、"+ bean.question
        holder.itemView.findViewById<RecyclerView>(R.id.recycler_answer).layoutManager = NoScrollLinearManager(mContext)
        // Each bind creates a fresh option adapter from the bean's options and its correct answer.
        val adapter = ExaminationOptionAdapter(mContext,bean.answerOption,bean.answer)
        holder.itemView.findViewById<RecyclerView>(R.id.recycler_answer).adapter = adapter
        if (callback != null){
            adapter.setOnItemClickListener(object : ExaminationOptionAdapter.OnItemClickListener{
                override fun onItemClick(userAnswer: Int) {
                    list[position].userAnswer = userAnswer
                    // The loop stops at the first question that is unanswered or wrong, so
                    // allRight is true only when every userAnswer equals its answer. With an empty
                    // list the flag stays true.
                    var flag = true
                    for (u in list){
                        val user = u.userAnswer
                        val right = u.answer
                        if (user != null && user == right){
                            flag = true
                        }else{
                            flag = false
                            break
                        }
                    }
                    callback?.callback(flag)
                }
            })
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    }

    interface OnRightCallback{
        fun callback(allRight:Boolean)
    }

}
