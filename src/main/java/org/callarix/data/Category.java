package org.callarix.data;

/**
 * Model class that keeps the fine search categories
 *
 */
public class Category {
	public String name;
	public String ref;
	/**
	 * Result count as text; GenericCategoryAdapter hides a value of "0".
	 */
	public String match;
	
	public Category() {
		name = "";
		ref = "";
		match = "";
	}
	
	public Category(String nome, String page,String num) {
		name = nome;
		ref = page;
		match = num;
	}
}
