package epsilon.mobile.daurul.entity;

/**
 * One video of the portal, as RemoteVideoService reads it from the server.
 */
public class Video {
	private String id;
	private String title;
	private String productId;
	private String description;
	private String price;
	private String url;
	private String thumbnail;
	private long size;
	private String length;
	private String createdDate;
	private String authorSpeaker;
	private boolean requireRegister;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}

	public String getAuthorSpeaker() {
		return authorSpeaker;
	}

	public void setAuthorSpeaker(String authorSpeaker) {
		this.authorSpeaker = authorSpeaker;
	}

	public boolean isRequireRegister() {
		return requireRegister;
	}

	public void setRequireRegister(boolean requireRegister) {
		this.requireRegister = requireRegister;
	}
}
