/*
 * Serializable bean for one reply to a customer-service question, with plain accessors and no
 * validation. Numeric fields start at zero and strings at null until set.
 */
package com.draviza.sdk.api.model;

import java.io.Serializable;

/**
 * 问题回复
 */
public class QuestionReply
    implements Serializable {
    /**
     * A fixed serialVersionUID keeps earlier serialized replies readable as long as field changes
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;
    private long id = 0L;
    private String content;

    /**
     * Stored as createdTime but exposed through getCreateTime and setCreateTime, so tools that
     * derive property names from accessors see createTime.
     */
    private String createdTime;
    private int fromUser = 0;
    private long questionId = 0L;
    private String userId;
    private String userName;
    private int stars = 0;
    private String managerAccount;

    public String getContent() {
        return this.content;
    }

    public String getCreateTime() {
        return this.createdTime;
    }

    public int getFromUser() {
        return this.fromUser;
    }

    public long getId() {
        return this.id;
    }

    public String getManagerAccount() {
        return this.managerAccount;
    }

    public long getQuestionId() {
        return this.questionId;
    }

    public int getStars() {
        return this.stars;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreateTime(String createdTime) {
        this.createdTime = createdTime;
    }

    public void setFromUser(int fromUser) {
        this.fromUser = fromUser;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setManagerAccount(String managerAccount) {
        this.managerAccount = managerAccount;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
