/*
 * Holds one project between two parties: its name, description and deadline text, the ids and
 * optional summary profiles of both parties, the creator id, accepted and stage values, a creation
 * time and a my_party string. String getters turn null into an empty string. The two party
 * profiles are returned as stored and may be null. toString prints every field in declaration
 * order and writes "null" for a missing profile.
 */
package com.melderio.yingxia.bean;

public class ProjectInfo extends Bean implements SearchResultBean {
    private long id; //项目ID
    private String name; // 项目名称
    private String desc; // 项目描述
    /**
     * Kept as raw text and never parsed here; read it through getDeadlline.
     */
    private String deadline; //项目截至日期
    private long creator_uid; // 创建项目用户的ID
    private int accepted;
    private long partya_uid; //甲方id
    private long partyb_uid; //乙方id
    /**
     * The party profiles are set separately from partya_uid and partyb_uid, and this class does
     * not check that they agree.
     */
    private UserInfoSimple partya_user;
    private UserInfoSimple partyb_user;
    private int stage; //记录项目当前所处的阶段
    private long t_create; //项目创建时间
    
    private String my_party;
    
    
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    public String getName() {
        return (this.name==null)?"":this.name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getDesc() {
        return (this.desc==null)?"":this.desc;
    }
    public void setDesc(String desc) {
        this.desc = desc;
    }
    /**
     * Returns "" for an unset deadline, so toString never prints it as null.
     */
    public String getDeadlline() {
        return (this.deadline==null)?"":this.deadline;
    }
    public void setDeadline(String deadline) {
        this.deadline = deadline;
    }
    public long getCreator_uid() {
        return creator_uid;
    }
    public void setCreator_uid(long creator_uid) {
        this.creator_uid = creator_uid;
    }
    public int getAccepted() {
        return accepted;
    }
    public void setAccepted(int accepted) {
        this.accepted = accepted;
    }
    public long getPartya_uid() {
        return partya_uid;
    }
    public void setPartya_uid(long partya_uid) {
        this.partya_uid = partya_uid;
    }
    public long getPartyb_uid() {
        return partyb_uid;
    }
    public void setPartyb_uid(long partyb_uid) {
        this.partyb_uid = partyb_uid;
    }
    public UserInfoSimple getPartya_user() {
        return partya_user;
    }
    public void setPartya_user(UserInfoSimple partya_user) {
        this.partya_user = partya_user;
    }
    public UserInfoSimple getPartyb_user() {
        return partyb_user;
    }
    public void setPartyb_user(UserInfoSimple partyb_user) {
        this.partyb_user = partyb_user;
    }
    public int getStage() {
        return stage;
    }
    public void setStage(int stage) {
        this.stage = stage;
    }
    
    public long getT_create() {
        return t_create;
    }
    public void setT_create(long t_create) {
        this.t_create = t_create;
    }
    
    public String getMy_party() {
        return (this.my_party==null)?"":this.my_party;
    }
    public void setMy_party(String my_party) {
        this.my_party = my_party;
    }
    
    @Override
    public String toString() {
        // Each entry ends with a comma except my_party, the last one; with my_party unset, the
        // output ends in "my_party=]".
        StringBuilder local_project_string_builder = new StringBuilder();
        local_project_string_builder.append("ProjectInfo:[");
        local_project_string_builder.append("id").append("=").append(this.getId()).append(",");
        local_project_string_builder.append("name").append("=").append(this.getName()).append(",");
        local_project_string_builder.append("desc").append("=").append(this.getDesc()).append(",");
        local_project_string_builder.append("deadline").append("=").append(this.getDeadlline()).append(",");
        local_project_string_builder.append("creator_uid").append("=").append(this.getCreator_uid()).append(",");
        local_project_string_builder.append("accepted").append("=").append(this.getAccepted()).append(",");
        local_project_string_builder.append("partya_uid").append("=").append(this.getPartya_uid()).append(",");
        local_project_string_builder.append("partyb_uid").append("=").append(this.getPartyb_uid()).append(",");
        // The party profiles are the only fields here that can be null, so each is checked before
        // toString is called on it.
        local_project_string_builder.append("partya_user").append("=").append((this.getPartya_user()==null)?"null":this.getPartya_user().toString()).append(",");
        local_project_string_builder.append("partyb_user").append("=").append((this.getPartyb_user()==null)?"null":this.getPartyb_user().toString()).append(",");
        local_project_string_builder.append("stage").append("=").append(this.getStage()).append(",");
        local_project_string_builder.append("t_create").append("=").append(this.getT_create()).append(",");
        local_project_string_builder.append("my_party").append("=").append(this.getMy_party());
        local_project_string_builder.append("]");
        return local_project_string_builder.toString();
    }
    
    

}
