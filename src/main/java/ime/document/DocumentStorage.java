/*
 * Maps storage names and relative file paths onto directories under the application path's
 * /docroot/. It also builds matching web paths that start with the application name.
 * createStorage, renameStorage, getAbsolutePath and toAbsolutePath each check with isInsideRoot
 * that the resulting path stays below the document root. getFilePath and getPathName spread files
 * over two levels of hash-named subdirectories.
 */
package ime.document;

import apf.framework.Framework;

import java.io.File;
import java.io.IOException;

public class DocumentStorage {

	public static final String DOC_ROOT = "/docroot/";
	public static final String ATTACHEMENTS = "attachments";
	public static final String REPORT_TEMPLATES = "report_templates";
	public static final String REPORT_DOCUMENTS = "report_documents";

	/**
	 * With no name given, it loops over random names "docstg" plus digits until one has no
	 * existing entry. It creates the directory and returns only the name, not the full path. An
	 * existing plain file with that name is rejected.
	 */
	public static String createStorage( String name ) throws Exception{
		StringBuilder buf = new StringBuilder();
		if(name==null || name.length()==0)
			while(true){
				String rand = "" + Math.random();
				// Math.random() prints as "0." followed by digits, and substring(2) keeps only the
				// digits.
				name = "docstg" + rand.substring(2);
				//check
				buf.setLength(0);
				buf.append( Framework.instance().getApplicationPath() ).append( DOC_ROOT ).append( name );
				if (!new File( buf.toString()).exists()){
					break;
				}
			}
		
		buf.setLength(0);
		buf.append( Framework.instance().getApplicationPath() ).append( DOC_ROOT ).append( name );
		
		String path = buf.toString();
		if( !isInsideRoot(path) ){
			throw new Exception( "指定的目录无效！" );
		}
		File dir = new File( path );    
		// exists() short-circuits, so an existing directory is reused; mkdirs() also creates any
		// missing parents.
		if (dir.exists() || dir.mkdirs()) {
			if( !dir.isDirectory() ){
				throw new Exception( "指定的目录无效！" );
			}
		}else{
			throw new Exception( "创建文档仓库失败：目录无法创建！" );
		}
		return name;
	}
	/**
	 * Silently does nothing if the source is missing or either path falls outside the root. It
	 * gives no result, so the caller cannot tell whether anything was renamed.
	 */
	public static void renameStorage(String storageId, String newName){
		StringBuilder buffer = new StringBuilder();
		buffer.append( Framework.instance().getApplicationPath() ).append( DOC_ROOT ).append( storageId );
		if( !isInsideRoot(buffer.toString()) ){
			return;
		}
		File file = new File( buffer.toString() );
		if(file.exists()){
			buffer.setLength(0);
			buffer.append( Framework.instance().getApplicationPath() ).append( DOC_ROOT ).append( newName );
			if( !isInsideRoot(buffer.toString()) ){
				return;
			}
			file.renameTo(new File(buffer.toString()));
		}
	}
	public static String getAbsolutePath(String storageName, String pathName){
		StringBuilder buf = new StringBuilder();
		buf.append( Framework.instance().getApplicationPath() );
		buf.append( DOC_ROOT ).append( storageName ).append("/").append(pathName);
		if( !isInsideRoot(buf.toString()) ){
			throw new IllegalArgumentException( "指定的路径无效！" );
		}
		return buf.toString();
	}
	public static String getWebPath(String storageName, String pathName){
		return getWebPath(storageName, pathName, true);
	}
	/**
	 * Builds "/app/docroot/storage/path", or "/docroot/storage/path" when hasApplication is false
	 * or the application name is blank. No root check is made, since this is not a file-system
	 * path.
	 */
	public static String getWebPath(String storageName, String pathName, Boolean hasApplication){
		StringBuilder buf = new StringBuilder();
		if(hasApplication){
			String appName = Framework.instance().getApplicationName();
			if(appName!=null && appName.trim().length()>0)
				buf.append("/").append(appName);
		}
		buf.append( DOC_ROOT ).append( storageName ).append("/").append(pathName);
		return buf.toString();
	}
	/**
	 * Reverses getWebPath with the application included: the application name must begin at index
	 * 1, right after the leading slash, or null is returned. For application "ime",
	 * "/ime/docroot/s/a.doc" loses "/ime" and becomes the application path plus
	 * "/docroot/s/a.doc".
	 */
	public static String toAbsolutePath(String webPath){
		StringBuilder buf = new StringBuilder();
		String appName = Framework.instance().getApplicationName();
		boolean hasApplication = appName!=null && appName.trim().length()>0;	//与 getWebPath 相同：无应用名时路径不带应用名
		if( hasApplication && webPath.indexOf(appName)!=1 ){
			return null;
		}
		buf.append( Framework.instance().getApplicationPath() );
		buf.append( hasApplication ? webPath.substring(appName.length()+1) : webPath );
		if( !isInsideRoot(buf.toString()) ){
			return null;
		}
		return buf.toString();
	}
	/**
	 * Canonical forms resolve ".." segments and symbolic links before the test. Path.startsWith
	 * compares whole name elements, so a sibling such as /docrootX does not count as inside. Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideRoot(String path){
		try{
			File root = new File( Framework.instance().getApplicationPath() + DOC_ROOT ).getCanonicalFile();
			File target = new File( path ).getCanonicalFile();
			return target.toPath().startsWith( root.toPath() );
		}catch(IOException e){
			return false;
		}
	}
	/**
	 * Picks two directory levels from the string hash: bits 11–15 give dir1 (0–31) and bits 3–7
	 * give dir2 (0–31). For a hash of 0x1234, 0x1200>>11 = 2 and 0x34>>3 = 6, giving "/c2/c6".
	 */
	public static String getFilePath( String newDocFileName ){
		int hash = newDocFileName.hashCode();

		int dir1 = (hash&0xFF00)>>11;
		int dir2 = (hash&0xFF)>>3;
		if(dir1<0) dir1 += 256;

		StringBuilder path = new StringBuilder();
		
		path.append("/c").append(dir1);
		path.append("/c").append(dir2);
		return path.toString();
	}
	/**
	 * Uses the same hashing as getFilePath and appends the file name, so both agree on a file's
	 * directory.
	 */
	public static String getPathName( String newDocFileName ){
		int hash = newDocFileName.hashCode();

		int dir1 = (hash&0xFF00)>>11;
		int dir2 = (hash&0xFF)>>3;
		if(dir1<0) dir1 += 256;

		StringBuilder path = new StringBuilder();
		
		path.append("/c").append(dir1);
		path.append("/c").append(dir2);
		path.append("/").append(newDocFileName);
		return path.toString();
	}
}
