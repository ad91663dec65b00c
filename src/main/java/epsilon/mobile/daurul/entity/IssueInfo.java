/*
 * Holds one issue's metadata, built either empty or from a JSON object with the keys name,
 * description, author, pricetier, product_id and issue_type. Parsing stops at the first missing or
 * mistyped key and logs the object, so later fields keep their defaults. Equality compares product
 * id, issue id and name while the hash uses issue id alone, so equal objects hash alike.
 */
package epsilon.mobile.daurul.entity;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class IssueInfo {
	/**
	 * Values for issueType; a new object defaults to magazine.
	 */
	public static final int ISSUE_TYPE_MAGAZINE = 0;
	public static final int ISSUE_TYPE_BOOK = 1;
	
	public static final String TEENS_CROSSROADS_TYPE = "Teens";
	public static final String THE_MUSLIM_READER_TYPE = "The Muslim Reader";
	public static final String OTHERS = "Others";
	
	public static final String TEENS_CROSSROADS_KEY = "Teens Crossroad";

	private String issueId;
	/**
	 * name and categories start as empty strings, while the other string fields start null.
	 */
	private String name = "";
	private String author;
	private String description;
	private String priceTier;
	private String categories = "";
	private String productId;
	private int issueType = ISSUE_TYPE_MAGAZINE;
	
	private String token;
	
	public IssueInfo() {
	
	}
	
	public IssueInfo(String id, JSONObject object) {
		this.setIssueId(id);
		// Fields are set in order, so a failure on "pricetier" still leaves name, description and
		// author set, while productId stays null and issueType stays magazine.
		try {
			this.setName(object.getString("name"));
			this.setDescription(object.getString("description"));
			// isNull is true for a missing key as well as a JSON null, so either case gives an
			// empty author instead of stopping the parse.
			this.setAuthor(object.isNull("author") ? "" : object.getString("author"));
			this.setPriceTier(object.getString("pricetier"));
			this.setProductId(object.getString("product_id"));
			this.setIssueType(object.getInt("issue_type"));
		} catch (JSONException je) {
			/*TODO: handle this */
			Log.d("IssueInfo", "Error while parsing json into issue info: " + object.toString());
		}
	}

	public String getIssueId() {
		return issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPriceTier() {
		return priceTier;
	}

	public void setPriceTier(String priceTier) {
		this.priceTier = priceTier;
	}
	
	public String getCategories() {
		return categories;
	}

	public void setCategories(String categories) {
		this.categories = categories;
	}
	
	public String getProductId() {
		return productId;
	}

	public void setProductId(String product_id) {
		this.productId = product_id;
	}

	@Override
	public String toString() {
		return "IssueInfo{" +
				"issueId='" + issueId + '\'' +
				", name='" + name + '\'' +
				", author='" + author + '\'' +
				", priceTier='" + priceTier + '\'' +
				", categories='" + categories + '\'' +
				", productId='" + productId + '\'' +
				", issueType='" + issueType + '\'' +
				'}';
	}
	
	@Override
	public int hashCode() {
		// Needs issueId to be set.
		return issueId.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof IssueInfo) {
			IssueInfo that = (IssueInfo) obj;
			// Needs productId, issueId and name on this object to be non-null.
			return productId.equals(that.getProductId()) && issueId.equals(that.getIssueId()) &&
					name.equals(that.getName());
		}
		
		// Any other type falls back to identity comparison.
		return super.equals(obj);
	}

	public int getIssueType() {
		return issueType;
	}

	public void setIssueType(int issueType) {
		this.issueType = issueType;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
