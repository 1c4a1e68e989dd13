package org.callarix.data.providers;

import java.util.List;

import org.callarix.data.Category;
import org.callarix.data.Product;

/**
 * This Class is Generic the data provider for a comparison system
 *
 */
public abstract class DataProviderGeneric{

	public DataProviderGeneric(){
		
	}

	/**
	 * DataProviderCiao and DataProviderDooyoo do not extend this class, and their signatures
	 * differ from these.
	 */
	public  abstract List<Category> getResultsByCategory(String baseUrl,String prod, String minPr);
	public abstract List<Product> getResultsInCategory(String parse, String cat, String page, String sort, int[] num, boolean isscat);
}
