/*
 * Collects a question's text, sends it with the role and server values from the fragment arguments
 * to AccountManager.submitComplaint, and reports the outcome with a toast. The arguments are read
 * in onCreate, the views are bound in onCreateView, and a click on the submit button starts
 * submitQuestion. Its callback re-enables the button, and on success it also clears the text and
 * publishes event 101.
 */
package com.draviza.sdk.customerservice;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.draviza.sdk.R;
import com.draviza.sdk.customerservice.callback.SimpleCallback;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.service2.AccountManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 提交问题：输入内容后提交给后台，成功后清空输入并发布事件 101（切换到问题回覆列表）。
 */
public class SubmitQuestionFragment extends Fragment implements View.OnClickListener {
    private EditText contentEdit;
    private Button submitButton;
    /**
     * Each role and server value defaults to an empty string, so a fragment created without
     * arguments, or with a key missing, still sends all four keys with empty values.
     */
    private String roleId = "";
    private String roleName = "";
    private String serverId = "";
    private String serverName = "";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            roleId = args.getString("roleId", "");
            roleName = args.getString("roleName", "");
            serverId = args.getString("serverId", "");
            serverName = args.getString("serverName", "");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bbg_fragment_cs_submit_question, container, false);
        contentEdit = view.findViewById(R.id.cs_question_content);
        submitButton = view.findViewById(R.id.cs_question_submit);
        submitButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The id check means only the submit button starts a submission.
        if (v.getId() == R.id.cs_question_submit) {
            submitQuestion();
        }
    }

    private void submitQuestion() {
        // A fragment that is detached from its activity has no context, so nothing is sent.
        final Context context = getActivity();
        if (context == null) {
            return;
        }
        // Leading and trailing whitespace is trimmed, so input made only of spaces counts as empty
        // and is not sent.
        String content = contentEdit.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            //内容为空不提交
            Toast.makeText(context, R.string.bbg_cs_question_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("content", content);
        params.put("roleId", roleId);
        params.put("roleName", roleName);
        params.put("serverId", serverId);
        params.put("serverName", serverName);

        // Disabled until the answer comes, so one question is not sent twice.
        submitButton.setEnabled(false);
        // The callback may arrive after the fragment has left its activity, so its toasts use the
        // application context.
        final Context appContext = context.getApplicationContext();
        AccountManager.getInstance().submitComplaint(context, params, new SimpleCallback() {
            @Override
            public void onComplete() {
                // getView is null once the view is destroyed, so the views are left alone then,
                // but the toast and the event still happen.
                if (getView() != null) {
                    submitButton.setEnabled(true);
                    contentEdit.setText("");
                }
                Toast.makeText(appContext, R.string.bbg_cs_question_submitted, Toast.LENGTH_SHORT).show();
                //切换到问题回覆列表
                EventPublisher.instance().publish(101);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (getView() != null) {
                    submitButton.setEnabled(true);
                }
                // A null or empty backend message is replaced by the generic failure text.
                String text = TextUtils.isEmpty(message)
                        ? appContext.getString(R.string.bbg_cs_request_failed) : message;
                Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
