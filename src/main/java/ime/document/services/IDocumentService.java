/*
 * Declares file and folder operations keyed by absolute paths, plus check-in, check-out and lock,
 * all returning nothing and declaring no checked exceptions.
 */
package ime.document.services;

public interface IDocumentService {
	void createFile(String pAbsPath, String pFileName, String pContent);
	void deleteFile(String pAbsPath);
	void modifyFile(String pAbsPath, String pFileName, String pContent);
	void moveFile(String pSrcAbsPath, String pDestAbsPath);
	void createFolder(String pAbsPath, String pFolderName);
	void deleteFolder(String pAbsPath);
	void renameFolder(String pOldAbsPath, String pNewAbsPath);
	void moveFolder(String pSrcAbsPath, String pDestAbsPath);
	void checkinFile(String pAbsPath);
	void checkoutFile(String pAbsPath);
	void lockFile(String pAbsPath);
}
