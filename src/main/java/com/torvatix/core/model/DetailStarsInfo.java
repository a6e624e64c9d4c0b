/*
 * Holds a rating summary: a float level, an int score, and one count for each star value from one
 * to five. The class only stores what callers set. It computes no totals and does not check that
 * level, score and counts agree. Columns names the keys for each field, and JSON_ARRAY_NAME names
 * the array they are read from.
 */
package com.torvatix.core.model;

public class DetailStarsInfo {

	/**
	 * Inner, non-static class of compile-time String constants. Each value matches the field name
	 * it labels.
	 */
	public class Columns{
		public final static String LEVEL = "level";
		public final static String SCORE = "score";
		public final static String STARS_1= "stars_1";
		public final static String STARS_2 = "stars_2";
		public final static String STARS_3 = "stars_3";
		public final static String STARS_4 = "stars_4";
		public final static String STARS_5 = "stars_5";
	}
	
	/**
	 * The only float field, so a fractional value set here is kept exactly as stored.
	 */
	private float level;
	private int score;
	/*
	 * 一星
	 */
	private int stars_1;
	/*
	 *二星 
	 */
	private int stars_2;
	/*
	 * 三星
	 */
	private int stars_3;
	/*
	 * 四星
	 */
	private int stars_4;
	/*
	 * 五星
	 */
	private int stars_5;
	public static final String JSON_ARRAY_NAME = "stars";
	public float getLevel() {
		return level;
	}
	public void setLevel(float level) {
		this.level = level;
	}
	public int getScore() {
		return score;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public int getStars_1() {
		return stars_1;
	}
	public void setStars_1(int stars_1) {
		this.stars_1 = stars_1;
	}
	public int getStars_2() {
		return stars_2;
	}
	public void setStars_2(int stars_2) {
		this.stars_2 = stars_2;
	}
	public int getStars_3() {
		return stars_3;
	}
	public void setStars_3(int stars_3) {
		this.stars_3 = stars_3;
	}
	public int getStars_4() {
		return stars_4;
	}
	public void setStars_4(int stars_4) {
		this.stars_4 = stars_4;
	}
	public int getStars_5() {
		return stars_5;
	}
	public void setStars_5(int stars_5) {
		this.stars_5 = stars_5;
	}
	
	
}
