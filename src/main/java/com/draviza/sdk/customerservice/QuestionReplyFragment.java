/*
 * Fetches the user's questions through getComplaints, then asks getReplications for each
 * question's thread, and shows them only when every thread has answered, flattened in question
 * order into one RecyclerView. ReplyAdapter tells a question from a reply by the question ids that
 * showItems passes to it, and labels and indents each entry to match. A load starts on every
 * resume and whenever the pager makes this page the current one. The empty view and the list swap
 * visibility depending on whether any entries came back.
 */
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 问题回覆列表：取用户提交过的问题（新的在前），每个问题下面列出它的回覆。
 * 每次重新显示时刷新，刚提交的问题会出现在最上面。
 */
public class QuestionReplyFragment extends Fragment {
    private RecyclerView recyclerView;
    private TextView emptyView;
    /**
     * Created in onCreateView; showItems refills it with the entries and the question ids.
     */
    private ReplyAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bbg_fragment_cs_question_reply, container, false);
        recyclerView = view.findViewById(R.id.cs_reply_list);
        emptyView = view.findViewById(R.id.cs_reply_empty);
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new ReplyAdapter();
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so returning to the screen shows new replies.
        loadQuestions();
    }

    /**
     * The ViewPager tells a page it became the current one through this call; the list is
     * refreshed then, e.g. after event 101 switched here from the submit page.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Loads only while resumed: a hint given earlier starts no request, since onResume will
        // load anyway.
        if (isVisibleToUser && isResumed()) {
            loadQuestions();
        }
    }

    private void loadQuestions() {
        // Taken once, so the question request and every thread request use the same context.
        final Context context = getActivity();
        AccountManager.getInstance().getComplaints(context, new ArrayResultCallback() {
            @Override
            public void onSuccess(JSONArray data) {
                List<QuestionReply> questions = parseReplies(data);
                // With no questions the list is shown empty at once, because loadReplies would
                // start no request and so never reach showItems.
                if (questions.isEmpty()) {
                    showItems(questions, questions);
                } else {
                    loadReplies(context, questions);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                showError(msg);
            }
        });
    }

    /**
     * Asks for every question's thread, and shows the list when all have answered, keeping the
     * questions' order. A thread that cannot be read shows its question alone.
     */
    private void loadReplies(Context context, final List<QuestionReply> questions) {
        // Holds one slot per question, in the questions' order; each callback fills only its own
        // slot, so the answers may arrive in any order.
        final List<List<QuestionReply>> threads = new ArrayList<>();
        for (final QuestionReply question : questions) {
            final List<QuestionReply> thread = new ArrayList<>();
            threads.add(thread);
            AccountManager.getInstance().getReplications(context, question.getId(), new ArrayResultCallback() {
                @Override
                public void onSuccess(JSONArray data) {
                    // The answer holds the question itself first, then the replies.
                    thread.addAll(parseReplies(data));
                    onThreadLoaded(question, thread);
                }

                @Override
                public void onError(int errorCode, String msg) {
                    // A failed request leaves the slot empty, and onThreadLoaded then fills it
                    // with the question alone; an empty answer is handled the same way.
                    onThreadLoaded(question, thread);
                }

                // A slot that is still empty means its answer is pending, since every answered
                // slot holds at least its question. Example: with three questions answering in the
                // order 3, 1, 2, the first two calls stop at an empty slot and the third call
                // shows all the entries.
                private void onThreadLoaded(QuestionReply question, List<QuestionReply> thread) {
                    if (thread.isEmpty()) {
                        thread.add(question);
                    }
                    List<QuestionReply> items = new ArrayList<>();
                    for (List<QuestionReply> loaded : threads) {
                        if (loaded.isEmpty()) {
                            return;
                        }
                        items.addAll(loaded);
                    }
                    // The question list goes along so the adapter can tell questions from replies.
                    showItems(items, questions);
                }
            });
        }
    }

    private void showItems(List<QuestionReply> items, List<QuestionReply> questions) {
        // The view is gone when the answers arrive after it was destroyed, and the result is then
        // dropped.
        if (getView() == null) {
            return;
        }
        // Rebuilt on each show, so ids from an earlier load mark nothing.
        adapter.questionIds.clear();
        for (QuestionReply question : questions) {
            adapter.questionIds.add(question.getId());
        }
        adapter.setItems(items);
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void showError(String msg) {
        Context context = getActivity();
        if (context != null) {
            // An empty message falls back to the generic request-failed text.
            String text = TextUtils.isEmpty(msg) ? context.getString(R.string.bbg_cs_request_failed) : msg;
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    private static List<QuestionReply> parseReplies(JSONArray data) {
        List<QuestionReply> list = new Gson().fromJson(data.toString(), new TypeToken<List<QuestionReply>>() {
        }.getType());
        // A null result from Gson becomes an empty list, so callers can always call isEmpty and
        // addAll.
        return list == null ? new ArrayList<QuestionReply>() : list;
    }

    private static class ReplyHolder extends RecyclerView.ViewHolder {
        final TextView labelView;
        final TextView contentView;
        final TextView timeView;

        ReplyHolder(View view) {
            super(view);
            labelView = view.findViewById(R.id.cs_reply_label);
            contentView = view.findViewById(R.id.cs_reply_content);
            timeView = view.findViewById(R.id.cs_reply_time);
        }
    }

    private static class ReplyAdapter extends HeaderFooterAdapter<QuestionReply> {
        /**
         * The ids of the questions; the other entries are their replies.
         */
        final Set<Long> questionIds = new HashSet<>();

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
            // A thread's copy of its question has the question's id, so it is also labelled and
            // indented as a question.
            boolean isQuestion = questionIds.contains(item.getId());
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
            // Example: at density 2, questions get 24 px of left padding and replies get 72 px.
            int left = (int) ((isQuestion ? 12 : 36) * density);
            itemView.setPadding(left, itemView.getPaddingTop(), itemView.getPaddingRight(), itemView.getPaddingBottom());
            // Padding and background are set on every bind because holders are recycled between
            // questions and replies.
            itemView.setBackgroundColor(isQuestion ? 0xFFFFFFFF : 0xFFF2F4F7);
        }
    }
}
