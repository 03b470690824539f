/*
 * Mutable result holder for group-membership operations: separate name lists per outcome (added,
 * removed, skipped, already in group, not in group, nonexistent, not permitted), a list of group
 * names, a list of per-user string maps, and a status and message pair. No field is given an
 * initial value, so every list starts null. Callers must set a list before adding to it, and
 * readers must expect null for any category never set. Each setter stores the caller's list
 * reference directly, so later changes to that list show through this object. buildMessage sets
 * status and message together.
 */
package com.telberia.confluence.plugins.restextender.group;

import java.util.ArrayList;
import java.util.HashMap;

public class ResponseGroup {

	/**
	 * Users, groups and the action lists below each stay null until their setter is called; an
	 * empty list and an unset category are therefore different states.
	 */
	private ArrayList<String> usersNotInGroup;
	private ArrayList<String> usersAlreadyInGroup;
	private ArrayList<String> usersNotExist;
	private ArrayList<String> usersAdded;
	private ArrayList<String> usersRemoved;
	private ArrayList<String> usersSkipped;
	private ArrayList<String> groupsAdded;
	private ArrayList<String> groupsRemoved;
	private ArrayList<String> groupsSkipped;
	private ArrayList<String> actionNotPermitted;
	
	
	
	private ArrayList<String> groups;
	
	/**
	 * One map per user, with string keys and string values; the keys are chosen by whoever fills
	 * the list, not by this class.
	 */
	private ArrayList<HashMap<String, String>> users;
	
	private String message;
	/**
	 * Holds only "error" or "success" when written through buildMessage, but setStatus accepts any
	 * string.
	 */
	private String status;


	public ArrayList<String> getUsersNotInGroup() {
		return usersNotInGroup;
	}




	public void setUsersNotInGroup(ArrayList<String> usersNotInGroup) {
		this.usersNotInGroup = usersNotInGroup;
	}




	public ArrayList<String> getUsersAlreadyInGroup() {
		return usersAlreadyInGroup;
	}




	public void setUsersAlreadyInGroup(ArrayList<String> usersAlreadyInGroup) {
		this.usersAlreadyInGroup = usersAlreadyInGroup;
	}




	public ArrayList<String> getUsersNotExist() {
		return usersNotExist;
	}




	public void setUsersNotExist(ArrayList<String> usersNotExist) {
		this.usersNotExist = usersNotExist;
	}




	public ArrayList<String> getUsersAdded() {
		return usersAdded;
	}




	public void setUsersAdded(ArrayList<String> usersAdded) {
		this.usersAdded = usersAdded;
	}




	public ArrayList<String> getUsersRemoved() {
		return usersRemoved;
	}




	public void setUsersRemoved(ArrayList<String> usersRemoved) {
		this.usersRemoved = usersRemoved;
	}




	public ArrayList<String> getUsersSkipped() {
		return usersSkipped;
	}




	public void setUsersSkipped(ArrayList<String> usersSkipped) {
		this.usersSkipped = usersSkipped;
	}




	public ArrayList<String> getGroupsAdded() {
		return groupsAdded;
	}




	public void setGroupsAdded(ArrayList<String> groupsAdded) {
		this.groupsAdded = groupsAdded;
	}




	public ArrayList<String> getGroupsRemoved() {
		return groupsRemoved;
	}




	public void setGroupsRemoved(ArrayList<String> groupsRemoved) {
		this.groupsRemoved = groupsRemoved;
	}




	public ArrayList<String> getGroupsSkipped() {
		return groupsSkipped;
	}




	public void setGroupsSkipped(ArrayList<String> groupsSkipped) {
		this.groupsSkipped = groupsSkipped;
	}




	public ArrayList<HashMap<String, String>> getUsers() {
		return users;
	}




	public void setUsers(ArrayList<HashMap<String, String>> users) {
		this.users = users;
	}




	public String getMessage() {
		return message;
	}




	public void setMessage(String message) {
		this.message = message;
	}




	public String getStatus() {
		return status;
	}




	public void setStatus(String status) {
		this.status = status;
	}




	public ArrayList<String> getGroups() {
		return groups;
	}




	public void setGroups(ArrayList<String> groups) {
		this.groups = groups;
	}


	/**
	 * Status becomes "error" only when messageType equals "error" exactly and case-sensitively.
	 * Any other value, such as "Error" or "warning", gives "success". A null messageType throws
	 * NullPointerException before either field changes.
	 */
	public void buildMessage(String messageType, String message) {
		
		if (messageType.equals("error")) {
			this.status = "error";
		} else {
			this.status = "success";
		}
		this.message = message;
	}




	public ArrayList<String> getActionNotPermitted() {
		return actionNotPermitted;
	}




	public void setActionNotPermitted(ArrayList<String> actionNotPermitted) {
		this.actionNotPermitted = actionNotPermitted;
	}

}
