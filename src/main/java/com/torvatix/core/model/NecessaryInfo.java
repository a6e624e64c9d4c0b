/*
 * Adds an id, a name and two separate position values to the base App model. Each has a plain
 * setter and getter. JSON_ARRAY_NAME names the source array.
 */
package com.torvatix.core.model;

/*必备应用*/
public class NecessaryInfo extends App{
	private int necessaryId;
	private int necessaryPosition;
	/**
	 * Independent of necessaryPosition; each setter writes only its own field.
	 */
	private int necessariesPosition;
	private String nacessaryName;
	
	public static final String JSON_ARRAY_NAME = "necessary_list";
	
	
	public int getNecessariesPosition() {
		return necessariesPosition;
	}
	public void setNecessariesPosition(int necessariesPosition) {
		this.necessariesPosition = necessariesPosition;
	}
	
	public int getNecessaryPosition() {
		return necessaryPosition;
	}
	public void setNecessaryPosition(int necessaryPosition) {
		this.necessaryPosition = necessaryPosition;
	}
	public int getNecessaryId() {
		return necessaryId;
	}
	public void setNecessaryId(int necessaryId) {
		this.necessaryId = necessaryId;
	}
	public String getNecessaryName() {
		return nacessaryName;
	}
	public void setNecessaryName(String name) {
		this.nacessaryName = name;
	} 
	/**
	 * This static Columns does not extend App.Columns. NecessaryInfo.Columns hides the base type's
	 * nested class and exposes only these three keys.
	 */
	public static class Columns{
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String POSITION = "position";
	}
}
