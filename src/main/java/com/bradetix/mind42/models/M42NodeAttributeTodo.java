package com.bradetix.mind42.models;

public class M42NodeAttributeTodo {
	
	public String priority;
	public String progress;
	public long date;
	public String description;
}
