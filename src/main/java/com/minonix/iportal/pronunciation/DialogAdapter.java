/*
 * Shows a list of DialogBean bubbles. Each bean's type string picks its layout and text: user
 * bubbles show the bean's words, and reply bubbles show a fixed sentence.
 */
package com.minonix.iportal.pronunciation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.minonix.iportal.R;

import java.util.Arrays;
import java.util.List;

/** The talk bubbles: what the user said on one side, the fixed replies on the other. */
public class DialogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final List<String> TYPES = Arrays.asList("user", "admin_tips", "admin_no_voice", "admin_voice_searching", "admin_faile");
    /**
     * Indexed in step with TYPES; slot 0 is empty because user text comes from the bean.
     */
    private static final String[] TEXTS = {"", "你好，请说出要找的联系人、文章或应用", "你好像没有说话", "正在搜索…", "抱歉，搜不到结果"};
    private final LayoutInflater inflater;
    private final List<DialogBean> beans;

    public DialogAdapter(Context context, List<DialogBean> beans) {
        inflater = LayoutInflater.from(context);
        this.beans = beans;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the type's position in TYPES; for example, "admin_no_voice" gives 2.
        return TYPES.indexOf(beans.get(position).getDialogType());
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 gets the user layout, and every other type shares the reply layout.
        int layout = viewType == 0 ? R.layout.item_voice_user : R.layout.item_voice_admin;
        return new RecyclerView.ViewHolder(inflater.inflate(layout, parent, false)) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Both layouts need a TextView as their root, because the item view is cast to one.
        int type = holder.getItemViewType();
        ((TextView) holder.itemView).setText(type == 0 ? beans.get(position).getDialoginfo() : TEXTS[type]);
    }

    @Override
    public int getItemCount() {
        return beans.size();
    }
}
