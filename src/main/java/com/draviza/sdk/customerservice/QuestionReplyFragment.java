package com.draviza.sdk.customerservice;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draviza.sdk.R;
import com.draviza.sdk.api.model.QuestionReply;
import com.draviza.sdk.customerservice.callback.ArrayResultCallback;
import com.draviza.sdk.service2.AccountManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 问题回覆列表：取用户提交过的问题（新的在前），每个问题下面列出它的回覆。
 * 每次重新显示时刷新，刚提交的问题会出现在最上面。
 */
public class QuestionReplyFragment extends Fragment {
    private RecyclerView recyclerView;
    private TextView emptyView;
    private ReplyAdapter adapter;
    /**
     * Bumped by every refresh; answers that arrive for an older refresh are dropped.
     */
    private int loadGeneration = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bbg_fragment_cs_question_reply, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.cs_reply_list);
        emptyView = (TextView) view.findViewById(R.id.cs_reply_empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new ReplyAdapter();
        recyclerView.setAdapter(adapter);
        emptyView.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadQuestions();
    }

    /**
     * The ViewPager tells a page it became the current one through this call; the list is
     * refreshed then, e.g. after event 101 switched here from the submit page.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            loadQuestions();
        }
    }

    @Override
    public void onDestroyView() {
        // Drops answers still on the way.
        loadGeneration++;
        super.onDestroyView();
    }

    private boolean isCurrent(int generation) {
        return generation == loadGeneration && getView() != null;
    }

    private void loadQuestions() {
        final Context context = getActivity();
        if (context == null || getView() == null) {
            return;
        }
        final int generation = ++loadGeneration;
        AccountManager.getInstance().getComplaints(context, new ArrayResultCallback() {
            @Override
            public void onSuccess(JSONArray data) {
                if (!isCurrent(generation)) {
                    return;
                }
                List<QuestionReply> questions = parseReplies(data);
                if (questions.isEmpty()) {
                    showItems(new ArrayList<QuestionReply>(), new ArrayList<QuestionReply>());
                } else {
                    loadReplies(context, generation, questions);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                if (!isCurrent(generation)) {
                    return;
                }
                showError(msg);
                emptyView.setVisibility(adapter.getDataCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Asks for every question's thread at once, and shows the list when all have answered,
     * keeping the questions' order. A thread that cannot be read shows its question alone.
     */
    private void loadReplies(Context context, final int generation, final List<QuestionReply> questions) {
        final List<List<QuestionReply>> threads = new ArrayList<>();
        for (int i = 0; i < questions.size(); i++) {
            threads.add(null);
        }
        final int[] remaining = {questions.size()};
        for (int i = 0; i < questions.size(); i++) {
            final int index = i;
            final QuestionReply question = questions.get(i);
            AccountManager.getInstance().getReplications(context, question.getId(), new ArrayResultCallback() {
                @Override
                public void onSuccess(JSONArray data) {
                    // The answer holds the question itself first, then the replies.
                    List<QuestionReply> thread = parseReplies(data);
                    if (thread.isEmpty()) {
                        thread.add(question);
                    }
                    threads.set(index, thread);
                    onThreadLoaded();
                }

                @Override
                public void onError(int errorCode, String msg) {
                    List<QuestionReply> thread = new ArrayList<>();
                    thread.add(question);
                    threads.set(index, thread);
                    onThreadLoaded();
                }

                private void onThreadLoaded() {
                    remaining[0]--;
                    if (remaining[0] > 0 || !isCurrent(generation)) {
                        return;
                    }
                    List<QuestionReply> items = new ArrayList<>();
                    List<QuestionReply> heads = new ArrayList<>();
                    for (List<QuestionReply> thread : threads) {
                        heads.add(thread.get(0));
                        items.addAll(thread);
                    }
                    showItems(items, heads);
                }
            });
        }
    }

    private void showItems(List<QuestionReply> items, List<QuestionReply> heads) {
        adapter.heads = heads;
        adapter.setItems(items);
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void showError(String msg) {
        Context context = getActivity();
        if (context != null) {
            String text = TextUtils.isEmpty(msg) ? context.getString(R.string.bbg_cs_request_failed) : msg;
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    private static List<QuestionReply> parseReplies(JSONArray data) {
        List<QuestionReply> list = new ArrayList<>();
        if (data == null) {
            return list;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject obj = data.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            QuestionReply reply = new QuestionReply();
            reply.setId(obj.optLong("id"));
            reply.setQuestionId(obj.optLong("questionId"));
            reply.setContent(optString(obj, "content"));
            reply.setCreateTime(optString(obj, "createdTime"));
            reply.setFromUser(obj.optInt("fromUser", 1));
            reply.setUserId(optString(obj, "userId"));
            reply.setUserName(optString(obj, "userName"));
            reply.setManagerAccount(optString(obj, "managerAccount"));
            reply.setStars(obj.optInt("stars"));
            list.add(reply);
        }
        return list;
    }

    /**
     * null for a missing or JSON null value (optString would give "null").
     */
    private static String optString(JSONObject obj, String key) {
        return obj.isNull(key) ? null : obj.optString(key);
    }

    private static class ReplyHolder extends RecyclerView.ViewHolder {
        final TextView labelView;
        final TextView contentView;
        final TextView timeView;

        ReplyHolder(View view) {
            super(view);
            labelView = (TextView) view.findViewById(R.id.cs_reply_label);
            contentView = (TextView) view.findViewById(R.id.cs_reply_content);
            timeView = (TextView) view.findViewById(R.id.cs_reply_time);
        }
    }

    private static class ReplyAdapter extends HeaderFooterAdapter<QuestionReply> {
        /**
         * The first entry of each thread (the question); the other entries are its replies.
         */
        List<QuestionReply> heads = new ArrayList<>();

        @NonNull
        @Override
        public RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.bbg_fragment_cs_reply_item, parent, false);
            return new ReplyHolder(view);
        }

        @Override
        public void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ReplyHolder replyHolder = (ReplyHolder) holder;
            QuestionReply item = getItem(position);
            boolean isQuestion = heads.contains(item);
            int label;
            if (isQuestion) {
                label = R.string.bbg_cs_reply_label_question;
            } else if (item.getFromUser() == 0) {
                label = R.string.bbg_cs_reply_label_support;
            } else {
                label = R.string.bbg_cs_reply_label_user;
            }
            replyHolder.labelView.setText(label);
            replyHolder.contentView.setText(item.getContent());
            replyHolder.timeView.setText(item.getCreateTime());
            // Questions start at the left edge and replies are indented under them.
            View itemView = replyHolder.itemView;
            float density = itemView.getResources().getDisplayMetrics().density;
            int left = (int) ((isQuestion ? 12 : 36) * density);
            itemView.setPadding(left, itemView.getPaddingTop(), itemView.getPaddingRight(), itemView.getPaddingBottom());
            itemView.setBackgroundColor(isQuestion ? 0xFFFFFFFF : 0xFFF2F4F7);
        }
    }
}
