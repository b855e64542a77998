/*
 * Holds one chat message as plain fields with getters and setters, plus the sender's summary
 * profile in from_user. Each String getter returns an empty string in place of null, so neither
 * callers nor toString get null text. from_user may stay null, and toString prints it as "null".
 */
package com.melderio.yingxia.bean;

/*
 * Message Bean Class
 */
public class ChatMessage extends Bean {
    private long id;
    private String channel_id;  
    private long from_uid;
    private long to_uid;
    private String message_type;
    private int content_type;
    private String content;
    private long t;  //time
    private int status;
    private String filename;
    private long t_file;
    private long size;
    /**
     * Can be null; toString checks for that before printing it.
     */
    private UserInfoSimple from_user;
    
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }
    
    public String getChannel_id() {
        // An unset channel reads as "", so callers can compare or test it without a null check.
        return (channel_id==null)?"":channel_id;
    }
    
    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
    }
    
    public long getFrom_uid() {
        return from_uid;
    }
    public void setFrom_uid(long from_uid) {
        this.from_uid = from_uid;
    }
    public long getTo_uid() {
        return to_uid;
    }
    public void setTo_uid(long to_uid) {
        this.to_uid = to_uid;
    }
    
    public String getMessage_type() {
        return (message_type==null)?"":message_type;
    }
    public void setMessage_type(String message_type) {
        this.message_type = message_type;
    }
    public int getContent_type() {
        return content_type;
    }
    public void setContent_type(int content_type) {
        this.content_type = content_type;
    }
    public String getContent() {
        return (content==null)?"":content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public long getT() {
        return t;
    }
    public void setT(long t) {
        this.t = t;
    }
    public int getStatus() {
        return status;
    }
    public void setStatus(int status) {
        this.status = status;
    }
    public String getFilename() {
        return (filename==null)?"":filename;
    }
    public void setFilename(String filename) {
        this.filename = filename;
    }
    public long getT_file() {
        return t_file;
    }
    public void setT_file(long t_file) {
        this.t_file = t_file;
    }
    public long getSize() {
        return size;
    }
    public void setSize(long size) {
        this.size = size;
    }
    
    public UserInfoSimple getFrom_user() {
		return from_user;
	}
	public void setFrom_user(UserInfoSimple from_user) {
		this.from_user = from_user;
	}
	@Override
    public String toString() {
        // Builds a one-line dump in declaration order, going through the getters. An unset channel
        // therefore prints as "channel_id=," rather than "channel_id=null,".
        StringBuilder message_string_builder = new StringBuilder();
        message_string_builder.append("ChatMessage:[");
        message_string_builder.append("id").append("=").append(getId()).append(",");
        message_string_builder.append("channel_id").append("=").append(getChannel_id()).append(",");
        message_string_builder.append("from_uid").append("=").append(getFrom_uid()).append(",");
        message_string_builder.append("to_uid").append("=").append(getTo_uid()).append(",");
        message_string_builder.append("message_type").append("=").append(getMessage_type()).append(",");
        message_string_builder.append("content_type").append("=").append(getContent_type()).append(",");
        message_string_builder.append("content").append("=").append(getContent()).append(",");
        message_string_builder.append("t").append("=").append(getT()).append(",");
        message_string_builder.append("status").append("=").append(getStatus()).append(",");
        message_string_builder.append("filename").append("=").append(getFilename()).append(",");
        message_string_builder.append("t_file").append("=").append(getT_file()).append(",");
        message_string_builder.append("size").append("=").append(getSize()).append(",");
        // from_user is the only field that can be null here, so it is checked first. As the last
        // entry, it gets no trailing comma before the closing bracket.
        message_string_builder.append("from_user").append("=").append((getFrom_user()!=null)?getFrom_user().toString():"null");
        message_string_builder.append("]");
        return message_string_builder.toString();
    }

}
