package com.tellevel.audioclass.entity;

/**
 * An image url and the local file it was downloaded to.
 */
public class ImageEntity {
	public long id;
	public String url;
	public String path;

	/**
	 * Two entries are equal when url and path are, whatever their row ids.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ImageEntity)) {
			return false;
		}
		ImageEntity other = (ImageEntity) o;
		return String.valueOf(url).equals(String.valueOf(other.url))
				&& String.valueOf(path).equals(String.valueOf(other.path));
	}

	@Override
	public int hashCode() {
		return String.valueOf(url).hashCode();
	}
}
