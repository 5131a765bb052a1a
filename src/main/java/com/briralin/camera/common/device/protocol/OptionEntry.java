/*
 * Holds a key, a value and a label, with a setter for each. Equality and the hash code use only
 * the key, so two entries that share a key but differ in value or label count as equal, and a set
 * keeps just one of them.
 */
package com.briralin.camera.common.device.protocol;

public class OptionEntry {
	private String key;
	private String value;
	private String label;

	public OptionEntry() {

	}

	public OptionEntry(String key, String value, String label) {
		this.key = key;
		this.value = value;
		this.label = label;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((key == null) ? 0 : key.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		OptionEntry other = (OptionEntry) obj;
		// Two entries with null keys count as equal.
		if (key == null) {
			if (other.key != null)
				return false;
		} else if (!key.equals(other.key))
			return false;
		return true;
	}

}
