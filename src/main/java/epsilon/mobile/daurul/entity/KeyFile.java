package epsilon.mobile.daurul.entity;

/**
 * A file of an issue's content list: the key to download it by, and its path in the issue.
 */
public class KeyFile {
	private String key;
	private String path;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
