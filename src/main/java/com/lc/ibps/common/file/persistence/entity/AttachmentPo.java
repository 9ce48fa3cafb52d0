/*
 * Plain data holder for one stored file: a String id, file name, extension, MD5 value, file path
 * and store type. Each setter only assigns, so a field stays null until it is set and no value is
 * checked.
 */
package com.lc.ibps.common.file.persistence.entity;

/** A file stored by the file server. */
public class AttachmentPo {
	private String id, fileName, ext, md5, filePath, storeType;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getFileName() { return fileName; }
	public void setFileName(String fileName) { this.fileName = fileName; }
	public String getExt() { return ext; }
	public void setExt(String ext) { this.ext = ext; }
	public String getMd5() { return md5; }
	public void setMd5(String md5) { this.md5 = md5; }
	public String getFilePath() { return filePath; }
	public void setFilePath(String filePath) { this.filePath = filePath; }
	public String getStoreType() { return storeType; }
	public void setStoreType(String storeType) { this.storeType = storeType; }
}
