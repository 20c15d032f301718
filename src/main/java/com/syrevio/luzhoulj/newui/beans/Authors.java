/*
 * Serializable holder for one task summary, with author, task id, title, time, source, an other
 * id, an instance id and a source type, all kept as strings.
 */
package com.syrevio.luzhoulj.newui.beans;

import java.io.Serializable;

/**
 * Task summary shown by NewTaskAdapter.
 */
public class Authors implements Serializable{

	/**
	 * NewTaskAdapter shows the title, author, time and source; the ids and the source type are not
	 * shown by it.
	 */
	private String Author;
	private String TaskID;
	private String TaskTitle;
	private String TaskTime;
	private String TaskFrom;
	private String TaskOtherID;
	private String InstanceId;
	private String TaskFromType;

	
	public String getAuthor() {
		return Author;
	}

	public void setAuthor(String author) {
		Author = author;
	}

	public String getTaskID() {
		return TaskID;
	}

	public void setTaskID(String taskID) {
		TaskID = taskID;
	}

	public String getTaskTitle() {
		return TaskTitle;
	}

	public void setTaskTitle(String taskTitle) {
		TaskTitle = taskTitle;
	}

	public String getTaskTime() {
		return TaskTime;
	}

	public void setTaskTime(String taskTime) {
		TaskTime = taskTime;
	}

	public String getTaskFrom() {
		return TaskFrom;
	}

	public void setTaskFrom(String taskFrom) {
		TaskFrom = taskFrom;
	}

	public String getTaskOtherID() {
		return TaskOtherID;
	}

	public void setTaskOtherID(String taskOtherID) {
		TaskOtherID = taskOtherID;
	}

	public String getInstanceId() {
		return InstanceId;
	}

	public void setInstanceId(String instanceId) {
		InstanceId = instanceId;
	}

	public String getTaskFromType() {
		return TaskFromType;
	}

	public void setTaskFromType(String taskFromType) {
		TaskFromType = taskFromType;
	}

}
