// Stand-in for the file server behind IUploadService: stores the file in a local folder
// (java.io.tmpdir/ibps-files) and answers an AttachmentPo computed from the file.
package com.lc.ibps.file.server.api.impl;

import java.io.File;
import java.nio.file.Files;

import org.springframework.stereotype.Service;
import org.springframework.util.DigestUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;
import com.lc.ibps.file.server.api.IUploadService;
import com.lc.ibps.base.framework.id.UniqueIdUtil;

/** Local-folder file server. */
@Service
public class LocalUploadService implements IUploadService {
	public static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "ibps-files");

	@Override
	public APIResult<AttachmentPo> uploadFile(MultipartFile file) {
		APIResult<AttachmentPo> result = new APIResult<>();
		try {
			byte[] bytes = file.getBytes();
			String name = StringUtils.hasText(file.getOriginalFilename()) ? file.getOriginalFilename() : file.getName();
			String ext = StringUtils.getFilenameExtension(name);
			AttachmentPo po = new AttachmentPo();
			po.setId(UniqueIdUtil.getId());
			po.setFileName(StringUtils.stripFilenameExtension(name));
			po.setExt(ext);
			po.setMd5(DigestUtils.md5DigestAsHex(bytes));
			po.setStoreType("disk");
			File target = new File(ROOT, po.getId() + (ext == null ? "" : "." + ext));
			Files.createDirectories(ROOT.toPath());
			Files.write(target.toPath(), bytes);
			po.setFilePath(target.getAbsolutePath());
			result.setData(po);
		} catch (Exception e) {
			result.setState(500);
			result.setCause(e.getMessage());
		}
		return result;
	}
}
