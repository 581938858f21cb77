/*
 * Parses one semicolon-separated rule string of the form url;installPath;action into a download
 * source, a target directory and a conflict policy.
 */
package org.gardaria.resources.downloder;

public class DownloadRule {
	private String url;
	private String installPath;
	private String ifExistsAction;

	public DownloadRule(String ruleStr) {
		String[] parts = ruleStr.split(";");
		// Backslashes become forward slashes only for values starting with http, so getFileName
		// can cut at the last slash. With a single part, the install path is empty and the action
		// is IGNORE.
		this.url = parts[0].startsWith("http") ? parts[0].replace("\\", "/") : parts[0];
		this.installPath = parts.length > 1 ? parts[1] : "";
		this.ifExistsAction = parts.length > 2 ? parts[2] : "IGNORE";
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = (url.startsWith("http") ? url.replace("\\", "/") : url);

	}

	public String getInstallPath() {
		return installPath;
	}

	public void setInstallPath(String installPath) {
		this.installPath = installPath;
	}

	public String getIfExistsAction() {
		return ifExistsAction;
	}

	public void setIfExistsAction(String ifExistsAction) {
		this.ifExistsAction = ifExistsAction;
	}

	/**
	 * Returns the text after the last slash, e.g. a/b/c.zip gives c.zip. With no slash,
	 * lastIndexOf returns -1, so the whole url is returned.
	 */
	public String getFileName() {
		return url.substring(url.lastIndexOf('/') + 1);
	}
}
