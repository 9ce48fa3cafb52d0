// Stand-in for the file server's upload API (ibps file server client).
package com.lc.ibps.file.server.api;

import org.springframework.web.multipart.MultipartFile;

import com.lc.ibps.cloud.entity.APIResult;
import com.lc.ibps.common.file.persistence.entity.AttachmentPo;

/** Uploads a file to the file server. */
public interface IUploadService {
	APIResult<AttachmentPo> uploadFile(MultipartFile file);
}
