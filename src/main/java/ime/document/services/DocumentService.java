/*
 * Provides file and folder operations inside the current login's domain storage, plus document
 * lock and unlock calls that report their result as a small XML element. Each file and folder
 * method resolves its target through getAbsolutePath. That method first rejects relative paths
 * that climb above their start, then maps the path under the storage root of the domain tied to
 * the login session. Moves copy the bytes and then delete the source, recursing for folders. Lock
 * calls pass the joined path and the session's principal to DocumentManager.
 */
package ime.document.services;

import ime.core.Environment;
import ime.core.entity.Domain;
import ime.core.utils.StringUtil;
import ime.document.DocumentManager;
import ime.document.DocumentStorage;
import ime.security.LoginSession;
import ime.security.entity.Principal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

public class DocumentService {
	/**
	 * Delegates to saveFile, so an existing file with the same name is overwritten rather than
	 * refused.
	 */
	public String createFile(String pPath, String pFileName, String pData) throws Exception {
		return saveFile(pPath, pFileName, pData);
	}
	
	public void deleteFile(String pPath, String pFileName) throws Exception {
		String absPath = getAbsolutePath(pPath, pFileName);
		File file = new File(absPath);
		// Only regular files are removed; a missing name or a folder is left alone without raising
		// an error.
		if (file.isFile() && file.exists()) {
			file.delete();
		}
	}
	
	public String saveFile(String pPath, String pFileName, String pData) throws Exception {
		String absPath = getAbsolutePath(pPath, pFileName);
		File file = new File(absPath);
		File parent = file.getParentFile();
		// Missing parent folders are created so the write works for a new subfolder;
		// FileOutputStream then truncates any existing file before the UTF-8 text is written.
		if (parent != null && parent.exists() == false) {
			parent.mkdirs();
		}
		OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(absPath), "UTF-8");
		writer.write(pData);
		writer.close();

		// Returns the web path for the same pPath and name, built from the same domain's storage
		// name.
		return getWebPath(pPath, pFileName);
	}

	public void moveFile(String pPath, String pSrcFileName, String pDestFileName) throws Exception {
		String srcAbsPath = getAbsolutePath(pPath, pSrcFileName);
		File srcFile = new File(srcAbsPath);
		String destAbsPath = getAbsolutePath(pPath, pDestFileName);
		File destFile = new File(destAbsPath);
		
		if (srcFile.isFile() && srcFile.exists()) {
			// The destination must not exist yet. The move is a byte copy followed by deleting the
			// source, not a rename, and both names are resolved under the same pPath.
			if (destFile.exists() == false) {
				copyFile(srcFile, destFile);
				delete(srcFile);
			} else {
				throw new Exception("目标文件已经存在。");
			}
		} else {
			throw new Exception("原文件不存在。");
		}
	}

	public void copyFile(String pPath, String pSrcFileName, String pDestFileName) throws Exception {
		String srcAbsPath = getAbsolutePath(pPath, pSrcFileName);
		File srcFile = new File(srcAbsPath);
		String destAbsPath = getAbsolutePath(pPath, pDestFileName);
		File destFile = new File(destAbsPath);
		
		if (srcFile.isFile() && srcFile.exists()) {
			if (destFile.exists() == false) {
				copyFile(srcFile, destFile);
			} else {
				throw new Exception("目标文件已经存在。");
			}
		} else {
			throw new Exception("原文件不存在。");
		}
	}
	
	public void createFolder(String pPath, String pFolderName) throws Exception {
		String absPath = getAbsolutePath(pPath, pFolderName);
		File folder = new File(absPath);
		// mkdirs also creates intermediate folders, and an existing folder gives no error.
		folder.mkdirs();
	}
	
	public void deleteFolder(String pPath, String pFolderName) throws Exception {
		String absPath = getAbsolutePath(pPath, pFolderName);
		File folder = new File(absPath);
		// Removes the folder with everything inside it through the recursive delete.
		if (folder.isDirectory() && folder.exists()) {
			delete(folder);
		}
	}
	
	public void rename(String pPath, String pOldName, String pNewName) throws Exception {
		String absPath = getAbsolutePath(pPath, pOldName);
		File file = new File(absPath);

		File parentFile = file.getParentFile();
		if (parentFile == null) {
			throw new Exception("文件格式错误。");
		}
		
		// Checks the new name as seen from the old name's parent. For example, pPath "a", old "b"
		// and new "../../x" walk depths 1, 2, 1, 0, -1 and are rejected.
		checkRelativePath(pPath + "/" + pOldName + "/../" + pNewName);
		StringBuilder sb = new StringBuilder();
		sb.append(parentFile.getAbsolutePath()).append("/").append(pNewName);
		File newFile = new File(sb.toString());
		// renameTo reports failure only by returning false, so that result is turned into an
		// exception here.
		if (!file.renameTo(newFile)) {
			throw new Exception("重命名文件失败。");
		}
	}

	public void moveFolder(String pPath, String pSrcFolder, String pDestFolder) throws Exception {
		String srcAbsPath = getAbsolutePath(pPath, pSrcFolder);
		File srcFolder = new File(srcAbsPath);
		String destAbsPath = getAbsolutePath(pPath, pDestFolder);
		File destFolder = new File(destAbsPath);
		
		if (srcFolder.isDirectory() && srcFolder.exists()) {
			// The destination folder must not exist; the source tree is copied recursively and
			// then deleted.
			if (destFolder.exists() == false) {
				copyDirectory(srcFolder, destFolder);
				delete(srcFolder);
			} else {
				throw new Exception("目标目录或文件已经存在。");
			}
		} else {
			throw new Exception("原目录不存在。");
		}		
	}
	
	public String lockFile(String pPath, String pFileName, final boolean pIsPend) {
		StringBuilder sb = new StringBuilder();
		try {
			// The document key is pPath and pFileName joined with "/", the same form that
			// lockDocument receives whole.
			sb.append(pPath).append("/").append(pFileName);
			Principal owner = new Principal();
			// The lock owner is built from the principal id and login name of the current login
			// session, and pIsPend is passed on unchanged.
			owner.setId(LoginSession.currentPrincipalId());
			owner.setName(LoginSession.currentLoginName());
			DocumentManager.getInstance().lock(sb.toString(), owner, pIsPend);
			return "<checkout result=\"ok\" />";
		} catch (Exception e) {
			// Clears the partly built path so the builder holds only the error element; the
			// message is XML-escaped so quotes in it cannot break the attribute.
			sb.setLength(0);
			sb.append("<checkout result=\"error\" message=\"").append(StringUtil.escapeXml(e.getMessage())).append("\" />");
			return sb.toString();
		}
	}
	
	public String lockDocument(final String pDocPath, final boolean pIsPend) {
		StringBuilder sb = new StringBuilder();
		try {
			Principal owner = new Principal();
			owner.setId(LoginSession.currentPrincipalId());
			owner.setName(LoginSession.currentLoginName());
			DocumentManager.getInstance().lock(pDocPath, owner, pIsPend);
			return "<checkout result=\"ok\" />";
		} catch (Exception e) {
			sb.setLength(0);
			sb.append("<checkout result=\"error\" message=\"").append(StringUtil.escapeXml(e.getMessage())).append("\" />");
			return sb.toString();
		}
	}
	
	public String unlockFile(String pPath, String pFileName) {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(pPath).append("/").append(pFileName);
			Principal owner = new Principal();
			owner.setId(LoginSession.currentPrincipalId());
			owner.setName(LoginSession.currentLoginName());
			// Unlocks with an owner built from the current session, and reports the outcome as a
			// checkin element instead of throwing.
			DocumentManager.getInstance().unlock(sb.toString(), owner);
			return "<checkin result=\"ok\" />";
		} catch (Exception e) {
			sb.setLength(0);
			sb.append("<checkin result=\"error\" message=\"").append(StringUtil.escapeXml(e.getMessage())).append("\" />");
			return sb.toString();
		}
	}
	
	public String unlockDocument(final String pDocPath) {
		StringBuilder sb = new StringBuilder();
		try {
			Principal owner = new Principal();
			owner.setId(LoginSession.currentPrincipalId());
			owner.setName(LoginSession.currentLoginName());
			DocumentManager.getInstance().unlock(pDocPath, owner);
			return "<checkin result=\"ok\" />";
		} catch (Exception e) {
			sb.setLength(0);
			sb.append("<checkin result=\"error\" message=\"").append(StringUtil.escapeXml(e.getMessage())).append("\" />");
			return sb.toString();
		}
	}
	
	public Map<String, String> getFileList(String pPath, String pFolderName) throws Exception {
		String absPath = getAbsolutePath(pPath, pFolderName);
		File file = new File(absPath);
		// Returns null rather than an empty map when the folder is missing or listFiles gives
		// null, for example when the name points to a regular file.
		if (file.exists() == false) {
			return null;
		}
		File[] files = file.listFiles();
		if (files == null) {
			return null;
		}
		// Maps each child name to "file" or "dir"; entries that are neither are left out, and the
		// HashMap keeps no order.
		Map<String, String> list = new HashMap<String, String>();
		File f;
		for (int i = 0; i < files.length; i++) {
			f = files[i];
			if (f.isFile()) {
				list.put(f.getName(), "file");
				continue;
			}
			if (f.isDirectory()) {
				list.put(f.getName(), "dir");
			}
		}
		return list;
	}

	// Resolves the name inside the current domain's document storage on disk.
	private String getAbsolutePath(String pPath, String pName) throws Exception {
		// The combined path is checked before the disk is touched: "docs" with "../x" gives depths
		// 1, 0, 1 and passes, while ".." with "x" fails at the first segment.
		checkRelativePath(pPath + "/" + pName);
		// The storage folder depends on the domain id of the current login session, so the same
		// relative path maps to different folders for logins in different domains.
		Domain domain = Environment.instance().getDomain(LoginSession.currentDomainId().longValue());
		StringBuilder sb = new StringBuilder();
		sb.append(DocumentStorage.getAbsolutePath(domain.getStorageName(), pPath));
		sb.append("/").append(pName);
		return sb.toString();
	}
	
	// Ensures that a relative path never climbs above the folder it starts from.
	private static void checkRelativePath(String pRelative) throws Exception {
		int depth = 0;
		// Splits on both slash and backslash. Empty and "." segments leave the depth unchanged,
		// and any ".." that takes the depth below zero throws: "a/b/../../.." gives 1, 2, 1, 0, -1
		// and fails.
		for (String segment : pRelative.split("[/\\\\]")) {
			if (segment.length() == 0 || segment.equals(".")) {
				continue;
			}
			if (segment.equals("..")) {
				if (--depth < 0) {
					throw new Exception("路径不合法。");
				}
			} else {
				depth++;
			}
		}
	}

	private String getWebPath(String pPath, String pName) throws Exception {
		// Uses the same domain lookup as getAbsolutePath but does no path check of its own;
		// saveFile calls it only after getAbsolutePath has checked the same pair.
		Domain domain = Environment.instance().getDomain(LoginSession.currentDomainId().longValue());
		StringBuilder sb = new StringBuilder();
		sb.append(DocumentStorage.getWebPath(domain.getStorageName(), pPath));
		sb.append("/").append(pName);
		return sb.toString();
	}

	private void copyDirectory(File sourceDir, File destDir) throws IOException {
		if(!destDir.exists()) {
			destDir.mkdirs();
		}
		File[] files = sourceDir.listFiles();
		// Subfolders recurse into copyDirectory and files go through copyFile, so the whole tree
		// is reproduced under destDir.
		for(File sourceFile : files) {
			String filename = sourceFile.getName();
			File destFile = new File(destDir, filename);

			if(sourceFile.isDirectory()) {
				copyDirectory(sourceFile, destFile);
			}
			else {
				copyFile(sourceFile, destFile);
			}
		}
	}
	
	private void copyFile(File sourceFile, File destFile) throws IOException {
		if(!destFile.exists()) {
			destFile.createNewFile();
		}

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(sourceFile);
			out = new FileOutputStream(destFile);
			
			// Copies in 1024-byte chunks until read returns no more data.
			byte[] buffer = new byte[1024];
			
			int length;
			while ((length = in.read(buffer)) > 0){
				out.write(buffer, 0, length);
			}
		} finally	{
			in.close();
			out.close();
		}
	}
	
	private boolean delete(File file) throws IOException {
		// Children are deleted first because File.delete cannot remove a non-empty folder; the
		// method returns only the result for the top-level file.
		if(file.isDirectory()) {
			File[] files = file.listFiles();
			for(File f : files) {
				delete(f);
			}
		}
		return file.delete();
	}
	
}
